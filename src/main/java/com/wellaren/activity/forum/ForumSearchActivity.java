/*
 * Shows one ForumTopicFragment in Search mode for the query in its intent, with that query as the
 * title. Topics open on the web through MainActivity.viewTopic.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.core.common.AppTypes;

/**
 * The topics that match ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
  public long moduleId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
    String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
    setTitle(query);

    // Added only on a first start, because after a recreation the restored fragment already holds
    // these arguments.
    if (savedInstanceState == null) {
      Fragment fragment = new ForumTopicFragment();
      Bundle args = new Bundle();
      args.putLong("ARG_MODULE_ID", moduleId);
      args.putString("ARG_SEARCH_QUERY", query);
      args.putSerializable("ARG_DISPLAY_MODE", AppTypes.ForumDisplayMode.Search);
      fragment.setArguments(args);
      getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }
  }

  @Override
  public void onTopicSelected(Long moduleId, String forumId, String topicId) {
    // viewTopic reads navigationState.selectedForumItem, not these ids, so the fragment must set
    // it first.
    MainActivity.viewTopic(this, moduleId);
  }
}
