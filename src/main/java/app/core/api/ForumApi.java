/*
 * Wraps the forum server's XML-RPC interface for one ForumModule. call builds a new client for the
 * module's endpoint, puts the module token in front of the arguments and returns the raw reply.
 * action turns a refusal into an ActionResult, while topics, forums and conversations map an array
 * of structs into model objects. Every call reads module.url and module.token at the moment it
 * runs, so a token stored by a sign-in goes with the very next request.
 */
package app.core.api;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.Forum;
import app.core.data.forum.ForumModule;
import app.core.data.forum.Topic;
import app.core.data.model.Conversation;
import app.core.util.ExceptionLogger;

/**
 * XML-RPC client of one forum module's server. Every call sends the module's session token first;
 * a refusal arrives as an XmlRpcException that carries the server's message.
 */
public class ForumApi {
  /**
   * Outcome of a call that does not throw: success true with data on a reply, or success false
   * with message holding the exception text. data stays null on failure.
   */
  public static class Result<T> {
    public boolean success;
    public String message;
    public T data;
  }

  public static class ApiResponse extends Result<Object> {
  }

  public static class ActionResult extends Result<Object> {
  }

  /**
   * Kept by reference and read on every call, so changes to its url or token apply to the next
   * request.
   */
  public ForumModule module;

  public ForumApi(ForumModule module) {
    this.module = module;
  }

  public Object call(String method, Object... params) throws XmlRpcException {
    XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
    try {
      // module.url must end in "/" for the endpoint to sit below it. A malformed address is
      // rethrown as an XmlRpcException, so callers handle a single exception type.
      config.setServerURL(new URL(module.url + "xmlrpc"));
    } catch (MalformedURLException ex) {
      throw new XmlRpcException(ex.getMessage(), ex);
    }
    XmlRpcClient client = new XmlRpcClient();
    client.setConfig(config);
    // XML-RPC has no null: an absent value goes as ""
    Object[] args = new Object[params.length + 1];
    // The token always goes first, followed by the caller's params in order: call("m", "a", null)
    // sends [token, "a", ""].
    args[0] = module.token;
    for (int i = 0; i < params.length; i++) {
      args[i + 1] = params[i] == null ? "" : params[i];
    }
    return client.execute(method, args);
  }

  /** Runs a call whose refusal is an answer, not a failure */
  public ActionResult action(String method, Object... params) {
    // On refusal the exception is logged, success stays false, data stays null and message carries
    // the server's text.
    ActionResult result = new ActionResult();
    try {
      result.data = call(method, params);
      result.success = true;
    } catch (XmlRpcException ex) {
      ExceptionLogger.log(ex);
      result.message = ex.getMessage();
    }
    return result;
  }

  public List<Topic> topics(String method, Object... params) throws XmlRpcException {
    List<Topic> topics = new ArrayList<Topic>();
    // The reply must be an array of structs, and an empty array gives an empty list. Each boolean
    // and integer key must be present, because its value is unboxed into a primitive Topic field.
    for (Object o : (Object[]) call(method, params)) {
      Map<String, Object> m = (Map<String, Object>) o;
      Topic topic = new Topic();
      topic.topicId = (String) m.get("id");
      topic.forumId = (String) m.get("forum_id");
      topic.title = (String) m.get("title");
      topic.authorName = (String) m.get("author_name");
      topic.postTime = (Date) m.get("time");
      topic.shortContent = (String) m.get("short_content");
      topic.iconUrl = (String) m.get("icon_url");
      topic.isSticky = (Boolean) m.get("sticky");
      topic.isAnnouncement = (Boolean) m.get("announcement");
      topic.isClosed = (Boolean) m.get("closed");
      topic.replyCount = (Integer) m.get("replies");
      topic.viewCount = (Integer) m.get("views");
      topic.likeCount = (Integer) m.get("likes");
      topic.isSubscribed = (Boolean) m.get("subscribed");
      topic.hasNewPosts = (Boolean) m.get("new_posts");
      topics.add(topic);
    }
    return topics;
  }

  public List<Forum> forums(String method, Object... params) throws XmlRpcException {
    List<Forum> forums = new ArrayList<Forum>();
    // Same mapping as topics. sub_only and new_posts must be present, because they are unboxed
    // into boolean fields.
    for (Object o : (Object[]) call(method, params)) {
      Map<String, Object> m = (Map<String, Object>) o;
      Forum forum = new Forum();
      forum.id = (String) m.get("id");
      forum.name = (String) m.get("name");
      forum.parentId = (String) m.get("parent_id");
      forum.isSubOnly = (Boolean) m.get("sub_only");
      forum.hasNewPosts = (Boolean) m.get("new_posts");
      forums.add(forum);
    }
    return forums;
  }

  public List<Conversation> conversations(String method, Object... params) throws XmlRpcException {
    List<Conversation> conversations = new ArrayList<Conversation>();
    for (Object o : (Object[]) call(method, params)) {
      Map<String, Object> m = (Map<String, Object>) o;
      Conversation conversation = new Conversation();
      conversation.id = (String) m.get("id");
      conversation.title = (String) m.get("title");
      conversation.authorId = (String) m.get("author_id");
      conversation.time = (Date) m.get("time");
      // The participants struct is kept as sent, with no conversion of its entries.
      conversation.participants = (HashMap<String, Object>) m.get("participants");
      conversations.add(conversation);
    }
    return conversations;
  }

  /** The topic's page on the forum's web site */
  public static String getTopicShareUrl(ForumModule module, String topicId, String title, String forumId,
                                        boolean isAnnouncement) {
    // Announcements live under announcement/ and other topics under topic/, with the forum id as a
    // query parameter: topic "12" in forum "3" gives url + "topic/12?forum=3".
    return module.url + (isAnnouncement ? "announcement/" : "topic/") + topicId + "?forum=" + forumId;
  }

  public static String getConversationUrl(ForumModule module, String conversationId) {
    return module.url + "conversation/" + conversationId;
  }
}
