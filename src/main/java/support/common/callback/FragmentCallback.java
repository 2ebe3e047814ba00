/*
 * Handles a back press for one fragment by popping its child back stack; a false return tells the
 * activity to do its own back handling.
 */
package support.common.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.wellaren.activity.MainActivity;

/**
 * Gives the back key to the fragment that set it last: its child back stack is popped first.
 */
public class FragmentCallback {
  public MainActivity activity;
  public Fragment fragment;

  public FragmentCallback(MainActivity activity, Fragment fragment) {
    this.activity = activity;
    this.fragment = fragment;
  }

  /** false when there is nothing to pop, so the activity goes back as usual */
  public boolean onBackPressed() {
    // A fragment that is not added has no usable child manager, so the key is passed on.
    if (!fragment.isAdded()) return false;
    FragmentManager manager = fragment.getChildFragmentManager();
    if (manager.getBackStackEntryCount() == 0) return false;
    manager.popBackStack();
    return true;
  }
}
