/*
 * Tests the topic lists: menu lists such as latest, unread and subscribed, paging and its failure,
 * the loading footer, search, the app-bar search field, hiding bars on scroll, new topics, the
 * long-press menu and the dark theme. Lists are opened from the main menu with open or from the
 * root forums with openForum, and settle follows each action that loads.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.presse.marocaine.et.international.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class TopicListTest extends ForumTestBase {
  /**
   * The opened list goes on top, so top returns it.
   */
  public ForumTopicFragment open(MainActivity activity, int menuItemId) throws InterruptedException {
    menu(activity, menuItemId);
    return top(activity, ForumTopicFragment.class);
  }

  @Test
  public void latestPagesUntilAShortPage() throws Exception {
    ForumTopicFragment list = open(start(), R.id.menu_latest);
    List<String> titles = titles(list);
    assertEquals(20, titles.size());
    assertEquals(List.of("News item 1", "App crashes on start", "Hi everyone", "News item 2"), titles.subList(0, 4));
    // A full first page of 20 leaves more to load.
    assertTrue(list.canLoadMore);

    scrollToEnd(list.listView);
    settle();
    assertEquals(30, titles(list).size());
    // The second page brings 10, fewer than a full page, so paging stops at 30.
    assertFalse(list.canLoadMore);

    // Refresh drops the loaded pages and goes back to page index 0 with 20 rows; paging then
    // reaches 30 again.
    list.onRefresh();
    settle();
    assertEquals(20, titles(list).size());
    assertEquals(0, list.pageIndex);
    scrollToEnd(list.listView);
    settle();
    assertEquals(30, titles(list).size());
  }

  @Test
  public void failedPageKeepsTheRowsAndTheNextScrollLoadsIt() throws Exception {
    ForumTopicFragment list = open(start(), R.id.menu_latest);
    // The failed second page leaves the list visible with its rows.
    server.stop();
    scrollToEnd(list.listView);
    settle();
    assertEquals(View.VISIBLE, list.listView.getVisibility());
    // A fresh server from the same seed, with module 1 pointed at it, so a later load can succeed.
    startServer();
    // Scrolling back up first lets the next scroll to the end trigger the load again.
    list.listView.scrollListBy(-list.listView.getHeight() / 2);
    scrollToEnd(list.listView);
    settle();
    assertEquals(30, titles(list).size());
  }

  @Test
  public void tappingTheLoadingFooterOpensNothing() throws Exception {
    MainActivity activity = start();
    ForumTopicFragment list = open(activity, R.id.menu_latest);
    // As in the conversation box test, the footer is tapped while this thread holds the server
    // object's monitor.
    synchronized (server) {
      scrollToEnd(list.listView);
      shadowOf(Looper.getMainLooper()).idle();
      tap(list.listView, list.footerView);
    }
    settle();
    assertEquals(30, titles(list).size());
    // The footer tap opened no topic, and the page still arrived.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void signedInListsShowWhatTheServerHoldsForTheUser() throws Exception {
    storeCredentials("alice", "secret");
    MainActivity activity = start();
    // Lists are opened one after another from the same activity, each placed on top of the last.
    assertEquals(List.of("App crashes on start", "Hi everyone", "Hello from bob", "How do I reset my password?"),
        titles(open(activity, R.id.menu_unread)));
    assertEquals(List.of("App crashes on start", "Hello from bob", "How do I reset my password?"),
        titles(open(activity, R.id.menu_replied_by)));
    assertEquals(List.of("News item 3", "News item 6", "News item 9"), titles(open(activity, R.id.menu_started_by)).subList(0, 3));
    List<String> participated = titles(open(activity, R.id.menu_participated));
    // Participated holds 12 topics across forums and is checked by membership, since its order is
    // not asserted.
    assertEquals(12, participated.size());
    assertTrue(participated.containsAll(List.of("Forum rules", "App crashes on start", "News item 21")));
  }

  @Test
  public void startedByRefusalIsToasted() throws Exception {
    ForumTopicFragment list = open(start(), R.id.menu_started_by);
    // Signed out, the started-by request names an empty user, and the server's refusal text is
    // toasted.
    assertEquals("No such user: ", ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, list.emptyView.getVisibility());
  }

  @Test
  public void subscribedShowsForumsThenTopicsAndRefreshFetchesAgain() throws Exception {
    storeCredentials("alice", "secret");
    MainActivity activity = start();
    ForumTopicFragment list = open(activity, R.id.menu_subscribed);
    // Subscribed forums come first, then subscribed topics.
    assertEquals(List.of("Introductions", "Hello from bob", "Release schedule"), titles(list));

    // Adds a subscription on the server in the same form the long-press test expects after
    // subscribing topic 2 of forum 1, here topic 41.
    server.marks.add("subscribe|1|41");
    menu(activity, R.id.menu_refresh);
    // Refresh fetches again, so the new subscription appears among the topics.
    assertEquals(List.of("Introductions", "Hi everyone", "Hello from bob", "Release schedule"), titles(list));

    list.listView.performItemClick(null, 1, 0);
    settle();
    ForumTopicFragment forum = top(activity, ForumTopicFragment.class);
    // The tapped subscribed forum row opens forum 4's own topic list on top.
    assertEquals("4", forum.forumId);
    assertEquals(List.of("Hi everyone", "Hello from bob"), titles(forum));
  }

  @Test
  public void serverErrorShowsTheErrorToastAndTheEmptyText() throws Exception {
    MainActivity activity = start();
    server.stop();
    ForumTopicFragment list = open(activity, R.id.menu_latest);
    // The menu list loads after the server stopped, so the error toast and the empty text both
    // show.
    assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, list.emptyView.getVisibility());
  }

  @Test
  public void searchOpensTheSearchScreenWithTheMatchingTopics() throws Exception {
    MainActivity activity = start();
    ForumTopicFragment list = open(activity, R.id.menu_latest);
    // Submitting the query starts the search screen with the query as an extra.
    list.searchView.setQuery("password", true);
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals("password", intent.getStringExtra("ARG_SEARCH_QUERY"));

    ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
    settle();
    // The search screen's results list is the first fragment in its manager.
    ForumTopicFragment results = (ForumTopicFragment) search.getSupportFragmentManager().getFragments().get(0);
    assertEquals(List.of("How do I reset my password?"), titles(results));
  }

  @Test
  public void appBarSearchFieldShowsInModeTwoAndExpandsTheSearch() throws Exception {
    // Mode 2 is set before start, so the app-bar search field is shown.
    app.getSharedPreferences("settings", 0).edit().putInt("search_bar_mode", 2).commit();
    MainActivity activity = start();
    ForumTopicFragment list = open(activity, R.id.menu_latest);
    View field = activity.findViewById(R.id.app_bar_search);
    assertEquals(View.VISIBLE, field.getVisibility());
    field.performClick();
    assertTrue(list.searchMenuItem.isActionViewExpanded());
  }

  @Test
  public void scrollingUpHidesTheBarAndFabAndDownShowsThem() throws Exception {
    MainActivity activity = start();
    ForumTopicFragment list = openForum(activity, 0);
    // An up scroll state hides the toolbar and the floating button and records it in the observer;
    // down shows them again.
    list.onUpOrCancelMotionEvent(ScrollState.UP);
    settle();
    assertFalse(activity.isToolbarVisible());
    assertTrue(app.toolbarObserver.toolbarHidden);
    assertTrue(list.floatingButton.isHidden());
    list.onUpOrCancelMotionEvent(ScrollState.DOWN);
    settle();
    assertTrue(activity.isToolbarVisible());
    assertFalse(app.toolbarObserver.toolbarHidden);
    assertFalse(list.floatingButton.isHidden());
  }

  @Test
  public void newTopicAsksSignedOutUsersToSignIn() throws Exception {
    ForumTopicFragment list = openForum(start(), 0);
    // Signed out, the floating button starts sign-in instead of the new-topic form.
    list.floatingButton.performClick();
    assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void postedTopicShowsAfterTheResultReloads() throws Exception {
    storeCredentials("alice", "secret");
    MainActivity activity = start();
    ForumTopicFragment list = openForum(activity, 0);
    list.floatingButton.performClick();
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The form is given the current forum's id.
    assertEquals("1", request.getStringExtra("ARG_FORUM_ID"));

    ForumNewTopicActivity screen = Robolectric.buildActivity(ForumNewTopicActivity.class, request).setup().get();
    EditText subject = screen.findViewById(R.id.subject);
    screen.findViewById(R.id.send).performClick();
    // An empty subject is refused on the screen before anything is sent.
    assertEquals(screen.getString(R.string.field_required), subject.getError());
    subject.setText("Meetup next week");
    ((EditText) screen.findViewById(R.id.message)).setText("Who comes?");
    sendAndReturnResult(activity, request, screen);
    // The new topic sits at index 3, after the first three rows, taking the place "News item 1"
    // held before.
    assertEquals("Meetup next week", titles(list).get(3));
  }

  /** A long press on the list row at this list position, header included */
  public ContextMenuBuilder longPress(ForumTopicFragment list, int position) {
    // Builds the menu by hand and calls onCreateContextMenu directly with no row view, so only the
    // position in the menu info matters.
    ContextMenuBuilder menu = new ContextMenuBuilder(list.getActivity());
    AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
    menu.setCurrentMenuInfo(info);
    list.onCreateContextMenu(menu, list.listView, info);
    return menu;
  }

  @Test
  public void contextMenuSubscribesAndSharesThePressedTopic() throws Exception {
    storeCredentials("alice", "secret");
    MainActivity activity = start();
    ForumTopicFragment list = openForum(activity, 0);
    // headerCount + 1 is adapter row 1, the second topic, whose title becomes the menu header.
    ContextMenuBuilder menu = longPress(list, list.headerCount + 1);
    assertEquals("Welcome to the news forum", menu.getHeaderTitle());
    assertTrue(menu.findItem(R.id.menu_toggle_subscribe).isVisible());

    list.onContextItemSelected(menu.findItem(R.id.menu_toggle_subscribe));
    settle();
    // The server records the subscription, and the row's flag flips too.
    assertTrue(server.marks.contains("subscribe|1|2"));
    assertTrue(list.adapter.getItem(1).isSubscribed);
    // A fresh long press rebuilds the menu from the new state, so the same item now unsubscribes.
    list.onContextItemSelected(longPress(list, list.headerCount + 1).findItem(R.id.menu_toggle_subscribe));
    settle();
    assertFalse(server.marks.contains("subscribe|1|2"));

    list.onContextItemSelected(longPress(list, list.headerCount + 1).findItem(R.id.menu_share));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // The shared text is the title, a blank line, then the topic address.
    assertEquals("Welcome to the news forum\n\n" + server.url() + "topic/2?forum=1", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void subscribingIsHiddenWhenSignedOut() throws Exception {
    ForumTopicFragment list = openForum(start(), 0);
    // Signed out, the subscribe item is hidden.
    assertFalse(longPress(list, list.headerCount + 3).findItem(R.id.menu_toggle_subscribe).isVisible());
  }

  @Test
  public void darkThemeUsesTheDarkRowsAndColours() throws Exception {
    // Set before start so the lists are built dark.
    app.getSharedPreferences("settings", 0).edit().putBoolean("dark_theme", true).commit();
    ForumTopicFragment list = openForum(start(), 0);
    assertEquals(R.layout.forum_topic_item_card_dark, list.adapter.itemLayout);
    // Adapter row 3 is a topic row, the first regular one.
    TextView title = list.adapter.getView(3, null, list.listView).findViewById(R.id.topictitle);
    assertEquals(app.getResources().getColor(R.color.theme_dark_title), title.getCurrentTextColor());
    assertEquals(app.getResources().getColor(R.color.main_text_dark), list.emptyView.getCurrentTextColor());
  }
}
