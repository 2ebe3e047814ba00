/*
 * One forum of a module's tree, mapped by ForumApi.forums from a server struct.
 */
package app.core.data.forum;

public class Forum {
  public String id;
  public String name;
  /** "-1" for a forum at the root */
  public String parentId;
  /** A sub-only forum holds no topics, only sub-forums */
  public boolean isSubOnly;
  public boolean hasNewPosts;
}
