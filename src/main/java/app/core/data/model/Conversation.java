/*
 * One conversation of the box, mapped by ForumApi.conversations from a server struct.
 */
package app.core.data.model;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
  public String id;
  public String title;
  public String authorId;
  public Date time;
  /** Each participant's struct as the server sends it, by user id; "username" is raw bytes */
  public HashMap<String, Object> participants;
}
