/*
 * A UI-less fragment forwards its own start, resume, pause, stop and destroy calls, which follow
 * its host Activity's, to one callbacks object that LifecycleFragmentHelper sets.
 */
package rtc.optional.voice;

import android.app.Activity;
import android.app.Fragment;

/**
 * A headless fragment on the game's Activity that reports the Activity's lifecycle.
 */
public class LifecycleFragment extends Fragment {
    /**
     * LifecycleFragmentHelper finds the fragment by this tag, so attach reuses an existing
     * instance instead of adding a second one.
     */
    static final String TAG = "rtc_lifecycle_fragment";

    public interface ActivityLifecycleCallbacks {
        void onFragmentStart(Activity activity);

        void onFragmentResume(Activity activity);

        void onFragmentPause(Activity activity);

        void onFragmentStop(Activity activity);

        void onFragmentDestroy(Activity activity);
    }

    /**
     * Null until setCallbacks runs; each lifecycle method checks it, so events that come before
     * the callbacks are set are dropped.
     */
    private ActivityLifecycleCallbacks callbacks;

    void setCallbacks(ActivityLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onStart() {
        // Each override calls super first, as Fragment requires, and only then tells the
        // callbacks.
        super.onStart();
        if (callbacks != null) {
            callbacks.onFragmentStart(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (callbacks != null) {
            callbacks.onFragmentResume(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (callbacks != null) {
            callbacks.onFragmentPause(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (callbacks != null) {
            callbacks.onFragmentStop(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (callbacks != null) {
            callbacks.onFragmentDestroy(getActivity());
        }
    }
}
