/*
 * Keeps each module's forum data and fetches it through a new ForumApi on every call. The forum
 * tree, subscribed forums, subscribed-topic pages, config and session are stored on the
 * ForumModule itself, so every caller that shares the module sees the same state; the other topic
 * lists are fetched on each request. Methods that throw XmlRpcException leave error handling to
 * their callers, while the action-style methods return a Result. Sign-in works on the module that
 * ModuleManager marks active.
 */
package app.core.data.forum;

import org.apache.xmlrpc.XmlRpcException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.core.api.ForumApi;
import app.core.data.model.ConversationBox;
import app.core.util.ExceptionLogger;

/**
 * The forum data of each module, loaded from its server through ForumApi. Lists it returns are
 * new ArrayLists, which the callers may change.
 */
public class ForumManager {
  public ModuleManager moduleManager;
  public List<ForumModule> modules;

  public ForumManager(ModuleManager moduleManager, ForumModule... modules) {
    this.moduleManager = moduleManager;
    this.modules = Arrays.asList(modules);
  }

  /**
   * Linear search by id that returns null when no module has the id. Most methods here use the
   * result at once, so the ids passed in must be configured ones.
   */
  public ForumModule getForumModule(long moduleId) {
    for (ForumModule module : modules) {
      if (module.id == moduleId) return module;
    }
    return null;
  }

  public ForumApi api(long moduleId) {
    return new ForumApi(getForumModule(moduleId));
  }

  /** The module's whole forum tree, loaded once */
  public List<Forum> getForums(long moduleId) throws XmlRpcException {
    ForumModule module = getForumModule(moduleId);
    // Loaded once and kept on the module. Later calls never go back to the server, not even after
    // a sign-in.
    if (module.forums == null) {
      module.forums = api(moduleId).forums("forum.getForums");
    }
    return module.forums;
  }

  public Forum getForum(long moduleId, String forumId) throws XmlRpcException {
    for (Forum forum : getForums(moduleId)) {
      // Linear scan of the cached tree. Every forum id must be non-null, and an unknown forumId
      // gives null.
      if (forum.id.equals(forumId)) return forum;
    }
    return null;
  }

  /** mode "" gives the plain topics, "TOP" the sticky ones and "ANN" the announcements */
  public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws XmlRpcException {
    // Sent as forumId, mode, page, pageSize, in that order.
    return api(moduleId).topics("forum.getTopics", forumId, mode, page, pageSize);
  }

  /** Each page is fetched once and kept until clearSubscribedTopics */
  public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
    Map<Integer, List<Topic>> stored = getForumModule(moduleId).subscribedTopics;
    // A page missing from the map is fetched and then stored. A refused fetch throws before
    // anything is stored, so that page is tried again on the next call.
    if (!stored.containsKey(page)) {
      stored.put(page, api(moduleId).topics("forum.getSubscribedTopics", page, pageSize));
    }
    // Returns a copy of the stored list, so callers can reorder or trim it without touching the
    // cache. The Topic objects inside are still shared with the cache.
    return new ArrayList<Topic>(stored.get(page));
  }

  public void clearSubscribedTopics(long moduleId) {
    getForumModule(moduleId).subscribedTopics.clear();
  }

  /** Also loads the forum tree, which opening a subscribed forum needs */
  public void syncSubscribedForums(long moduleId) throws XmlRpcException {
    getForums(moduleId);
    // Replaces the stored list on every call, unlike getForums, which loads only once.
    getForumModule(moduleId).subscribedForums = api(moduleId).forums("forum.getSubscribedForums");
  }

  public List<Forum> getSubscribedForums(long moduleId) {
    // The stored list itself, which stays null until syncSubscribedForums has succeeded.
    return getForumModule(moduleId).subscribedForums;
  }

  public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId)
      throws XmlRpcException {
    return api(moduleId).topics("forum.getParticipatedTopics", page, pageSize, userName, userId);
  }

  public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
    return api(moduleId).topics("forum.getUnreadTopics", page, pageSize);
  }

  public List<Topic> getLatestTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
    return api(moduleId).topics("forum.getLatestTopics", page, pageSize);
  }

  public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws XmlRpcException {
    // The query goes before the page numbers, unlike the other list calls.
    return api(moduleId).topics("forum.searchTopics", query, page, pageSize);
  }

  public ForumApi.ApiResponse getTopicsStartedBy(long moduleId, String userName, String userId) {
    return userTopics(moduleId, "forum.getTopicsStartedBy", userName, userId);
  }

  public ForumApi.ApiResponse getTopicsRepliedBy(long moduleId, String userName, String userId) {
    return userTopics(moduleId, "forum.getTopicsRepliedBy", userName, userId);
  }

  /**
   * Fetches unpaged lists by user. A refusal is logged and returned as success false with the
   * server's message, the same way ForumApi.action does it.
   */
  public ForumApi.ApiResponse userTopics(long moduleId, String method, String userName, String userId) {
    ForumApi.ApiResponse response = new ForumApi.ApiResponse();
    try {
      response.data = api(moduleId).topics(method, userName, userId);
      response.success = true;
    } catch (XmlRpcException ex) {
      ExceptionLogger.log(ex);
      response.message = ex.getMessage();
    }
    return response;
  }

  public ForumApi.Result<ConversationBox> getConversations(long moduleId, int page, int pageSize) {
    ForumApi.Result<ConversationBox> result = new ForumApi.Result<ConversationBox>();
    try {
      // The box is created before the call. On refusal, data is therefore a box whose
      // conversations is null, not null itself.
      result.data = new ConversationBox();
      result.data.conversations = api(moduleId).conversations("forum.getConversations", page, pageSize);
      result.success = true;
    } catch (XmlRpcException ex) {
      ExceptionLogger.log(ex);
      result.message = ex.getMessage();
    }
    return result;
  }

  public void loadConfig(long moduleId) throws XmlRpcException {
    getForumModule(moduleId).config = (Map<String, Object>) api(moduleId).call("forum.getConfig");
  }

  public void loadSession(long moduleId) throws XmlRpcException {
    // MainActivity.openList reads user_name and user_id from this map, and ForumModule.isSignedIn
    // checks it.
    getForumModule(moduleId).session = (Map<String, Object>) api(moduleId).call("forum.getSession");
  }

  /** Whether the active module holds a session token */
  public boolean isLoggedIn() {
    // Uses the active module, not a parameter. True once login has stored a non-empty token.
    return getForumModule(moduleManager.activeModuleId).token.length() > 0;
  }

  /** Signs in to the active module; without a name and password nothing is asked */
  public ForumApi.ActionResult login(String userName, String password) {
    ForumModule module = getForumModule(moduleManager.activeModuleId);
    // With a null name or password, the result has success false and no message, and no request is
    // sent.
    if (userName == null || password == null) return new ForumApi.ActionResult();
    // forum.login is sent with the module's current token in front, which is "" when signed out.
    // The returned string becomes the token that every later call sends.
    ForumApi.ActionResult result = new ForumApi(module).action("forum.login", userName, password);
    if (result.success) module.token = (String) result.data;
    return result;
  }

  public ForumApi.ActionResult subscribeTopic(long moduleId, String topicId) {
    return api(moduleId).action("forum.subscribeTopic", topicId);
  }

  public ForumApi.ActionResult unsubscribeTopic(long moduleId, String topicId) {
    return api(moduleId).action("forum.unsubscribeTopic", topicId);
  }

  public ForumApi.ActionResult newTopic(long moduleId, String forumId, String subject, String message) {
    return api(moduleId).action("forum.newTopic", forumId, subject, message);
  }

  /** recipients: user names separated by commas */
  public ForumApi.ActionResult newConversation(long moduleId, String recipients, String subject, String message) {
    return api(moduleId).action("forum.newConversation", recipients, subject, message);
  }
}
