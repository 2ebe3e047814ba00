/*
 * Hosts a forum browse screen inside a child container. onCreateView reads the "ModuleId" argument
 * and inflates the root layout. onActivityCreated then posts a task that adds a
 * ForumBrowseFragment carrying the same id, skipping this when one with that tag is already
 * present. onResume registers a FragmentCallback for this fragment with MainActivity, and errors
 * in both steps go to ExceptionLogger.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.wellaren.activity.MainActivity;
import com.presse.marocaine.et.international.R;

import support.common.callback.FragmentCallback;
import app.core.util.ExceptionLogger;

public class ForumBrowseRootFragment extends Fragment {
    /**
     * Set in onCreateView, before the posted task copies it into the child's arguments.
     */
    public long moduleId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing "ModuleId" key makes getLong return 0.
        moduleId = getArguments().getLong("ModuleId");
        View rootView = inflater.inflate(R.layout.forum_browse_root, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The zero delay defers the transaction to a later main-loop pass, so isAdded is
            // rechecked in case the fragment was detached meanwhile.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    // Add the browse fragment only once; a retained instance is reused
                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                        Fragment fragment = new ForumBrowseFragment();
                        Bundle bundle = new Bundle();
                        bundle.putLong("ModuleId", moduleId);
                        fragment.setArguments(bundle);
                        fragment.setRetainInstance(true);
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        // Registering under this tag is what lets the lookup above find the child
                        // on later calls.
                        ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }
                }
            }, 0L);
        } catch (Exception ex) {
            ExceptionLogger.log(ex);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            // The cast assumes the host is MainActivity; otherwise the exception is logged.
            MainActivity activity = (MainActivity) getActivity();
            activity.setFragmentCallback(new FragmentCallback(activity, this));
        } catch (Exception ex) {
            ExceptionLogger.log(ex);
        }
    }
}
