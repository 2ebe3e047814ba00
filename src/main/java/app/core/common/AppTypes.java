/*
 * Enums shared by the screens: the display modes of a topic list and the kinds of screen.
 */
package app.core.common;

public class AppTypes {
  public enum ForumDisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
  }

  public enum ScreenType {
    FeedArticleView
  }
}
