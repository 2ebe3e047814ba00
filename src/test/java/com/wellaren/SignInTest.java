/*
 * Tests the sign-in screen for module 1 and the forum calls that need a signed-in user. A right
 * password finishes the screen and stores the credentials. A wrong one toasts the server's message
 * and stores nothing. A blank field is refused before any request.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.presse.marocaine.et.international.R;
import com.wellaren.activity.forum.ForumSignInActivity;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends ForumTestBase {
  public ForumSignInActivity signIn(String userName, String password) throws InterruptedException {
    // The module id is passed as a long extra.
    Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 1L);
    ForumSignInActivity screen = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
    ((EditText) screen.findViewById(R.id.user_name)).setText(userName);
    ((EditText) screen.findViewById(R.id.password)).setText(password);
    screen.findViewById(R.id.send).performClick();
    settle();
    return screen;
  }

  @Test
  public void rightPasswordSignsInAndStoresTheCredentials() throws Exception {
    ForumSignInActivity screen = signIn("alice", "secret");
    assertTrue(screen.isFinishing());
    assertTrue(module.isSignedIn());
    // The session holds the user name the server sent back.
    assertEquals("alice", module.session.get("user_name"));
    assertEquals("alice", app.credentialStore.getUserName(module));
    assertEquals("secret", app.credentialStore.getPassword(module));
  }

  @Test
  public void wrongPasswordShowsTheServersMessageAndStaysSignedOut() throws Exception {
    ForumSignInActivity screen = signIn("alice", "guess");
    assertFalse(screen.isFinishing());
    assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
    assertFalse(app.forumManager.isLoggedIn());
    assertNull(app.credentialStore.getUserName(module));
  }

  @Test
  public void emptyFieldIsRefusedOnTheScreen() throws Exception {
    // A single space counts as empty; the field error and the absence of a toast show it was
    // refused on the screen, with no server reply.
    ForumSignInActivity screen = signIn("alice", " ");
    assertFalse(screen.isFinishing());
    assertEquals(screen.getString(R.string.field_required), ((EditText) screen.findViewById(R.id.password)).getError());
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void callsThatNeedASignedInUserAreRefusedWithAMessage() throws Exception {
    // Forum calls work on the active module, so it is set first, as the browse task does.
    app.moduleManager.setActiveModule(1);
    // Refused calls come back as a result carrying the server's message, except the unread list,
    // which throws instead.
    assertEquals("Please sign in first.", app.forumManager.subscribeTopic(1, "10").message);
    assertEquals("No such user: nobody", app.forumManager.getTopicsRepliedBy(1, "nobody", null).message);
    try {
      app.forumManager.getUnreadTopics(1, 0, 20);
      throw new AssertionError("refused call answered");
    } catch (XmlRpcException ex) {
      assertEquals("Please sign in first.", ex.getMessage());
    }
    assertFalse(app.forumManager.login(null, null).success);
    // Announcement and sticky lists answer without a sign-in: an ANN topic first and two TOP
    // topics.
    assertEquals("Forum rules", app.forumManager.getTopics(1, "1", 0, 20, "ANN").get(0).title);
    assertEquals(2, app.forumManager.getTopics(1, "1", 0, 20, "TOP").size());
  }
}
