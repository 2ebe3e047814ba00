/*
 * A list row that reuses the Topic fields and adds its kind and a forum name.
 */
package app.core.data.forum;

/**
 * One row of a topic list: a forum (forumId, forumName) or a topic (the Topic fields).
 */
public class ForumListItem extends Topic {
  public enum ItemType {
    Forum, Topic
  }

  public ItemType type;
  public String forumName;
}
