package net.renroria.peakapi;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import net.renroria.peakapi.internal.PeakLog;

final class PeakLifeCycleManager {

    private static final String TAG = "Peak-PeakLifeCycleManag";

    private AtomicBoolean isOnForeground = new AtomicBoolean(false);

    /**
     * The activity that resumed last, held weakly. When the app moves from one activity to
     * another, the one left behind stops and is destroyed after the next one resumed.
     */
    private volatile WeakReference<Activity> resumedActivity = new WeakReference<Activity>(null);

    /**
     * The constructor counts as the first foreground entry, so the first started or resumed
     * callback does not open a second session.
     */
    PeakLifeCycleManager() {
        isOnForeground.set(true);
        Peak.startSession();
    }

    void onActivityCreated(Activity activity, final Bundle savedInstanceState) {
        PeakLog.d(TAG, activity.getClass().getSimpleName() + "-> onActivityCreated");
    }

    void onActivityStarted(final Activity activity) {
        PeakLog.d(TAG, activity.getClass().getSimpleName() + "-> onActivityStarted");
        visible();
    }

    void onActivityResumed(Activity activity) {
        PeakLog.d(TAG, activity.getClass().getSimpleName() + "-> onActivityResumed");
        resumedActivity = new WeakReference<Activity>(activity);
        visible();
    }

    /**
     * Started and resumed both call this; the flag means only a switch from background to
     * foreground starts a session.
     */
    private void visible() {
        if (!isOnForeground.get()) {
            Peak.startSession();
        }
        isOnForeground.set(true);
    }

    void onActivityPaused(Activity activity) {
        PeakLog.d(TAG, activity.getClass().getSimpleName() + "-> onActivityPaused");
        invisible();
    }


    void onActivityStopped(Activity activity) {
        PeakLog.d(TAG, activity.getClass().getSimpleName() + "-> onActivityStopped");
        if (isLastResumed(activity)) {
            invisible();
        }
    }

    /**
     * Paused and stopped both call this, so only the first of them reports the session end. A
     * pause followed by a resume without a stop also ends the session, and visible() then starts a
     * new one.
     */
    private void invisible() {
        if (isOnForeground.get()) {
            isOnForeground.set(false);
            PeakApiServices.scheduleSessionBackground(Peak.getSessionId());
            PeakApiServices.notifyEnd();
        }
    }

    void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        PeakLog.d(TAG, activity.getClass().getSimpleName() + "-> onActivitySaveInstanceState");
    }

    void onActivityDestroyed(Activity activity) {
        PeakLog.d(TAG, activity.getClass().getSimpleName() + "-> onActivityDestroyed");
        if (isLastResumed(activity)) {
            PeakApiServices.stopTracker();
        }
    }

    /**
     * True for the activity that resumed last, and for any activity while none has resumed yet;
     * false for one left behind, whose stop or destroy must not end the app's session or tracker.
     */
    private boolean isLastResumed(Activity activity) {
        Activity resumed = resumedActivity.get();
        return resumed == null || resumed == activity;
    }

}
