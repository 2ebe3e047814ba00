/*
 * Shows a paged list of forum topics for one forum module and, in the subscribed view, the
 * subscribed forums above them. onViewCreated sets up pull-to-refresh, and onActivityCreated reads
 * the arguments, builds the header spacer, footer spinner and listeners, and then starts the first
 * LoadTopicsTask. That task fetches page pageIndex + 1 in doInBackground and appends the rows to
 * the TopicAdapter in onPostExecute. Scrolling to the bottom starts the next page, while refresh
 * or a new-topic result resets pageIndex to -1 and reloads. The fields pageIndex, canLoadMore,
 * loading, loadTask and adapter are the state shared between the UI callbacks and both tasks.
 * Forum rows open sub-forum fragments, and topic rows go to the host activity through
 * OnTopicSelectedListener.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.presse.marocaine.et.international.R;

import app.core.api.ForumApi;
import app.core.common.AppTypes;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.Topic;
import app.core.support.BackgroundTask;
import app.core.support.ColorShade;
import app.core.support.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.DateFormatUtils;
import app.core.util.DisplayUtils;
import app.core.util.ExceptionLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Receives search-view query and close events, swipe-refresh requests, and scroll-direction
 * callbacks from the ObservableListView, on top of the usual fragment lifecycle.
 */
public class ForumTopicFragment extends Fragment
    implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
  /**
   * Used only by onRefresh, to turn off the swipe spinner one second later.
   */
  public final Handler handler = new Handler();
  public ApplicationContext appContext;
  public ObservableListView listView;
  public ForumModule forumModule;
  public TopicAdapter adapter;
  public TextView emptyView;
  /**
   * Gates both scroll-triggered loads and the footer spinner. It goes false when a page brings
   * back fewer than pageSize topics, or in the StartedBy and RepliedBy modes, which are unpaged.
   * It is set back to true whenever a load starts from page 0.
   */
  public boolean canLoadMore = true;
  public View headerView;
  public View footerView;
  /**
   * Either 0 or 1. The ListView counts the header spacer as position 0, so this is subtracted from
   * list positions to get adapter indexes and added back to go the other way.
   */
  public int headerCount;
  /**
   * Is null only before the first load ever starts. A non-null task whose status is FINISHED means
   * the fragment is idle. onActivityCreated uses this to tell a first creation apart from a
   * recreated view.
   */
  public LoadTopicsTask loadTask;
  /**
   * Set in onPreExecute and cleared in onPostExecute, so the scroll listener never starts a second
   * page while one is in flight.
   */
  public boolean loading = false;
  /**
   * The index of the last page appended, with -1 meaning nothing is loaded yet. doInBackground
   * asks for pageIndex + 1, and onPostExecute increments it only on success. For example, after
   * the first page it is 0 and the next request is for page 1.
   */
  public int pageIndex = -1;
  /**
   * A page that brings back fewer than this many topics is treated as the last one.
   */
  public int pageSize = 20;
  public long moduleId;
  public String forumId;
  public String userName, userId;
  public AppTypes.ForumDisplayMode displayMode;
  public MainActivity mainActivity;
  public FloatingActionButton floatingButton;
  /**
   * True only in Browse mode. It is set in onCreateOptionsMenu and read when the view is built and
   * when the scroll direction changes.
   */
  public boolean fabVisible = false;
  public MenuItem searchMenuItem = null;
  public SearchView searchView;
  /**
   * Only used by the Search display mode, as the text sent to searchTopics.
   */
  public String searchQuery;
  public MultiSwipeRefreshLayout swipeRefreshLayout;

  // The container Activity must implement this interface so the frag can deliver messages
  public interface OnTopicSelectedListener {
    /**
     * Called with the module, forum and topic ids of a tapped topic row. The full item has already
     * been stored in appContext.navigationState.selectedForumItem by then.
     */
    void onTopicSelected(Long moduleId, String forumId, String topicId);
  }

  public OnTopicSelectedListener listener;

  /**
   * Needs onCreate to have set appContext and onViewCreated to have run. Any exception, such as
   * missing arguments, is logged, and the remaining setup after the failing step is skipped.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    try {

      Bundle args =  getArguments();

      moduleId = args.getLong("ARG_MODULE_ID");
      userName = args.getString("ARG_USER_NAME");
      userId = args.getString("ARG_USER_ID");
      searchQuery = args.getString("ARG_SEARCH_QUERY");

      // The module is made active before its ForumModule is fetched, so the lookups below work
      // against this module.
      appContext.moduleManager.setActiveModule(moduleId);
      forumModule = appContext.forumManager.getForumModule(moduleId);
      displayMode = (AppTypes.ForumDisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
      if (args.containsKey("ARG_FORUM_ID")) {
        forumId = args.getString("ARG_FORUM_ID");
      }

      View view = getView();
      emptyView = (TextView) view.findViewById(R.id.empty);
      listView = (ObservableListView) view.findViewById(R.id.list);

      // Adds a clickable empty header view that reserves space at the top of the list. Its height
      // is the action bar height plus 54dp in MainActivity or plus 4dp in ForumSearchActivity. In
      // other hosts there is no header and headerCount stays 0.
      headerCount = 0;
      if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
        headerCount = 1;
        int extraHeight = (getActivity() instanceof MainActivity) ? 50 : 0;
        headerView = new View(getActivity());
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            getActionBarHeight() + DisplayUtils.dpToPx(appContext, extraHeight + 4)));
        headerView.setMinimumHeight(getActionBarHeight());
        headerView.setClickable(true);
        listView.addHeaderView(headerView);
      }

      listView.setScrollViewCallbacks(this);

      // Set up FAB new topic button
      floatingButton = (FloatingActionButton) view.findViewById(R.id.float_action_button);
      try {
        // Color.parseColor throws on a malformed theme colour. Catching it here keeps the rest of
        // the setup going with the button's default colours. The pressed colour is the same colour
        // darkened by 0.2.
        floatingButton.setColorNormal(Color.parseColor(appContext.themeManager.getThemeSetting().FloatActionButtonBgColor));
        floatingButton.setColorPressed(ColorShade.darken(Color.parseColor(appContext.themeManager.getThemeSetting().FloatActionButtonBgColor), 0.2));
      } catch (Exception ex) {
        ExceptionLogger.logException(ex);
      }
      // On a first creation fabVisible is normally still false, because onCreateOptionsMenu sets
      // it. When the view is rebuilt, the earlier value is kept.
      if (fabVisible) {
        floatingButton.setVisibility(View.VISIBLE);
        floatingButton.show(false);
      } else {
        floatingButton.setVisibility(View.GONE);
        floatingButton.hide(false);
      }
      // Does the same as the new-thread menu item. A signed-out user gets the sign-in screen.
      // Otherwise the new-topic screen opens with request code 4, and onActivityResult watches for
      // that code.
      floatingButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if (!forumModule.isSignedIn()) {
            Intent intent = new Intent(appContext, ForumSignInActivity.class);
            intent.putExtra("ARG_MODULE_ID", moduleId);
            startActivity(intent);
          } else {
            Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
            intent.putExtra("ARG_MODULE_ID", moduleId);
            intent.putExtra("ARG_FORUM_ID", forumId);
            startActivityForResult(intent, 4);
          }
        }
      });

      // Both views stay hidden until a load result, or a reattached adapter, decides which one to
      // show.
      listView.setVisibility(View.GONE);
      emptyView.setVisibility(View.GONE);

      registerForContextMenu(listView);

      if (appContext.themeManager.isDarkTheme()) {
        emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
      } else {
        emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
      }

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          if (((ForumListItem) parent.getItemAtPosition(position)).type == ForumListItem.ItemType.Forum) {
            // Converts the list position to an adapter index. For example, with the header
            // present, tapping list position 3 opens adapter item 2.
            openForumAt(position - headerCount);
          } else {
            openTopicAt(position - headerCount);
          }
        }
      });

      listView.setOnScrollListener(new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
          // Fires when the last visible row is the last row of the list, header and footer
          // included. For example, with 22 rows, a first visible row of 15 and 7 visible rows, 15
          // + 7 = 22 and the next page starts. A null loadTask never starts here, because the
          // first load is started further down.
          if (canLoadMore && visibleItemCount > 0 && totalItemCount > 0) {
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
              if (!loading && loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
              }
            }
          }
        }
      });

      // The footer spinner is only added while more pages may follow. onPostExecute removes it
      // after the last page, and onPreExecute adds it back on a reload from page 0.
      if (canLoadMore) {
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
        listView.addFooterView(footerView, null, false);
      }

      // An existing task means the view is being recreated. A finished task's adapter is
      // reattached and the list or empty view is chosen by its count. A task that is still running
      // is left alone, because its onPostExecute will set the visibility.
      if (loadTask != null) {
        if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
          if (adapter != null) {
            if (adapter.getCount() > 0) {
              listView.setAdapter(adapter);
              listView.setVisibility(View.VISIBLE);
              emptyView.setVisibility(View.GONE);
            } else {
              listView.setAdapter(adapter);
              listView.setVisibility(View.GONE);
              emptyView.setVisibility(View.VISIBLE);
            }
          } else {
            listView.setAdapter(adapter);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
          }
        }
      } else {
        // First creation of the fragment, so the first page is loaded.
        loadTask = new LoadTopicsTask();
        loadTask.execute();
      }
    } catch (Exception e) {
      ExceptionLogger.logException(e);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request code 4 is the new-topic screen. A result of RESULT_FIRST_USER reloads from page 0 so
    // the new topic appears; a load still running is cancelled so that its page is not appended as
    // well.
    if (requestCode == 4) {
      if (resultCode == Activity.RESULT_FIRST_USER) {
        if (loadTask != null) loadTask.cancel(false);
        if (adapter != null) {
          adapter.clear();
          adapter.notifyDataSetChanged();
          listView.setVisibility(View.GONE);
          emptyView.setVisibility(View.GONE);
        }
        pageIndex = -1;
        loadTask = new LoadTopicsTask();
        loadTask.execute();
      }
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The host activity has to implement OnTopicSelectedListener. Otherwise attaching fails with
      // a ClassCastException that names the activity.
      listener = (OnTopicSelectedListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnTopicSelectedListener");
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Context item selections are offered to each fragment in turn. Returning false from a
    // fragment that is not visible lets the item reach the one that is.
    if (!getUserVisibleHint()) return false;
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    try {
      if (item.getItemId() == R.id.menu_toggle_subscribe) {
        // The context menu info holds a list position, so headerCount is removed to get the
        // adapter index. toggleSubscribe adds it back to find the on-screen row.
        toggleSubscribe(info.position - headerCount);
        return true;
      } else if (item.getItemId() == R.id.menu_share) {
        shareTopic(info.position - headerCount);
        return true;
      } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
        return true;
      } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
        return true;
      } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
        return true;
      }
    } catch (Exception e) {
      ExceptionLogger.logException(e);
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
    // fragment.
    setHasOptionsMenu(true);

    if (getActivity() instanceof MainActivity) {
      mainActivity = (MainActivity) getActivity();
    }

    // Assumes the app's Application class is ApplicationContext. Every manager used in this
    // fragment is reached through it.
    appContext = (ApplicationContext) getActivity().getApplicationContext();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    try {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      // Looks up the pressed row's item through the adapter index, so that its title can become
      // the menu header.
      ForumListItem item = adapter.getItem(info.position - headerCount);

      if (item.title != null) {
        menu.setHeaderTitle(item.title);
      }
      MenuInflater inflater = getActivity().getMenuInflater();
      inflater.inflate(R.menu.forum_topic_context_menu, menu);

      // Subscribing needs a signed-in user
      MenuItem toggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
      if (!forumModule.isSignedIn()) toggleSubscribe.setVisible(false);

    } catch (Exception e) {
      ExceptionLogger.logException(e);
    }

  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.forum_topic_option_menu, menu);

    try {
      searchMenuItem = menu.findItem(R.id.menu_search);

      if (appContext.searchSettings.getSearchBarMode() == 1) {
        searchMenuItem.setVisible(true);
      }

      // The search view is wired up only when the user is signed in or the module allows guest
      // search, and the host is MainActivity. In every other case the search item ends up hidden.
      if (forumModule.isSignedIn() || forumModule.allowsGuestSearch()) {
        searchMenuItem.setVisible(true);
        if (getActivity() instanceof MainActivity) {
          searchView = (SearchView) searchMenuItem.getActionView();
          setupSearchView();
          searchMenuItem.setVisible(true);
        } else {
          searchMenuItem.setVisible(false);
        }
      } else {
        searchMenuItem.setVisible(false);
      }

      MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
      MenuItem newThreadItem = menu.findItem(R.id.menu_new_thread);
      // New threads can only be started while browsing a specific forum, so both the menu item and
      // the floating button are limited to Browse mode.
      newThreadItem.setVisible(displayMode == AppTypes.ForumDisplayMode.Browse);

      // Show FAB for new thread/post
      fabVisible = displayMode == AppTypes.ForumDisplayMode.Browse;
      if (fabVisible) {
        floatingButton.show(false);
      } else {
        floatingButton.hide(false);
      }

      // getContrastColor gives white for an action bar background that needs light icons. The
      // refresh, new-thread and search icons are then tinted white, and otherwise grey600, so they
      // stay readable.
      if (ColorUtils.getContrastColor(appContext.themeManager.getThemeSetting().ActionBarBgColor)==Color.WHITE) {
        refreshItem.setIcon(R.drawable.refresh);
        MenuIconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);
        newThreadItem.setIcon(R.drawable.pencil_outline);
        MenuIconTinter.tint(appContext, newThreadItem, com.just.agentweb.R.color.white);
        searchMenuItem.setIcon(R.drawable.magnify);
        MenuIconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
      } else {
        refreshItem.setIcon(R.drawable.refresh);
        MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
        newThreadItem.setIcon(R.drawable.pencil_outline);
        MenuIconTinter.tint(appContext, newThreadItem, R.color.grey600);
        searchMenuItem.setIcon(R.drawable.magnify);
        MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
      }

      MenuItem toggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
      // Subscribing is offered per topic from the context menu, so the toggle item in the options
      // menu is always hidden.
      toggleSubscribe.setVisible(false);

    } catch (Exception e) {
      ExceptionLogger.logException(e);
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflated with no parent, so the root element's layout parameters from the XML are not
    // applied.
    return inflater.inflate(R.layout.forum_topic_card, null);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    int itemId = item.getItemId();
    if (itemId == R.id.menu_new_thread) {
      if (!forumModule.isSignedIn()) {
        Intent intent = new Intent(appContext, ForumSignInActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        startActivity(intent);
      } else {
        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_FORUM_ID", forumId);
        startActivityForResult(intent, 4);
      }
    } else if (itemId == R.id.menu_refresh) {
      // A refresh is ignored while a load is still running. In Subscribed mode the cached
      // subscribed topics are cleared first, so page 0 is fetched fresh. The list is then emptied
      // and reloaded from page 0.
      if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
        if (displayMode == AppTypes.ForumDisplayMode.Subscribed) {
          appContext.forumManager.clearSubscribedTopics(moduleId);
        }
        if (adapter != null) {
          adapter.clear();
          adapter.notifyDataSetChanged();
          listView.setVisibility(View.GONE);
          emptyView.setVisibility(View.GONE);
        }
        pageIndex = -1;
        loadTask = new LoadTopicsTask();
        loadTask.execute();
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // The refresh item is enabled every time the menu is prepared, whatever its state in the menu
    // XML.
    MenuItem item = menu.findItem(R.id.menu_refresh);
    item.setEnabled(true);
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onQueryTextSubmit(String s) {
    // A submitted query always opens ForumSearchActivity with the module id and the query. The
    // expanded search view is then collapsed, so it is closed when the user comes back. Returning
    // true marks the query as handled here.
    Intent intent = new Intent(appContext, ForumSearchActivity.class);
    intent.putExtra("ARG_MODULE_ID", moduleId);
    intent.putExtra("ARG_SEARCH_QUERY", s);
    startActivity(intent);

    if (searchMenuItem != null
        && searchMenuItem.isActionViewExpanded()) {
      searchMenuItem.collapseActionView();
    }

    return true;
  }

  @Override
  public void onRefresh() {
    // The swipe spinner is turned off after 1000 ms whether or not the load has finished. The
    // footer spinner and the progress bar show the load's own progress.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        swipeRefreshLayout.setRefreshing(false);
      }
    }, 1000);
    // Works like the refresh menu item: it does nothing while a load runs, and otherwise clears
    // the list and starts again from page 0.
    if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
      if (displayMode == AppTypes.ForumDisplayMode.Subscribed) {
        appContext.forumManager.clearSubscribedTopics(moduleId);
      }
      if (adapter != null) {
        adapter.clear();
        adapter.notifyDataSetChanged();
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
      }
      pageIndex = -1;
      loadTask = new LoadTopicsTask();
      loadTask.execute();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    appContext.screenTracker.setScreen(AppTypes.ScreenType.FeedArticleView);

    // The activity may show a separate search text view in its app bar. Tapping it expands this
    // fragment's search menu item, and the view is shown only when the search bar mode is 2.
    TextView appBarSearch = (TextView) getActivity().findViewById(R.id.app_bar_search);
    if (appBarSearch != null) {
      appBarSearch.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          searchMenuItem.expandActionView();
        }
      });
      if (appContext.searchSettings.getSearchBarMode() == 2) {
        appBarSearch.setVisibility(View.VISIBLE);
      } else {
        appBarSearch.setVisibility(View.GONE);
      }
    }
    // Makes sure this fragment's options menu items appear again whenever it resumes.
    setMenuVisibility(true);
  }

  @Override
  public boolean onQueryTextChange(String s) {
    // Returning false leaves text changes to the SearchView's default handling. A search only
    // happens on submit.
    return false;
  }

  @Override
  public boolean onClose() {
    // Returning false lets the SearchView clear and collapse itself as it normally would.
    return false;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // SwipeRefreshLayout
    swipeRefreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
    swipeRefreshLayout.setOnRefreshListener(this);
    swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
        android.R.color.holo_blue_light,
        android.R.color.holo_orange_light,
        android.R.color.holo_green_light);
    int extraHeight = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
    int extraEndHeight = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
    // The spinner's start and end offsets sit below the action bar plus 50dp, which matches the
    // extra header height used in MainActivity. For example, with a 112px action bar and 100px for
    // 50dp, the base is 212px, plus the start and end margin dimensions.
    int topMargin = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);
    swipeRefreshLayout.setProgressViewOffset(false, topMargin + extraHeight, topMargin + extraEndHeight);

    // the scrollable views within the SwipeRefreshLayout must be declared
    swipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);

    // Set Swipe background dark/light
    if (appContext.themeManager.isDarkTheme()) {
      swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
    } else {
      swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
    }
  }

  /**
   * Reads the actionBarSize attribute from the activity's theme and returns it in pixels, or -1 if
   * the theme does not define it. The TypedArray is recycled straight away, as the platform
   * requires.
   */
  public int getActionBarHeight() {
    int[] abSzAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};
    final TypedArray typedArray = getActivity().obtainStyledAttributes(new TypedValue().data, abSzAttr);
    int actionBarHeight = typedArray.getDimensionPixelSize(0, -1);
    typedArray.recycle();
    return actionBarHeight;
  }

  @Override
  public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    // Scrolling in the UP direction hides the floating button and scrolling DOWN shows it again,
    // but only in modes where the button is used at all. Checking isHidden first avoids restarting
    // the animation on every motion event.
    if (scrollState == ScrollState.UP) {
      if (fabVisible) {
        if (!floatingButton.isHidden()) {
          floatingButton.hide(true);
        }
      }
    } else if (scrollState == ScrollState.DOWN) {
      if (fabVisible) {
        if (floatingButton.isHidden()) {
          floatingButton.show(true);
        }
      }
    }

    // In MainActivity the toolbar follows the same direction as the button. The toolbar observer
    // is told only when the visibility really changes.
    if (mainActivity != null) {
      if (scrollState == ScrollState.UP) {
        if (mainActivity.isToolbarVisible()) {
          mainActivity.hideToolbar(null);
          appContext.toolbarObserver.onToolbarHidden();
        }
      } else if (scrollState == ScrollState.DOWN) {
        if (!mainActivity.isToolbarVisible()) {
          mainActivity.showToolbar(null);
          appContext.toolbarObserver.onToolbarShown();
        }
      }
    }
  }

  @Override
  public void onDownMotionEvent() {
  }

  @Override
  public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
  }

  /**
   * Forum rows and missing items are ignored. The item is stored in navigation state before the
   * listener is called, so the host can read the whole row and not only the ids.
   */
  public final void openTopicAt(int position) {
    try {
      ForumListItem item = adapter.getItem(position);
      if (item == null) return;
      if (item.type != ForumListItem.ItemType.Topic) return;

      appContext.navigationState.selectedForumItem = item;

      listener.onTopicSelected(moduleId, item.forumId, item.topicId);

    } catch (Exception e) {
      ExceptionLogger.logException(e);
    }
  }

  /**
   * Always passes "-1" as the parent id, so openSubForum decides from the forum tree which screen
   * to open.
   */
  public final void openForumAt(int position) {
    try {
      ForumListItem item = adapter.getItem(position);

      openSubForum(moduleId, item.forumId, "-1");

    } catch (Exception e) {
      ExceptionLogger.logException(e);
    }
  }

  /**
   * A forum that is marked sub-only, or that has child forums, opens a ForumBrowseFragment listing
   * those children. Otherwise a new ForumTopicFragment in Browse mode lists its topics. Both
   * transactions go to the parent fragment's child fragment manager and onto the back stack, so
   * Back returns here. An unknown forum id does nothing.
   */
  public void openSubForum(Long moduleId, String forumId, String parentId) {
    try {
      ForumModule forumModule = appContext.forumManager.getForumModule(moduleId);
      Forum forum = appContext.forumManager.getForum(moduleId, forumId);

      if (forum == null) return;

      // A forum that is the parent of another forum has sub forums to browse
      boolean parentExists = false;
      // Scans every forum of the module for one whose parent is this forum, and stops at the first
      // match.
      if (!forum.isSubOnly) {
        for (Forum parentForum : forumModule.forums) {
          if (parentForum.parentId.equals(forumId)) {
            parentExists = true;
            break;
          }
        }
      }

      // Because && binds tighter than ||, this means: the forum is not sub-only and has no
      // children, or parentId and forumId are the same reference.
      if (!forum.isSubOnly && !parentExists || parentId == forumId) {
        // Open Sub Stories
        Fragment frag = new ForumTopicFragment();
        Bundle args = new Bundle();
        args.putString("ARG_FORUM_ID", forumId);
        args.putLong("ARG_MODULE_ID", moduleId);
        args.putSerializable("ARG_DISPLAY_MODE", AppTypes.ForumDisplayMode.Browse);
        frag.setArguments(args);

        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.forum_topic_root_frame, frag, "ForumTopicFragment");
        transaction.addToBackStack("ForumTopicFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commitAllowingStateLoss lets the navigation happen even after the host has saved its
        // state. The cost is that this transaction can be missing if that saved state is later
        // restored.
        transaction.commitAllowingStateLoss();
      } else {
        // Open Browse Forum
        Fragment frag = new ForumBrowseFragment();
        Bundle args = new Bundle();
        // ForumBrowseFragment reads its own keys, "ForumId" and "ModuleId", not the ARG_ keys used
        // by this fragment.
        args.putString("ForumId", forumId);
        args.putLong("ModuleId", moduleId);
        frag.setArguments(args);
        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.forum_browse_root_frame, frag, "ForumBrowseFragment");
        transaction.addToBackStack("ForumBrowseFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commitAllowingStateLoss();
      }
    } catch (Exception e) {
      ExceptionLogger.logException(e);
    }
  }

  /**
   * The search view is configured from the host activity's searchable metadata when the search
   * service is available. Submit and close events come back to this fragment.
   */
  public final void setupSearchView() {
    try {
      searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
      searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
      searchView.setIconifiedByDefault(true);
      searchView.setQueryHint(getString(R.string.search));
      SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
      if (searchManager != null) {
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
        searchView.setSearchableInfo(searchableInfo);
      }
      searchView.setOnQueryTextListener(this);
      searchView.setOnCloseListener(this);
    } catch (Exception e) {
      ExceptionLogger.logException(e);
    }
  }

  /**
   * Shares a topic row as plain text through the system chooser. The subject is the title, and the
   * body is the title, a blank line and the share URL from ForumApi. Forum rows and missing items
   * are ignored, and both exceptions and Errors are logged.
   */
  public final void shareTopic(int position) {
    try {
      ForumListItem item = adapter.getItem(position);
      if (item == null) return;
      if (item.type != ForumListItem.ItemType.Topic) return;

      String topicContent = ForumApi.getTopicShareUrl(forumModule, item.topicId, item.title, item.forumId, item.isAnnouncement);
      Intent sharingIntent = new Intent();
      sharingIntent.setAction(Intent.ACTION_SEND);
      sharingIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
      sharingIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + topicContent);
      sharingIntent.setType("text/plain");
      startActivity(Intent.createChooser(sharingIntent,
          getString(R.string.share)));
    } catch (Exception e) {
      ExceptionLogger.logException(e);
    } catch (Error e) {
      ExceptionLogger.logError(e);
    }
  }

  /**
   * Updates the row's subscribe icon at once to the state it is switching to, before any network
   * call. Being subscribed now hides it, and not being subscribed shows it. The position is an
   * adapter index, so headerCount is added back to find the list row. The background task then
   * makes the change and undoes it on failure.
   */
  public final void toggleSubscribe(int position) {
    try {
      if (adapter.getItem(position).isSubscribed) {
        getItemView(position + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
      } else {
        getItemView(position + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
      }

      new ToggleSubscribeTask(position).execute();
    } catch (Exception e) {
      ExceptionLogger.logException(e);
    } catch (Error e) {
      ExceptionLogger.logError(e);
    }
  }

  /**
   * Maps a list position to the on-screen child view. Only visible rows have children, so an
   * off-screen position gives null. For example, with the first visible position 5, position 7 is
   * child 2.
   */
  public final View getItemView(int position) {
    try {
      if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
        return null;
      }
      int itemIndex = position - listView.getFirstVisiblePosition();
      return listView.getChildAt(itemIndex);
    } catch (Exception ex) {
      ExceptionLogger.logException(ex);
      return null;
    }
  }

  /**
   * The fade animation only changes how the bar is drawn. ProgressHideListener sets it to GONE
   * when the fade ends. Nothing happens if the fragment has no view any more.
   */
  public final void fadeOutProgress() {
    try {
      if (getView() != null) {
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
        fadeOutAnimation.setAnimationListener(new ProgressHideListener(progressBar));
        progressBar.startAnimation(fadeOutAnimation);
      }
    } catch (Exception ex) {
      ExceptionLogger.logException(ex);
    }
  }

  public final void showProgress() {
    try {
      ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
      progressBar.setVisibility(View.VISIBLE);
    } catch (Exception ex) {
      ExceptionLogger.logException(ex);
    }
  }

  /**
   * Loads one page. doInBackground fills the fields below, and onPostExecute reads them on the UI
   * thread and updates the list. A new instance is needed for every load, and each load reads and
   * advances the fragment's pageIndex.
   */
  public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
    public List<Topic> topics;
    public List<Topic> topTopics;
    public List<Topic> announcements;
    public String errorMessage;
    /**
     * Starts as true, and only the StartedBy and RepliedBy responses can set it to false.
     * errorMessage is filled only in those two modes.
     */
    public boolean success = true;
    public List<Forum> forums;

    @Override
    public void onPreExecute() {
      loading = true;
      // A load from page 0 turns paging back on and brings back the footer that a last page removed.
      if (pageIndex == -1) {
        canLoadMore = true;
        if (listView.getFooterViewsCount() == 0)
          listView.addFooterView(footerView, null, false);
      }
      // The centre progress bar is shown only when there is nothing on screen yet. Later pages
      // rely on the footer spinner.
      if (adapter == null || adapter.getCount() == 0)
        showProgress();
    }

    @Override
    public void onProgressUpdate(Void... progress) {
    }

    @Override
    public void onPostExecute(Boolean result) {
      try {
        // The load is over whatever its result, so the scroll listener may start the next one.
        loading = false;

        // If activity is not attached to fragment ignore the result
        if (!isAdded()) return;

        if (!success) {
          // Show toast when errorMessage is not empty
          if (!TextUtils.isEmpty(errorMessage))
            Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();

          // Rows already loaded stay visible after an API failure. The empty view appears only
          // when nothing was loaded.
          if (adapter != null && adapter.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
          } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
          }

          fadeOutProgress();
          return;
        }

        // A false result means doInBackground threw, and that case is handled by the else branch
        // below.
        if (result != null && result) {
          // The mode brought back neither topics nor forums, so the empty view is shown and
          // pageIndex is not advanced. The same page is asked for again next time.
          if (topics == null && forums == null) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            fadeOutProgress();
            return;
          }

          // Advanced only after a successful fetch, so a failed page is retried on the next load.
          pageIndex++;

          // On the first page, the sticky and announcement topics are put in front of the normal
          // ones, and deleted ones are skipped. Each is inserted at index 0, so the order is
          // reversed and announcements end up first. For example, top [A, B] and announcements [X,
          // Y] give Y, X, B, A, and then the page topics.
          if (pageIndex == 0) {
            // Load Top & Ann topics
            if (topTopics != null && topTopics.size() > 0) {
              for (Topic it : topTopics) {
                if (it.isDeleted) {
                  continue;
                }
                it.isSticky = true;
                topics.add(0, it);
              }
            }

            if (announcements != null && announcements.size() > 0) {
              for (Topic it : announcements) {
                if (it.isDeleted) {
                  continue;
                }
                it.isAnnouncement = true;
                topics.add(0, it);
              }
            }
          }

          List<ForumListItem> items = new ArrayList<ForumListItem>();

          // Put the forums inside the list
          if (forums != null && forums.size() > 0) {
            for (Forum forum : forums) {
              ForumListItem item = new ForumListItem();
              item.type = ForumListItem.ItemType.Forum;
              item.forumId = forum.id;
              item.forumName = forum.name;
              item.hasNewPosts = forum.hasNewPosts;
              items.add(item);
            }
          }

          // Each Topic is copied into a ForumListItem, the shape that the adapter, the context
          // menu and the subscribe task work on.
          for (Topic it : topics) {
            ForumListItem item = new ForumListItem();
            item.type = ForumListItem.ItemType.Topic;
            item.forumId = it.forumId;
            item.topicId = it.topicId;
            item.title = it.title;
            item.isSticky = it.isSticky;
            item.isAnnouncement = it.isAnnouncement;
            item.isClosed = it.isClosed;
            item.isDeleted = it.isDeleted;
            item.replyCount = it.replyCount;
            item.hasNewPosts = it.hasNewPosts;
            item.viewCount = it.viewCount;
            item.authorName = it.authorName;
            item.lastPosterName = it.lastPosterName;
            item.userName = it.userName;
            item.likeCount = it.likeCount;
            item.postTime = it.postTime;
            item.lastReplyTime = it.lastReplyTime;
            item.shortContent = it.shortContent;
            item.iconUrl = it.iconUrl;
            item.isSubscribed = it.isSubscribed;
            item.canSubscribe = it.canSubscribe;

            item.canClose = it.canClose;
            item.canDelete = it.canDelete;
            item.canStick = it.canStick;

            item.canMove = it.canMove;
            item.canApprove = it.canApprove;
            item.canRename = it.canRename;

            items.add(item);
          }

          // The adapter is created on the first successful page with the card layout for the
          // current theme, and later pages are appended. Checking for a missing list adapter
          // covers a view rebuilt before a page arrived.
          if (adapter == null) {
            if (appContext.themeManager.isDarkTheme()) {
              adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
            } else {
              adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
            }
            listView.setAdapter(adapter);
          } else {
            adapter.addAll(items);
            if (listView.getAdapter() == null) {
              listView.setAdapter(adapter);
            }
          }

          // A short page ends paging. For example, 20 topics keep paging on, and 13 stop it. The
          // topic count decides this, not the forum rows.
          if (topics.size() < pageSize) {
            canLoadMore = false;
          }

          if (!canLoadMore) {
            listView.removeFooterView(footerView);
          }

          // Show Empty or List
          if (adapter == null || adapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
          } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
          }

          // After the first page the list scrolls to the first row below the header spacer.
          if (pageIndex == 0)
            listView.setSelectionAfterHeaderView();

          fadeOutProgress();
        } else {
          // The fetch threw, so a generic error toast is shown. Rows already loaded are left on
          // screen.
          Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
          if (adapter == null || adapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
          }
          fadeOutProgress();
        }
      } catch (Exception ex) {
        ExceptionLogger.logException(ex);
      }
    }

    @Override
    public Boolean doInBackground(Void... params) {
      try {
        // The page number is computed here, not passed in, so it has to agree with pageIndex as
        // onPostExecute leaves it.
        int nextPageIndex = pageIndex + 1;

        // The forum config is loaded lazily. Without a session, the stored credentials for this
        // module are used to log in if needed, and then a session is loaded before any topic
        // request.
        if (forumModule.config == null) {
          appContext.forumManager.loadConfig(moduleId);
        }

        if (forumModule.session == null) {
          if (!appContext.forumManager.isLoggedIn()) {
            String userName = appContext.credentialStore.getUserName(forumModule);
            String password = appContext.credentialStore.getPassword(forumModule);
            appContext.forumManager.login(userName, password);
          }
          appContext.forumManager.loadSession(moduleId);
        }

        // Each display mode fetches from its own source. Browse also fetches the "TOP" and "ANN"
        // lists on page 0. Subscribed syncs and fetches the subscribed forums on page 0. StartedBy
        // and RepliedBy are fetched whole, with no paging. A mode that matches none of these
        // leaves topics null, which ends in the empty view.
        if (displayMode == AppTypes.ForumDisplayMode.Browse) {
          // Add Top & Announcements if first page
          if (nextPageIndex == 0) {
            topTopics = appContext.forumManager.getTopics(moduleId, forumId, nextPageIndex, pageSize, "TOP");
            announcements = appContext.forumManager.getTopics(moduleId, forumId, nextPageIndex, pageSize, "ANN");
          }
          topics = appContext.forumManager.getTopics(moduleId, forumId, nextPageIndex, pageSize, "");
        } else if (displayMode == AppTypes.ForumDisplayMode.Subscribed) {
          topics = appContext.forumManager.getSubscribedTopics(moduleId, nextPageIndex, pageSize);
          if (nextPageIndex == 0) {
            appContext.forumManager.syncSubscribedForums(moduleId);
            forums = appContext.forumManager.getSubscribedForums(moduleId);
          }
        } else if (displayMode == AppTypes.ForumDisplayMode.Participated) {
          topics = appContext.forumManager.getParticipatedTopics(moduleId, nextPageIndex, pageSize, userName, userId);
        } else if (displayMode == AppTypes.ForumDisplayMode.Unread) {
          topics = appContext.forumManager.getUnreadTopics(moduleId, nextPageIndex, pageSize);
        } else if (displayMode == AppTypes.ForumDisplayMode.Timeline) {
          topics = appContext.forumManager.getLatestTopics(moduleId, nextPageIndex, pageSize);
        } else if (displayMode == AppTypes.ForumDisplayMode.StartedBy) {
          ForumApi.ApiResponse response = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
          // A null response leaves topics null and success true, so the empty view is shown
          // without a toast.
          if (response != null) {
            topics = (List<Topic>) response.data;
            success = response.success;
            errorMessage = response.message;
          }
          // No need to check for load more
          canLoadMore = false;
        } else if (displayMode == AppTypes.ForumDisplayMode.RepliedBy) {
          ForumApi.ApiResponse response = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
          if (response != null) {
            topics = (List<Topic>) response.data;
            success = response.success;
            errorMessage = response.message;
          }
          // No need to check for load more
          canLoadMore = false;
        } else if (displayMode == AppTypes.ForumDisplayMode.Search) {
          topics = appContext.forumManager.searchTopics(moduleId, nextPageIndex, pageSize, searchQuery);
        }
        // true only means no exception was thrown. The lists may still be null, and onPostExecute
        // checks that.
        return true;
      } catch (Exception ex) {
        ExceptionLogger.logException(ex);
        return false;
      }
    }
  }

  /**
   * Subscribes or unsubscribes one topic row on the server. position is an adapter index. The flag
   * on the row is flipped first and flipped back if the request fails.
   */
  public class ToggleSubscribeTask extends BackgroundTask<Void, Void, ForumApi.ActionResult> {
    public int position;
    public ForumListItem topic;

    public ToggleSubscribeTask(int position) {
      this.position = position;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      showProgress();
      try {
        // The task is cancelled when the item is missing or is a forum row, because only topics
        // can be subscribed.
        topic = adapter.getItem(position);
        if (topic == null) {
          cancel(false);
          return;
        }
        if (topic.type != ForumListItem.ItemType.Topic) {
          cancel(false);
          return;
        }
      } catch (Exception e) {
        ExceptionLogger.logException(e);
      }
    }

    @Override
    public ForumApi.ActionResult doInBackground(Void... params) {
      try {
        // The flag is flipped before the request, so the list already shows the new state. The
        // returned ActionResult says whether the server agreed, and it is null if the call threw.
        if (topic.isSubscribed) {
          topic.isSubscribed = false;
          return appContext.forumManager.unsubscribeTopic(moduleId, topic.topicId);
        } else {
          topic.isSubscribed = true;
          return appContext.forumManager.subscribeTopic(moduleId, topic.topicId);
        }
      } catch (Exception e) {
        ExceptionLogger.logException(e);
        return null;
      }
    }

    @Override
    public void onPostExecute(ForumApi.ActionResult output) {
      // The progress bar from onPreExecute is faded out whatever the outcome.
      fadeOutProgress();

      // A missing result and a failed result both produce a toast; the server's message is used
      // when present. The flag flipped before the request is flipped back and the row redrawn.
      if (output == null || !output.success) {
        topic.isSubscribed = !topic.isSubscribed;
        adapter.notifyDataSetChanged();
        if (output != null && !TextUtils.isEmpty(output.message))
          Toast.makeText(getActivity(), output.message, Toast.LENGTH_LONG).show();
        else
          Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
      }
    }

  }

  /**
   * Shows both kinds of row in one list. Forum rows use the browse card layout for the theme, and
   * topic rows use the card layout passed in as itemLayout. The layoutResourceId given to the
   * superclass is never used for inflation, because getView is overridden.
   */
  public class TopicAdapter extends ArrayAdapter<ForumListItem> {
    public ApplicationContext context;
    public int itemLayout;
    public LayoutInflater inflater;

    public TopicAdapter(Context context, int layoutResourceId, List<ForumListItem> items,
                        int itemLayout) {
      super(context, layoutResourceId, items);

      // The application context is kept so that the theme manager can be reached while views are
      // being bound.
      this.context = (ApplicationContext) context.getApplicationContext();
      this.itemLayout = itemLayout;
      inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
      // Reads items through the fragment's adapter field, which holds this instance from the
      // moment it is created in onPostExecute.
      ForumListItem item = adapter.getItem(position);
      return item.type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
      // ListView needs every getItemViewType value to be in 0..1. ItemType ordinals must therefore
      // stay below 2.
      return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
        try {
          ViewHolder v;
          // Views are recycled separately per view type, so a convertView passed in always has a
          // ViewHolder of the matching kind in its tag.
          if (convertView == null) {
            if (context.themeManager.isDarkTheme()) {
              convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
            } else {
              convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
            }
            v = new ViewHolder();

            v.browseIcon = (ImageView) convertView.findViewById(androidx.media.R.id.icon);
            v.browseTitle = (TextView) convertView.findViewById(androidx.media.R.id.title);

            convertView.setTag(v);
          } else {
            v = (ViewHolder) convertView.getTag();
          }

          ForumListItem item = adapter.getItem(position);

          // Set Forum Title
          v.browseTitle.setText(item.forumName);

          if (context.themeManager.isDarkTheme()) {
            // A forum row is dimmed to the footer colour when the module tracks unread posts, the
            // user is signed in, and the forum has no new posts. In every other case it uses the
            // title colour. The icon is tinted to match.
            if (forumModule.hasUnreadTracking() && forumModule.isSignedIn() && !item.hasNewPosts) {
              v.browseTitle.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
              v.browseIcon.setColorFilter(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
              v.browseTitle.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
              v.browseIcon.setColorFilter(context.getResources().getColor(R.color.theme_dark_title));
            }
          } else {
            if (forumModule.hasUnreadTracking() && forumModule.isSignedIn() && !item.hasNewPosts) {
              v.browseTitle.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
              v.browseIcon.setColorFilter(context.getResources().getColor(R.color.theme_light_footer));
            } else {
              v.browseTitle.setTextColor(context.getResources().getColor(R.color.theme_light_title));
              v.browseIcon.setColorFilter(context.getResources().getColor(R.color.theme_light_title));
            }
          }
        } catch (Exception ex) {
          ExceptionLogger.logException(ex);
        }
      } else {
        try {
          ViewHolder v;
          if (convertView == null) {
            convertView = inflater.inflate(itemLayout, null);
            v = new ViewHolder();

            v.topicTitle = (TextView) convertView.findViewById(R.id.topictitle);
            v.replyCount = (TextView) convertView.findViewById(R.id.reply_num);
            v.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);
            v.replyDivider = (ImageView) convertView.findViewById(R.id.breaker);

            v.likeCount = (TextView) convertView.findViewById(R.id.like_num);
            v.likeIcon = (ImageView) convertView.findViewById(R.id.like_icon);
            v.likeDivider = (ImageView) convertView.findViewById(R.id.breaker3);

            v.viewCount = (TextView) convertView.findViewById(R.id.view_num);
            v.viewIcon = (ImageView) convertView.findViewById(R.id.view_icon);
            v.viewDivider = (ImageView) convertView.findViewById(R.id.breaker2);

            v.subscribeIcon = (ImageView) convertView.findViewById(R.id.subscribe_icon);
            v.topicAuthor = (TextView) convertView.findViewById(R.id.topicauthor);
            v.shortContent = (TextView) convertView.findViewById(R.id.shortcontent);
            v.topicTime = (TextView) convertView.findViewById(R.id.topictime);
            v.userAvatar = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
            v.stickyIcon = (ImageView) convertView.findViewById(R.id.topic_sticky);

            v.announcementIcon = (ImageView) convertView.findViewById(R.id.topic_ann);
            v.closeIcon = (ImageView) convertView.findViewById(R.id.close);

            v.forumTitleLayout = (RelativeLayout) convertView.findViewById(R.id.forumtitle_lay);
            v.forumTitle = (TextView) convertView.findViewById(R.id.forumtitle);
            convertView.setTag(v);
          } else {
            v = (ViewHolder) convertView.getTag();
          }

          ForumListItem item = adapter.getItem(position);

          if (context.themeManager.isDarkTheme()) {
            // Topic titles are dimmed the same way, so with unread tracking on, a read topic looks
            // fainter than one with new posts.
            if (forumModule.hasUnreadTracking() && forumModule.isSignedIn() && !item.hasNewPosts) {
              v.topicTitle.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
              v.topicTitle.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            }
          } else {
            if (forumModule.hasUnreadTracking() && forumModule.isSignedIn() && !item.hasNewPosts) {
              v.topicTitle.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            } else {
              v.topicTitle.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
          }

          // The strike-through is cleared as well as set, because a recycled row may still carry
          // it from a deleted topic.
          if (item.isDeleted) {
            v.topicTitle.setPaintFlags(v.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
          } else {
            v.topicTitle.setPaintFlags(v.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
          }

          v.topicTitle.setText(item.title);

          if (context.themeManager.isDarkTheme()) {
            v.topicAuthor.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            v.replyCount.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            v.viewCount.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            v.likeCount.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            v.topicTime.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            v.shortContent.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
          } else {
            v.topicAuthor.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            v.replyCount.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            v.likeCount.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            v.viewCount.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            v.topicTime.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            v.shortContent.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
          }

          // Load author info
          String author;
          // The first non-null value of author, last poster and user name is shown. If all three
          // are null, the author text is cleared.
          if (item.authorName != null) {
            author = item.authorName;
          } else if (item.lastPosterName != null) {
            author = item.lastPosterName;
          } else if (item.userName != null) {
            author = item.userName;
          } else {
            author = null;
          }

          // Set author
          if (author == null) {
            v.topicAuthor.setText("");
          } else {
            v.topicAuthor.setText(author);
          }

          // Topic View
          if (item.viewCount > 0) {
            v.viewCount.setText(String.valueOf(item.viewCount));
            v.viewCount.setVisibility(View.VISIBLE);
            v.viewIcon.setVisibility(View.VISIBLE);
          } else {
            v.viewCount.setVisibility(View.GONE);
            v.viewIcon.setVisibility(View.GONE);
          }

          // Topic Reply
          if (item.replyCount > 0) {
            v.replyCount.setText(String.valueOf(item.replyCount));
            v.replyCount.setVisibility(View.VISIBLE);
            v.replyIcon.setVisibility(View.VISIBLE);
          } else {
            v.replyCount.setVisibility(View.GONE);
            v.replyIcon.setVisibility(View.GONE);
          }

          // Likes
          if (item.likeCount > 0) {
            v.likeCount.setText(String.valueOf(item.likeCount));
            v.likeCount.setVisibility(View.VISIBLE);
            v.likeIcon.setVisibility(View.VISIBLE);
            v.likeDivider.setVisibility(View.VISIBLE);
          } else {
            v.likeCount.setVisibility(View.GONE);
            v.likeIcon.setVisibility(View.GONE);
            v.likeDivider.setVisibility(View.GONE);
          }

          // Set post time
          Date postTime = item.postTime;
          // The time falls back to the last reply time. A date from today is shown as a time and
          // any other as a date, both in the device's time zone. The time view stays visible even
          // when empty.
          if (postTime == null) postTime = item.lastReplyTime;

          if (postTime != null) {
            v.topicTime.setVisibility(View.VISIBLE);
            if (DateFormatUtils.isSameDay(postTime, new Date())) {
              v.topicTime.setText(DateFormatUtils.formatTime(context, postTime, TimeZone.getDefault()));
            } else {
              v.topicTime.setText(DateFormatUtils.formatDate(context, postTime, TimeZone.getDefault()));
            }
          } else {
            v.topicTime.setVisibility(View.VISIBLE);
            v.topicTime.setText("");
          }

          // Set topic short content
          if (item.shortContent != null && item.shortContent.length() > 0) {
            v.shortContent.setText(item.shortContent);
            v.shortContent.setVisibility(View.VISIBLE);
          } else {
            v.shortContent.setVisibility(View.GONE);
          }

          // Set avatar image
          if (item.iconUrl != null && item.iconUrl.length() > 0) {
            Uri imageUri = Uri.parse(item.iconUrl);
            v.userAvatar.setImageURI(imageUri);
          } else {
            if (context.themeManager.isDarkTheme()) {
              v.userAvatar.setImageResource(R.drawable.default_avatar_dark);
            } else {
              v.userAvatar.setImageResource(R.drawable.default_avatar_light);
            }
          }

          if (item.isClosed) {
            v.closeIcon.setVisibility(View.VISIBLE);
          } else {
            v.closeIcon.setVisibility(View.GONE);
          }

          if (item.isSticky) {
            v.stickyIcon.setVisibility(View.VISIBLE);
          } else {
            v.stickyIcon.setVisibility(View.GONE);
          }

          if (item.isAnnouncement) {
            v.announcementIcon.setVisibility(View.VISIBLE);
          } else {
            v.announcementIcon.setVisibility(View.GONE);
          }

          // Both dividers are reset first and then turned on according to how many of replies,
          // views and time are visible. All three turn on both dividers, and one turns on neither.
          // For example, 5 replies, 0 views and a time make two, and then only the view divider is
          // shown.
          v.replyDivider.setVisibility(View.GONE);
          v.viewDivider.setVisibility(View.GONE);

          int howManyItemsAreNotGone = 0;
          if (v.replyCount.getVisibility() == View.VISIBLE) howManyItemsAreNotGone++;
          if (v.viewCount.getVisibility() == View.VISIBLE) howManyItemsAreNotGone++;
          if (v.topicTime.getVisibility() == View.VISIBLE) howManyItemsAreNotGone++;

          if (howManyItemsAreNotGone == 3) {
            v.replyDivider.setVisibility(View.VISIBLE);
            v.viewDivider.setVisibility(View.VISIBLE);
          } else if (howManyItemsAreNotGone == 2) {
            if (v.replyCount.getVisibility() == View.VISIBLE && v.viewCount.getVisibility() == View.VISIBLE && v.topicTime.getVisibility() == View.GONE) {
              v.replyDivider.setVisibility(View.VISIBLE);
              v.viewDivider.setVisibility(View.GONE);
            } else {
              v.replyDivider.setVisibility(View.GONE);
              v.viewDivider.setVisibility(View.VISIBLE);
            }
          }

          // Mirrors the flag that toggleSubscribe and ToggleSubscribeTask flip, so the icon stays
          // right after the notifyDataSetChanged in a failure rollback.
          if (item.isSubscribed) {
            v.subscribeIcon.setVisibility(View.VISIBLE);
          } else {
            v.subscribeIcon.setVisibility(View.GONE);
          }
        } catch (Exception ex) {
          ExceptionLogger.logException(ex);
        }
      }
      return convertView;
    }
  }

  /**
   * One holder class serves both row types. Forum rows fill only browseTitle and browseIcon, and
   * topic rows fill the other fields.
   */
  public class ViewHolder {
    public TextView topicTitle;
    public TextView topicAuthor;
    public TextView replyCount;
    public ImageView replyIcon;
    public ImageView replyDivider;

    public TextView likeCount;
    public ImageView likeIcon;
    public ImageView likeDivider;

    public TextView viewCount;
    public ImageView viewIcon;
    public ImageView viewDivider;

    public ImageView subscribeIcon;
    public SimpleDraweeView userAvatar;
    public TextView shortContent;
    public TextView topicTime;

    public ImageView stickyIcon;
    public ImageView announcementIcon;
    public ImageView closeIcon;

    public RelativeLayout forumTitleLayout;
    public TextView forumTitle;

    public TextView browseTitle;
    public ImageView browseIcon;
  }

  /**
   * Sets the progress bar to GONE at the end of the fade. Otherwise the bar would draw at full
   * opacity again once the animation stopped.
   */
  public class ProgressHideListener implements Animation.AnimationListener {

    public ProgressBar progressBar;

    public ProgressHideListener(ProgressBar mProgressBar) {
      progressBar = mProgressBar;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
  }
}
