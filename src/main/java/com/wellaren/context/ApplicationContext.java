/*
 * Builds the single forum module from the resources, along with every shared service, when the
 * process starts and before any activity runs. Screens cast getApplicationContext to this class
 * and read its fields. The state holders are plain mutable objects that pass data between screens,
 * such as the selected list item that MainActivity.viewTopic reads. Theme and search settings
 * share one preferences file, while credentials use another.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.presse.marocaine.et.international.R;

import app.core.common.AppTypes;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumManager;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ModuleManager;
import app.core.data.model.Conversation;

/**
 * The app's services, created once at start, which the screens read from their application
 * context.
 */
public class ApplicationContext extends Application {
  public ForumManager forumManager;
  public ThemeManager themeManager;
  public ModuleManager moduleManager;
  public SearchSettings searchSettings;
  public ForumState forumState;
  public NavigationState navigationState;
  public ScreenTracker screenTracker;
  public ToolbarObserver toolbarObserver;
  public CredentialStore credentialStore;

  @Override
  public void onCreate() {
    super.onCreate();
    // Fresco is initialised first, before any screen can load an image with it.
    Fresco.initialize(this);

    // The forum module comes from the settings in res/values/settings.xml
    ForumModule module = new ForumModule();
    // Must match the forum_module_id that MainActivity reads, since screens look the module up by
    // that id.
    module.id = getResources().getInteger(R.integer.forum_module_id);
    module.name = getString(R.string.forum_module_name);
    module.url = getString(R.string.forum_module_url);

    SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
    moduleManager = new ModuleManager();
    // ModuleManager is created first because ForumManager keeps a reference to it for the active
    // module.
    forumManager = new ForumManager(moduleManager, module);
    themeManager = new ThemeManager(preferences, getResources().getBoolean(R.bool.dark_theme));
    searchSettings = new SearchSettings(preferences, getResources().getInteger(R.integer.search_bar_mode));
    forumState = new ForumState();
    navigationState = new NavigationState();
    screenTracker = new ScreenTracker();
    toolbarObserver = new ToolbarObserver();
    credentialStore = new CredentialStore(getSharedPreferences("credentials", Context.MODE_PRIVATE));
  }

  public static class ThemeSetting {
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
  }

  /** Dark or light, from the "dark_theme" setting */
  public static class ThemeManager {
    public SharedPreferences preferences;
    public boolean darkByDefault;

    public ThemeManager(SharedPreferences preferences, boolean darkByDefault) {
      this.preferences = preferences;
      this.darkByDefault = darkByDefault;
    }

    public boolean isDarkTheme() {
      // Read on each call, so a changed preference shows on the next getThemeSetting.
      // darkByDefault applies only while nothing is stored.
      return preferences.getBoolean("dark_theme", darkByDefault);
    }

    public ThemeSetting getThemeSetting() {
      // A new ThemeSetting on every call, so changing its fields affects only that copy.
      ThemeSetting setting = new ThemeSetting();
      setting.ActionBarBgColor = isDarkTheme() ? "#212121" : "#3F51B5";
      setting.FloatActionButtonBgColor = isDarkTheme() ? "#FF7043" : "#E91E63";
      return setting;
    }
  }

  /** From the "search_bar_mode" setting. 1: search in the action bar; 2: the app bar search field as well */
  public static class SearchSettings {
    public SharedPreferences preferences;
    public int defaultMode;

    public SearchSettings(SharedPreferences preferences, int defaultMode) {
      this.preferences = preferences;
      this.defaultMode = defaultMode;
    }

    public int getSearchBarMode() {
      // The stored value wins, and the resource default applies only while none is saved.
      return preferences.getInt("search_bar_mode", defaultMode);
    }
  }

  public static class ForumState {
    public Conversation currentConversation;
  }

  public static class NavigationState {
    /**
     * Read by MainActivity.viewTopic to build the topic's address. It is null until something sets
     * it.
     */
    public ForumListItem selectedForumItem;
  }

  public static class ScreenTracker {
    public AppTypes.ScreenType screen;

    public void setScreen(AppTypes.ScreenType screen) {
      this.screen = screen;
    }
  }

  public static class ToolbarObserver {
    /**
     * Set through onToolbarHidden and onToolbarShown, and false at start.
     */
    public boolean toolbarHidden;

    public void onToolbarHidden() {
      toolbarHidden = true;
    }

    public void onToolbarShown() {
      toolbarHidden = false;
    }
  }

  /** The name and password that signed in, per module */
  public static class CredentialStore {
    public SharedPreferences preferences;

    public CredentialStore(SharedPreferences preferences) {
      this.preferences = preferences;
    }

    public String getUserName(ForumModule module) {
      // Keys are prefixed with the module id: module 5 stores "5.user_name" and "5.password". Both
      // getters return null when nothing was saved.
      return preferences.getString(module.id + ".user_name", null);
    }

    public String getPassword(ForumModule module) {
      return preferences.getString(module.id + ".password", null);
    }

    public void save(ForumModule module, String userName, String password) {
      // apply updates the in-memory values at once and writes the file in the background, so a
      // read right after save already sees the new values.
      preferences.edit().putString(module.id + ".user_name", userName).putString(module.id + ".password", password).apply();
    }
  }
}
