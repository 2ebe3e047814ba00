/*
 * Signs in through ForumManager.login, then stores the credentials and loads the session.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.presse.marocaine.et.international.R;

import app.core.api.ForumApi;
import app.core.data.forum.ForumModule;

/**
 * Signs in to the module; the name and password that signed in are stored for later starts.
 */
public class ForumSignInActivity extends ForumFormActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setUp(R.layout.forum_sign_in, 2, R.id.user_name, R.id.password);
  }

  @Override
  public ForumApi.Result<?> submit(String[] values) throws Exception {
    // login acts on the active module, so this module must be made active first.
    appContext.moduleManager.setActiveModule(moduleId);
    ForumApi.ActionResult result = appContext.forumManager.login(values[0], values[1]);
    if (result.success) {
      ForumModule module = appContext.forumManager.getForumModule(moduleId);
      appContext.credentialStore.save(module, values[0], values[1]);
      // Runs after login has stored the token, so getSession is sent with it. If it throws, the
      // form shows the standard error even though the token and credentials are already kept.
      appContext.forumManager.loadSession(moduleId);
    }
    return result;
  }
}
