/*
 * Shows one level of a module's forum tree as a list and steps down it on taps. When the activity
 * is ready, it reads the module id and parent id from its arguments. A background task then
 * prepares the module (active module, config, sign-in) and keeps the forums whose parent matches.
 * That result replaces the forums field and gets a new adapter over it. A tap checks whether the
 * forum has children and, through the parent fragment's child manager, pushes either another
 * browse list or a topic list onto the back stack, so back returns here.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.presse.marocaine.et.international.R;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import app.core.common.AppTypes;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumModule;
import app.core.support.BackgroundTask;
import app.core.util.ExceptionLogger;

/**
 * The forums whose parent is "ForumId" (the root forums without it). A forum with sub-forums, or a
 * sub-only one, opens its own list; a leaf forum opens its topics.
 */
public class ForumBrowseFragment extends ListFragment {
  public ApplicationContext appContext;
  public long moduleId;
  public String forumId;
  public List<Forum> forums = new ArrayList<Forum>();

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    appContext = (ApplicationContext) getActivity().getApplicationContext();
    moduleId = getArguments().getLong("ModuleId");
    // Without a "ForumId" argument the id is "-1", so the task keeps the forums whose parent id is
    // "-1", the root level.
    forumId = getArguments().getString("ForumId", "-1");
    setEmptyText(getString(R.string.empty));
    // The empty text is set before loading so that an empty or failed result shows it.
    new LoadForumsTask().execute();
  }

  @Override
  public void onListItemClick(ListView listView, View view, int position, long id) {
    // Position indexes forums directly, which holds because the adapter is built over this same
    // list.
    Forum forum = forums.get(position);
    // A sub-only forum always opens a list; otherwise any forum in the module whose parent id
    // equals this id makes it a branch. For example, a forum holding topics and one child still
    // opens a list, not its topics.
    boolean hasSubForums = forum.isSubOnly;
    for (Forum child : appContext.forumManager.getForumModule(moduleId).forums) {
      hasSubForums |= child.parentId.equals(forum.id);
    }

    Fragment fragment;
    Bundle args = new Bundle();
    int frameId;
    if (hasSubForums) {
      fragment = new ForumBrowseFragment();
      args.putLong("ModuleId", moduleId);
      args.putString("ForumId", forum.id);
      // The two kinds of child read different argument keys and go into different frames.
      frameId = R.id.forum_browse_root_frame;
    } else {
      fragment = new ForumTopicFragment();
      args.putLong("ARG_MODULE_ID", moduleId);
      args.putString("ARG_FORUM_ID", forum.id);
      args.putSerializable("ARG_DISPLAY_MODE", AppTypes.ForumDisplayMode.Browse);
      frameId = R.id.forum_topic_root_frame;
    }
    fragment.setArguments(args);
    // Needs this fragment to be hosted inside a parent fragment, since getParentFragment gives
    // null otherwise.
    FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
    transaction.replace(frameId, fragment, fragment.getClass().getSimpleName());
    // The back-stack entry lets a pop of the parent's child stack bring this list back.
    transaction.addToBackStack(fragment.getClass().getSimpleName());
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    transaction.commit();
  }

  public class LoadForumsTask extends BackgroundTask<Void, Void, List<Forum>> {
    @Override
    public List<Forum> doInBackground(Void... params) {
      try {
        // The app's start: config, and a session signed in with the stored credentials
        ForumModule module = appContext.forumManager.getForumModule(moduleId);
        // Set before any forum call, so the calls below work on this module.
        appContext.moduleManager.setActiveModule(moduleId);
        if (module.config == null) {
          appContext.forumManager.loadConfig(moduleId);
        }
        if (module.session == null) {
          appContext.forumManager.login(appContext.credentialStore.getUserName(module),
              appContext.credentialStore.getPassword(module));
          // Runs after the login call so the loaded session follows it; any exception in these
          // steps ends the task with null.
          appContext.forumManager.loadSession(moduleId);
        }

        List<Forum> children = new ArrayList<Forum>();
        for (Forum forum : appContext.forumManager.getForums(moduleId)) {
          if (forum.parentId.equals(forumId)) children.add(forum);
        }
        return children;
      } catch (Exception ex) {
        ExceptionLogger.log(ex);
        // Null is what onPostExecute treats as failure.
        return null;
      }
    }

    @Override
    public void onPostExecute(List<Forum> result) {
      // The result can arrive after the fragment is removed, when getString and getActivity would
      // not work.
      if (!isAdded()) return;
      if (result == null) {
        Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
        // An empty list after the toast makes the list show its empty text rather than old rows.
        result = new ArrayList<Forum>();
      }
      // The field is replaced before the adapter is built because the adapter's constructor takes
      // this list.
      forums = result;
      setListAdapter(new ForumAdapter());
    }
  }

  public class ForumAdapter extends ArrayAdapter<Forum> {
    public ForumAdapter() {
      // Only the base layout; getView inflates each row itself by theme.
      super(getActivity(), R.layout.forum_browse_item_card_light, forums);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      boolean dark = appContext.themeManager.isDarkTheme();
      // A recycled row is reused as it is; only its text and colour are set again below.
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(dark ? R.layout.forum_browse_item_card_dark
            : R.layout.forum_browse_item_card_light, parent, false);
      }
      int color = getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title);
      // Title and icon share one colour, so the icon is tinted to the theme's title colour.
      TextView title = (TextView) convertView.findViewById(androidx.media.R.id.title);
      title.setText(getItem(position).name);
      title.setTextColor(color);
      ((ImageView) convertView.findViewById(androidx.media.R.id.icon)).setColorFilter(color);
      return convertView;
    }
  }
}
