/*
 * Settings of one module plus whatever ForumManager has loaded for it. config and session stay
 * null until they are loaded.
 */
package app.core.data.forum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One forum the app reads: its settings (id, name, forum address) and what was loaded from its
 * server.
 */
public class ForumModule {
  public long id;
  public String name;
  /** The forum's web address, ending in "/"; the XML-RPC endpoint is below it */
  public String url;
  /** Session token of the signed-in user, "" when signed out */
  public String token = "";
  public Map<String, Object> config;
  public Map<String, Object> session;
  public List<Forum> forums;
  public List<Forum> subscribedForums;
  /** Subscribed topics fetched so far, by page */
  public Map<Integer, List<Topic>> subscribedTopics = new HashMap<Integer, List<Topic>>();

  public boolean isSignedIn() {
    // False while no session is loaded. Only a Boolean true counts, so a string "true" does not.
    return session != null && Boolean.TRUE.equals(session.get("signed_in"));
  }

  public boolean allowsGuestSearch() {
    // Same rule as isSignedIn, applied to the config map.
    return config != null && Boolean.TRUE.equals(config.get("guest_search"));
  }

  public boolean hasUnreadTracking() {
    return config != null && Boolean.TRUE.equals(config.get("unread_tracking"));
  }
}
