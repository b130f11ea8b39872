/*
 * Keeps one LifecycleFragment per Activity: attach adds it, or points an existing one at new
 * callbacks, and detach removes it.
 */
package rtc.optional.voice;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * Adds and removes the LifecycleFragment on an Activity.
 */
public class LifecycleFragmentHelper {

    public static void attach(Activity activity, LifecycleFragment.ActivityLifecycleCallbacks callbacks) {
        FragmentManager manager = activity.getFragmentManager();
        // Reusing the tagged fragment means a repeated attach only swaps the callbacks, so the old
        // callbacks stop getting events.
        LifecycleFragment fragment = (LifecycleFragment) manager.findFragmentByTag(LifecycleFragment.TAG);
        if (fragment != null) {
            fragment.setCallbacks(callbacks);
            return;
        }
        fragment = new LifecycleFragment();
        fragment.setCallbacks(callbacks);
        // Committed now so that a later attach finds the fragment by its tag; state loss is
        // allowed so this still works after the Activity has saved its state.
        manager.beginTransaction().add(fragment, LifecycleFragment.TAG).commitNowAllowingStateLoss();
    }

    public static void detach(Activity activity) {
        if (activity == null) {
            return;
        }
        FragmentManager manager = activity.getFragmentManager();
        android.app.Fragment fragment = manager.findFragmentByTag(LifecycleFragment.TAG);
        if (fragment != null) {
            // Not committed now: detach may run inside the fragment's own lifecycle callbacks.
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
}
