/*
 * Topic fields as a list shows them. ForumApi.topics fills only some of them; lastPosterName,
 * userName, lastReplyTime, isDeleted and the can* flags keep their defaults unless other code sets
 * them.
 */
package app.core.data.forum;

import java.util.Date;

public class Topic {
  public String topicId;
  public String forumId;
  public String title;
  public String authorName;
  public String lastPosterName;
  public String userName;
  public String shortContent;
  public String iconUrl;
  public Date postTime;
  public Date lastReplyTime;
  public int replyCount;
  public int viewCount;
  public int likeCount;
  public boolean isSticky;
  public boolean isAnnouncement;
  public boolean isClosed;
  public boolean isDeleted;
  public boolean hasNewPosts;
  public boolean isSubscribed;
  public boolean canSubscribe;
  public boolean canClose;
  public boolean canDelete;
  public boolean canStick;
  public boolean canMove;
  public boolean canApprove;
  public boolean canRename;
}
