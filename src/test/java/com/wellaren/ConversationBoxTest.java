/*
 * Tests the conversation box opened from the main menu: paging through conversations, keeping
 * loaded rows when a later page fails, the empty and signed-out states, and reloading after a sent
 * conversation or a refresh. Credentials are stored before start, so the app's startup sign-in
 * uses them.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.presse.marocaine.et.international.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import forumserver.ForumServer;

public class ConversationBoxTest extends ForumTestBase {
  public MainActivity activity;

  public ForumConversationBoxFragment openBox(String userName, String password) throws InterruptedException {
    // A null user name stores nothing, so the box opens signed out.
    if (userName != null) storeCredentials(userName, password);
    activity = start();
    menu(activity, R.id.menu_inbox);
    return top(activity, ForumConversationBoxFragment.class);
  }

  @Test
  public void boxListsTheConversationsWithAuthorAndPages() throws Exception {
    ForumConversationBoxFragment box = openBox("alice", "secret");
    // The first page holds 20; scrolling to the end loads the last 2, giving 22 with no more
    // pages.
    assertEquals(20, box.adapter.getCount());
    View row = box.adapter.getView(0, null, box.listView);
    assertEquals("Conversation 1", ((TextView) row.findViewById(R.id.conversationtitle)).getText().toString());
    assertEquals("bob", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());
    // Another author's row gets an avatar controller, while the signed-in user's own row at
    // position 1 has none.
    assertTrue(((SimpleDraweeView) row.findViewById(R.id.usericon)).hasController());
    View alicesRow = box.adapter.getView(1, null, box.listView);
    assertEquals("alice", ((TextView) alicesRow.findViewById(R.id.conversationauthor)).getText().toString());
    assertFalse(((SimpleDraweeView) alicesRow.findViewById(R.id.usericon)).hasController());

    scrollToEnd(box.listView);
    settle();
    assertEquals(22, box.adapter.getCount());
    assertFalse(box.hasMore);

    menu(activity, R.id.menu_refresh);
    scrollToEnd(box.listView);
    settle();
    // Refreshing and scrolling again also ends at 22, so the reload starts over rather than adding
    // rows twice.
    assertEquals(22, box.adapter.getCount());
  }

  @Test
  public void failedLaterPageKeepsTheLoadedConversations() throws Exception {
    ForumConversationBoxFragment box = openBox("alice", "secret");
    // With the server down the second page fails, and the list stays visible with the first 20
    // rows.
    server.stop();
    scrollToEnd(box.listView);
    settle();
    assertEquals(View.VISIBLE, box.listView.getVisibility());
    assertEquals(20, box.adapter.getCount());
  }

  @Test
  public void tappingTheLoadingFooterSelectsNothing() throws Exception {
    ForumConversationBoxFragment box = openBox("alice", "secret");
    // The scroll, idle and footer tap run while this thread holds the server object's monitor; the
    // settle after the block lets the page finish.
    synchronized (server) {
      scrollToEnd(box.listView);
      shadowOf(Looper.getMainLooper()).idle();
      tap(box.listView, box.footerView);
    }
    settle();
    assertEquals(22, box.adapter.getCount());
    // The footer tap selected no conversation and did not stop the page from arriving.
    assertNull(app.forumState.currentConversation);
  }

  @Test
  public void emptyBoxShowsTheEmptyText() throws Exception {
    // This user has no conversations.
    ForumConversationBoxFragment box = openBox("carol", "carol123");
    assertEquals(View.VISIBLE, box.emptyView.getVisibility());
    assertEquals(View.GONE, box.listView.getVisibility());
  }

  @Test
  public void signedOutBoxToastsTheRefusalAndNewConversationAsksToSignIn() throws Exception {
    ForumConversationBoxFragment box = openBox(null, null);
    // The server's refusal text is toasted as it comes.
    assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, box.emptyView.getVisibility());
    menu(activity, R.id.menu_new_conversation);
    assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void sentConversationShowsAfterTheResultReloads() throws Exception {
    ForumConversationBoxFragment box = openBox("alice", "secret");
    menu(activity, R.id.menu_new_conversation);
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    ForumNewConversationActivity screen = Robolectric.buildActivity(ForumNewConversationActivity.class, request).setup().get();
    ((EditText) screen.findViewById(R.id.subject)).setText("Lunch");
    screen.findViewById(R.id.send).performClick();
    // Sending with only a subject is refused on the screen, and the recipients field shows the
    // required error.
    assertEquals(screen.getString(R.string.field_required), ((EditText) screen.findViewById(R.id.recipients)).getError());
    ((EditText) screen.findViewById(R.id.recipients)).setText("bob");
    sendAndReturnResult(activity, request, screen);
    assertEquals("Lunch", box.adapter.getItem(0).title);
    // The new conversation leads and the count is back to one page of 20, so the result reloaded
    // from the start.
    assertEquals(20, box.adapter.getCount());
  }

  @Test
  public void refreshReloadsFromTheFirstPage() throws Exception {
    ForumConversationBoxFragment box = openBox("alice", "secret");
    // Added straight to the server's data with the current time, so it leads the refreshed first
    // page.
    server.conversations.add(ForumServer.map("id", "99", "title", "Late news", "author_id", "2", "time", new Date(), "members", "1,2"));
    menu(activity, R.id.menu_refresh);
    assertEquals("Late news", box.adapter.getItem(0).title);
    assertEquals(0, box.page);
  }

  @Test
  public void tappingAConversationSelectsAndOpensIt() throws Exception {
    ForumConversationBoxFragment box = openBox("alice", "secret");
    // Position 2 is the conversation with id "2"; the click both records it and opens its address.
    box.listView.performItemClick(null, 2, 0);
    assertEquals("2", app.forumState.currentConversation.id);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertNotNull(intent);
    assertEquals(server.url() + "conversation/2", intent.getDataString());
  }
}
