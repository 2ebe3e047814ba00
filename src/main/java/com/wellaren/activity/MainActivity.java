/*
 * Hosts the forum screens for the one module named in the resources. onCreate places the browse
 * root fragment under a tag that openList later looks up. Menu items open a topic list or the
 * conversation box inside that fragment's child frame, replacing any list that was open before.
 * Choosing a topic or a conversation leaves the app for the forum's web page, and fragments can
 * claim the back key by registering a FragmentCallback.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.presse.marocaine.et.international.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumBrowseRootFragment;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import java.util.Map;

import app.core.api.ForumApi;
import app.core.common.AppTypes;
import app.core.data.forum.ForumListItem;
import support.common.callback.FragmentCallback;

/**
 * The launcher: the configured forum module's forum tree, and from the menu the user's lists and
 * conversation box, opened inside the tree's root fragment.
 */
public class MainActivity extends AppCompatActivity
    implements ForumTopicFragment.OnTopicSelectedListener, ForumConversationBoxFragment.OnConversationSelectedListener {
  /**
   * Parallel to LIST_MODES: the menu id at index i opens the mode at index i, so menu_latest at
   * index 2 opens Timeline. Both arrays must keep the same length and order.
   */
  public static final int[] LIST_MENU_IDS = {R.id.menu_subscribed, R.id.menu_unread, R.id.menu_latest,
      R.id.menu_participated, R.id.menu_started_by, R.id.menu_replied_by};
  public static final AppTypes.ForumDisplayMode[] LIST_MODES = {AppTypes.ForumDisplayMode.Subscribed,
      AppTypes.ForumDisplayMode.Unread, AppTypes.ForumDisplayMode.Timeline, AppTypes.ForumDisplayMode.Participated,
      AppTypes.ForumDisplayMode.StartedBy, AppTypes.ForumDisplayMode.RepliedBy};

  public ApplicationContext appContext;
  public long moduleId;
  public FragmentCallback fragmentCallback;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    appContext = (ApplicationContext) getApplicationContext();
    // Must equal the id that ApplicationContext gives its module, or getForumModule finds nothing.
    moduleId = getResources().getInteger(R.integer.forum_module_id);
    getSupportActionBar().setBackgroundDrawable(
        new ColorDrawable(Color.parseColor(appContext.themeManager.getThemeSetting().ActionBarBgColor)));

    // After a recreation the fragment manager restores the root fragment itself, so it is added
    // only on a first start.
    if (savedInstanceState == null) {
      Fragment fragment = new ForumBrowseRootFragment();
      Bundle bundle = new Bundle();
      bundle.putLong("ModuleId", moduleId);
      fragment.setArguments(bundle);
      // openList finds this fragment by its tag, so both places must use the same string.
      getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment, "ForumBrowseRootFragment").commit();
    }
  }

  public void setFragmentCallback(FragmentCallback fragmentCallback) {
    this.fragmentCallback = fragmentCallback;
  }

  @Override
  public void onBackPressed() {
    // A registered fragment gets the back key first. The activity handles it only when that
    // fragment returns false or when no fragment is registered.
    if (fragmentCallback == null || !fragmentCallback.onBackPressed()) {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      onBackPressed();
      return true;
    } else if (itemId == R.id.menu_inbox) {
      // The conversation box takes no display mode, so null is stored under ARG_DISPLAY_MODE.
      openList(new ForumConversationBoxFragment(), null);
      return true;
    }
    for (int i = 0; i < LIST_MENU_IDS.length; i++) {
      if (itemId == LIST_MENU_IDS[i]) {
        openList(new ForumTopicFragment(), LIST_MODES[i]);
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Shows the list on top of the forum tree, inside the root fragment so that openSubForum finds
   * its frames; back leaves it.
   */
  public void openList(Fragment fragment, AppTypes.ForumDisplayMode displayMode) {
    Bundle args = new Bundle();
    args.putLong("ARG_MODULE_ID", moduleId);
    args.putSerializable("ARG_DISPLAY_MODE", displayMode);
    Map<String, Object> session = appContext.forumManager.getForumModule(moduleId).session;
    // Before loadSession has run there is no session, so the list gets no user name or id.
    if (session != null) {
      args.putString("ARG_USER_NAME", (String) session.get("user_name"));
      args.putString("ARG_USER_ID", (String) session.get("user_id"));
    }
    fragment.setArguments(args);

    FragmentManager manager = getSupportFragmentManager().findFragmentByTag("ForumBrowseRootFragment").getChildFragmentManager();
    // Pops every list opened before, so at most one list sits above the forum tree and a single
    // back press returns to the tree.
    manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    manager.beginTransaction().replace(R.id.forum_browse_root_frame, fragment).addToBackStack(null).commit();
  }

  @Override
  public void onTopicSelected(Long moduleId, String forumId, String topicId) {
    // The topic and forum ids are ignored. viewTopic reads the item from navigationState, so the
    // list must set that item before calling back.
    viewTopic(this, moduleId);
  }

  /** Topics have no screen in this app: the selected topic opens on the forum's web site */
  public static void viewTopic(Activity activity, long moduleId) {
    ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
    // selectedForumItem must be set before this runs, because its fields are read directly.
    ForumListItem item = appContext.navigationState.selectedForumItem;
    String url = ForumApi.getTopicShareUrl(appContext.forumManager.getForumModule(moduleId), item.topicId, item.title,
        item.forumId, item.isAnnouncement);
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  @Override
  public void onConversationSelected(Long moduleId, String conversationId) {
    // Conversations also open as a web page, in whichever app handles ACTION_VIEW.
    String url = ForumApi.getConversationUrl(appContext.forumManager.getForumModule(moduleId), conversationId);
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  public boolean isToolbarVisible() {
    return getSupportActionBar().isShowing();
  }

  public void hideToolbar(View view) {
    getSupportActionBar().hide();
  }

  public void showToolbar(View view) {
    getSupportActionBar().show();
  }
}
