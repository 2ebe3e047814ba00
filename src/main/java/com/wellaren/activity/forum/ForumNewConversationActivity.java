/*
 * Form for a new conversation: recipients and subject are required, and the message may be empty.
 * The values reach newConversation in field order.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.presse.marocaine.et.international.R;

import app.core.api.ForumApi;

/**
 * Sends a new private conversation (recipients, subject, message).
 */
public class ForumNewConversationActivity extends ForumFormActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setUp(R.layout.forum_new_conversation, 2, R.id.recipients, R.id.subject, R.id.message);
  }

  @Override
  public ForumApi.Result<?> submit(String[] values) {
    return appContext.forumManager.newConversation(moduleId, values[0], values[1], values[2]);
  }
}
