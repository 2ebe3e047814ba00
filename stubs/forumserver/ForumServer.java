package forumserver;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Stand-in for the forum's server, not part of the app: XML-RPC over HTTP on loopback. It holds
 * users, a forum tree, topics, replies, subscriptions, read state and private conversations;
 * seed.txt beside it fills it at start, and what clients send is kept in memory. Every call
 * starts with the session token ("" when signed out); a refusal is a fault with a message.
 * Run: ForumServer PORT [SEED_FILE]
 */
public class ForumServer implements XmlRpcHandler {
  /** id -> {"user", id, name, password, icon path or "-"} */
  public final Map<String, String[]> users = new LinkedHashMap<>();
  public final List<Map<String, Object>> forums = new ArrayList<>();
  public final List<Map<String, Object>> topics = new ArrayList<>();
  public final List<Map<String, Object>> conversations = new ArrayList<>();
  /** seed lines "reply|topic|user", "subscribe|user|topic or f<forum>", "read|user|topic" */
  public final Set<String> marks = new HashSet<>();
  /** token -> user id */
  public final Map<String, String> tokens = new HashMap<>();
  public boolean guestSearch;
  public boolean unreadTracking;
  public final long started = System.currentTimeMillis();
  public final WebServer webServer;

  public ForumServer(int port, File seed) throws Exception {
    for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
      String[] f = line.split("\\|", -1);
      switch (f[0]) {
        case "config":
          guestSearch = f[1].equals("1");
          unreadTracking = f[2].equals("1");
          break;
        case "user":
          users.put(f[1], f);
          break;
        case "forum":
          forums.add(map("id", f[1], "name", f[2], "description", f[3], "parent_id", f[4], "sub_only", f[5].equals("1")));
          break;
        case "topic":
          topics.add(map("id", f[1], "forum_id", f[2], "title", f[3], "author_id", f[4], "time", minutesAgo(f[5]),
              "short_content", f[6], "sticky", f[7].contains("S"), "announcement", f[7].contains("A"),
              "closed", f[7].contains("C"), "views", Integer.parseInt(f[8]), "likes", Integer.parseInt(f[9])));
          break;
        case "conversation":
          conversations.add(map("id", f[1], "title", f[2], "author_id", f[3], "time", minutesAgo(f[4]), "members", f[5]));
          break;
        case "reply":
        case "subscribe":
        case "read":
          marks.add(line);
          break;
      }
    }
    webServer = new WebServer(port, InetAddress.getLoopbackAddress());
    webServer.getXmlRpcServer().setHandlerMapping(name -> this);
    webServer.start();
  }

  public static void main(String[] args) throws Exception {
    new ForumServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/forumserver/seed.txt"));
  }

  /** The forum address that clients use */
  public String url() {
    return "http://127.0.0.1:" + webServer.getPort() + "/";
  }

  public void stop() {
    webServer.shutdown();
  }

  @Override
  public synchronized Object execute(XmlRpcRequest request) throws XmlRpcException {
    Object[] p = new Object[request.getParameterCount()];
    for (int i = 0; i < p.length; i++) p[i] = request.getParameter(i);
    String user = tokens.get(p[0]);
    switch (request.getMethodName()) {
      case "forum.getConfig":
        return map("guest_search", guestSearch, "unread_tracking", unreadTracking);
      case "forum.login":
        for (String[] u : users.values()) {
          if (u[2].equals(p[1]) && u[3].equals(p[2])) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, u[1]);
            return token;
          }
        }
        throw new XmlRpcException("Wrong user name or password.");
      case "forum.getSession":
        return user == null ? map("signed_in", false) : map("signed_in", true, "user_name", users.get(user)[2], "user_id", user);
      case "forum.getForums":
        return forums(f -> true, user);
      case "forum.getSubscribedForums": {
        String me = signedIn(user);
        return forums(f -> marks.contains("subscribe|" + me + "|f" + f.get("id")), user);
      }
      case "forum.getTopics":
        return page(t -> t.get("forum_id").equals(p[1]) && p[2].equals(t.get("sticky").equals(true) ? "TOP"
            : t.get("announcement").equals(true) ? "ANN" : ""), p[3], p[4], user);
      case "forum.getSubscribedTopics": {
        String me = signedIn(user);
        return page(t -> marks.contains("subscribe|" + me + "|" + t.get("id")), p[1], p[2], user);
      }
      case "forum.getUnreadTopics": {
        String me = signedIn(user);
        return page(t -> !marks.contains("read|" + me + "|" + t.get("id")), p[1], p[2], user);
      }
      case "forum.getParticipatedTopics": {
        String who = who(signedIn(user), p[3], p[4]);
        return page(t -> t.get("author_id").equals(who) || replied(t, who), p[1], p[2], user);
      }
      case "forum.getLatestTopics":
        return page(t -> true, p[1], p[2], user);
      case "forum.getTopicsStartedBy": {
        String who = who(null, p[1], p[2]);
        return page(t -> t.get("author_id").equals(who), 0, topics.size(), user);
      }
      case "forum.getTopicsRepliedBy": {
        String who = who(null, p[1], p[2]);
        return page(t -> replied(t, who), 0, topics.size(), user);
      }
      case "forum.searchTopics": {
        if (!guestSearch) signedIn(user);
        String query = ((String) p[1]).toLowerCase();
        return page(t -> (t.get("title") + " " + t.get("short_content")).toLowerCase().contains(query), p[2], p[3], user);
      }
      case "forum.subscribeTopic":
        return marks.add("subscribe|" + signedIn(user) + "|" + topic(p[1]).get("id"));
      case "forum.unsubscribeTopic":
        return marks.remove("subscribe|" + signedIn(user) + "|" + topic(p[1]).get("id"));
      case "forum.newTopic": {
        signedIn(user);
        if (forums.stream().noneMatch(f -> f.get("id").equals(p[1]) && f.get("sub_only").equals(false))) {
          throw new XmlRpcException("No topics can be posted in this forum.");
        }
        String id = "n" + (topics.size() + 1);
        topics.add(map("id", id, "forum_id", p[1], "title", p[2], "author_id", user, "time", new Date(),
            "short_content", p[3], "sticky", false, "announcement", false, "closed", false, "views", 0, "likes", 0));
        return id;
      }
      case "forum.newConversation": {
        String members = signedIn(user);
        for (String name : ((String) p[1]).split(",")) members += "," + who(null, name.trim(), "");
        String id = "c" + (conversations.size() + 1);
        conversations.add(map("id", id, "title", p[2], "author_id", user, "time", new Date(), "members", members));
        return id;
      }
      case "forum.getConversations": {
        String me = signedIn(user);
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> c : conversations) {
          String members = (String) c.get("members");
          if (!("," + members + ",").contains("," + me + ",")) continue;
          Map<String, Object> participants = new HashMap<>();
          for (String id : members.split(",")) {
            participants.put(id, map("username", users.get(id)[2].getBytes(StandardCharsets.UTF_8), "icon_url", icon(id)));
          }
          mine.add(map("id", c.get("id"), "title", c.get("title"), "author_id", c.get("author_id"), "time", c.get("time"),
              "participants", participants));
        }
        return slice(mine, p[1], p[2]);
      }
      default:
        throw new XmlRpcException("Unknown method " + request.getMethodName());
    }
  }

  public static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return map;
  }

  public Date minutesAgo(String minutes) {
    return new Date(started - Long.parseLong(minutes) * 60000L);
  }

  public String icon(String userId) {
    String icon = users.get(userId)[4];
    return icon.equals("-") ? "" : url() + icon;
  }

  public String signedIn(String user) throws XmlRpcException {
    if (user == null) throw new XmlRpcException("Please sign in first.");
    return user;
  }

  /** The user with this id, else with this name */
  public String who(String fallback, Object name, Object id) throws XmlRpcException {
    for (String[] u : users.values()) {
      if (u[1].equals(id) || u[2].equals(name)) return u[1];
    }
    if (fallback != null) return fallback;
    throw new XmlRpcException("No such user: " + name);
  }

  public boolean replied(Map<String, Object> topic, String user) {
    return marks.contains("reply|" + topic.get("id") + "|" + user);
  }

  public Map<String, Object> topic(Object id) throws XmlRpcException {
    for (Map<String, Object> t : topics) {
      if (t.get("id").equals(id)) return t;
    }
    throw new XmlRpcException("No such topic.");
  }

  public Object[] forums(Predicate<Map<String, Object>> filter, String user) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (Map<String, Object> f : forums) {
      if (!filter.test(f)) continue;
      Map<String, Object> view = new HashMap<>(f);
      view.put("subscribed", marks.contains("subscribe|" + user + "|f" + f.get("id")));
      view.put("new_posts", topics.stream().anyMatch(t -> t.get("forum_id").equals(f.get("id"))
          && !marks.contains("read|" + user + "|" + t.get("id"))));
      result.add(view);
    }
    return result.toArray();
  }

  /** The matching topics, newest first, one page of them, as the given user sees them */
  public Object[] page(Predicate<Map<String, Object>> filter, Object page, Object size, String user) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (Map<String, Object> t : topics) {
      if (!filter.test(t)) continue;
      Map<String, Object> view = new HashMap<>(t);
      String id = (String) t.get("id");
      view.put("author_name", users.get(t.get("author_id"))[2]);
      view.put("icon_url", icon((String) t.get("author_id")));
      view.put("replies", (int) marks.stream().filter(m -> m.startsWith("reply|" + id + "|")).count());
      view.put("subscribed", marks.contains("subscribe|" + user + "|" + id));
      view.put("new_posts", user != null && !marks.contains("read|" + user + "|" + id));
      result.add(view);
    }
    return slice(result, page, size);
  }

  public static Object[] slice(List<Map<String, Object>> list, Object page, Object size) {
    list.sort((a, b) -> ((Date) b.get("time")).compareTo((Date) a.get("time")));
    int from = Math.min((Integer) page * (Integer) size, list.size());
    return list.subList(from, Math.min(from + (Integer) size, list.size())).toArray();
  }
}
