/*
 * Form for a new topic in which only the subject is required. The forum id is read from the intent
 * at send time, and a missing extra is sent as "".
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.presse.marocaine.et.international.R;

import app.core.api.ForumApi;

/**
 * Posts a new topic (subject and message) to the forum ARG_FORUM_ID.
 */
public class ForumNewTopicActivity extends ForumFormActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setUp(R.layout.forum_new_topic, 1, R.id.subject, R.id.message);
  }

  @Override
  public ForumApi.Result<?> submit(String[] values) {
    return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
  }
}
