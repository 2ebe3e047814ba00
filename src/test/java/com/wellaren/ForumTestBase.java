/*
 * Base for the Robolectric tests: before each test it starts a forum server from the seed file and
 * points forum module 1 at it, and it stops the server after the test. Its helpers drive the app
 * as a user would, then call settle so background loads and their main-thread results land before
 * the assertions. Fragments are looked up in the forum root's child manager, where browse and
 * topic lists are stacked.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.wellaren.activity.MainActivity;
import com.presse.marocaine.et.international.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumModule;
import forumserver.ForumServer;

/**
 * Runs the app under Robolectric against a fresh stand-in forum server on loopback, with the
 * module's forum address pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
  public ForumServer server;
  public ApplicationContext app;
  public ForumModule module;

  @Before
  public void startServer() throws Exception {
    // The seed path is relative to the working directory the tests run in.
    server = new ForumServer(0, new File("stubs/forumserver/seed.txt"));
    app = (ApplicationContext) RuntimeEnvironment.getApplication();
    module = app.forumManager.getForumModule(1);
    // Must happen before start, since the app's first load talks to this module's address.
    module.url = server.url();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Lets started background tasks finish and their results reach the main thread */
  public static void settle() throws InterruptedException {
    // Four rounds let a load started by an earlier load's result finish too. Each round queues a
    // latch on the serial executor, which runs only after the tasks queued before it, then runs
    // the main looper's pending messages.
    for (int i = 0; i < 4; i++) {
      CountDownLatch latch = new CountDownLatch(1);
      AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
      // The wait is capped at ten seconds; a task still running by then is not waited for any
      // further.
      latch.await(10, TimeUnit.SECONDS);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Scrolls a list to its end as a finger does, the loading footer included */
  public static void scrollToEnd(ListView list) {
    while (list.canScrollList(1)) list.scrollListBy(list.getHeight() / 2);
  }

  /** Taps a row of a list on screen as a finger does, so the list itself decides whether the row takes taps */
  public static void tap(ListView list, View row) {
    // The row's left and top are relative to the list, so this is the row's centre in the list's
    // coordinates.
    float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    // Advancing the clock lets the click the list posts after the touch actually run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  public void storeCredentials(String userName, String password) {
    app.credentialStore.save(module, userName, password);
  }

  public MainActivity start() throws InterruptedException {
    // Making the activity visible lays out its views, so lists get sizes and rows.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    settle();
    return activity;
  }

  /** The fragment on top inside the forum tree's root */
  public static <T extends Fragment> T top(MainActivity activity, Class<T> type) {
    // Needs the root fragment under that tag; calling this before it exists fails with a null
    // pointer.
    FragmentManager manager = activity.getSupportFragmentManager().findFragmentByTag("ForumBrowseRootFragment")
        .getChildFragmentManager();
    T found = null;
    for (Fragment fragment : manager.getFragments()) {
      // Keeps the last match in the manager's list, the one added most recently, and gives null
      // when nothing matches.
      if (type.isInstance(fragment)) found = type.cast(fragment);
    }
    return found;
  }

  /** Taps a row of the forum list on top and gives the topic list it opens */
  public static ForumTopicFragment openForum(MainActivity activity, int position) throws InterruptedException {
    ForumBrowseFragment browse = top(activity, ForumBrowseFragment.class);
    browse.getListView().performItemClick(null, position, 0);
    settle();
    return top(activity, ForumTopicFragment.class);
  }

  public static void menu(Activity activity, int itemId) throws InterruptedException {
    shadowOf(activity).clickMenuItem(itemId);
    settle();
  }

  /** The rows of a topic list: forum names and topic titles */
  public static List<String> titles(ForumTopicFragment fragment) {
    List<String> titles = new ArrayList<String>();
    // A null adapter gives an empty list.
    for (int i = 0; fragment.adapter != null && i < fragment.adapter.getCount(); i++) {
      ForumListItem item = fragment.adapter.getItem(i);
      titles.add(item.type == ForumListItem.ItemType.Forum ? item.forumName : item.title);
    }
    return titles;
  }

  /** Sends the filled form, which must close with RESULT_FIRST_USER, and hands the result to the activity that asked */
  public static void sendAndReturnResult(Activity activity, Intent request, Activity screen) throws InterruptedException {
    screen.findViewById(R.id.send).performClick();
    settle();
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());
    // Delivers RESULT_FIRST_USER with no data, as the finished screen would.
    shadowOf(activity).receiveResult(request, Activity.RESULT_FIRST_USER, null);
    settle();
  }
}
