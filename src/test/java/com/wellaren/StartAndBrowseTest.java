/*
 * Tests startup and browsing the forum tree: the root list after start, the failure toast,
 * stepping into branch forums and back, opening a leaf forum's topics, and tapping a topic. Rows
 * are tapped through performItemClick with no view, which reaches onListItemClick with just the
 * position.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import com.presse.marocaine.et.international.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.common.AppTypes;
import app.core.data.forum.Forum;

public class StartAndBrowseTest extends ForumTestBase {
  /**
   * Reads names from the adapter of the browse list on top, the list the user sees.
   */
  public static List<String> names(MainActivity activity) {
    List<String> names = new ArrayList<String>();
    ListAdapter adapter = top(activity, ForumBrowseFragment.class).getListAdapter();
    for (int i = 0; i < adapter.getCount(); i++) names.add(((Forum) adapter.getItem(i)).name);
    return names;
  }

  public static void tap(MainActivity activity, int position) throws InterruptedException {
    top(activity, ForumBrowseFragment.class).getListView().performItemClick(null, position, 0);
    settle();
  }

  @Test
  public void startShowsTheRootForums() throws Exception {
    assertEquals(List.of("News", "Community", "Help"), names(start()));
  }

  @Test
  public void startWithoutTheServerShowsTheErrorToast() throws Exception {
    server.stop();
    MainActivity activity = start();
    assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    // A failed load leaves an empty list, not a missing adapter.
    assertEquals(List.of(), names(activity));
  }

  @Test
  public void forumsWithSubForumsOpenTheirListAndBackReturns() throws Exception {
    MainActivity activity = start();
    tap(activity, 1); // sub-only
    assertEquals(List.of("Introductions", "Off topic"), names(activity));
    // Back pops the parent's child stack, bringing the root list back.
    activity.onBackPressed();
    settle();
    assertEquals(List.of("News", "Community", "Help"), names(activity));

    tap(activity, 2); // holds topics and a sub-forum
    assertEquals(List.of("Android"), names(activity));
    // A forum with both topics and a child opens a list, not its topics.
    assertNull(top(activity, ForumTopicFragment.class));
  }

  @Test
  public void leafForumOpensItsTopicsAnnouncementsAndStickyFirst() throws Exception {
    MainActivity activity = start();
    ForumTopicFragment list = openForum(activity, 0);
    assertEquals(AppTypes.ForumDisplayMode.Browse, list.displayMode);
    List<String> titles = titles(list);
    assertEquals(List.of("Forum rules", "Welcome to the news forum", "Release schedule", "News item 1"), titles.subList(0, 4));
    // The announcement leads and a sticky topic sits at index 2, ahead of the regular topic rows,
    // for 23 rows in all.
    assertEquals(23, titles.size());
    assertEquals(true, list.adapter.getItem(0).isAnnouncement);
    assertEquals(true, list.adapter.getItem(2).isSticky);

    activity.onBackPressed();
    settle();
    assertNull(top(activity, ForumTopicFragment.class));
    assertEquals(List.of("News", "Community", "Help"), names(activity));
  }

  @Test
  public void emptyForumShowsTheEmptyText() throws Exception {
    MainActivity activity = start();
    tap(activity, 1);
    ForumTopicFragment list = openForum(activity, 1);
    // Inside the sub-only forum, its second child has no topics.
    assertEquals(View.VISIBLE, list.emptyView.getVisibility());
    assertEquals(View.GONE, list.listView.getVisibility());
  }

  @Test
  public void tappingATopicSelectsItAndOpensItsAddress() throws Exception {
    MainActivity activity = start();
    ForumTopicFragment list = openForum(activity, 0);
    // List positions count header rows, so adding headerCount reaches adapter row 3, the first
    // regular topic.
    list.listView.performItemClick(null, list.headerCount + 3, 0);
    assertEquals("News item 1", app.navigationState.selectedForumItem.title);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    // The topic's address carries its forum as a query parameter.
    assertEquals(server.url() + "topic/10?forum=1", intent.getDataString());
  }
}
