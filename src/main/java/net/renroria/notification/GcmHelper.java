/*
 * Keeps the state for Google Play Services push registration. initialize must run first, because
 * every other method uses the stored activity or the SharedPreferencesUtil built from it. A saved
 * registration ID only counts while the stored app version code matches the installed one. Play
 * Services errors that the user can fix show a resolution dialog at most once, tracked by a
 * persisted flag. Results go to a GcmRegistrationListener with only the first failure reported,
 * and a Timer can cancel a running AsyncTask after a timeout.
 */
package net.renroria.notification;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Timer;
import java.util.TimerTask;

public class GcmHelper {
    private Activity activity;
    private Timer timer;
    private SharedPreferencesUtil prefs;

    private static final String REGISTRATION_ID_KEY = "GCM_REGISTRATION_ID";
    private static final String APP_VERSION_KEY = "GCM_APP_VERSION";
    private static final String PROPERTY_GOOGLE_PLAY_SERVICES_ERROR_DIALOG_DISPLAYED = "GCM_ERROR_DIALOG_DISPLAYED";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9471;
	private TimerTask timerTask;
    /**
     * Volatile so a failure recorded on one thread, such as a timer or background task, is seen by
     * the others.
     */
    private volatile boolean isFailedBefore;

    public void initialize(Activity activity) {
        this.activity = activity;
        this.prefs = new SharedPreferencesUtil(activity);
    }

    private void onSuccess(String registrationId, GcmRegistrationListener listener) {
        if (listener != null) {
            listener.onSuccess(registrationId);
        }
    }

    /**
     * Once a failure reaches a listener, every later failure is dropped for this helper's
     * lifetime. The flag is only set when a listener exists, so failures with no listener don't
     * block a later report.
     */
    private void onFailed(Throwable error, GcmRegistrationListener listener) {
        if (isFailedBefore) {
            // ignore.
            return;
        }
        if (listener != null) {
            listener.onFailed(error);
            isFailedBefore = true;
        }
    }

    /**
     * Timer.cancel also ends the timer's background thread, so a new Timer is needed for every
     * schedule.
     */
    private void cancelTimer() {
        if (timerTask != null) {
            timerTask.cancel();
        }

        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Replaces any pending timeout, then interrupts the task once the delay passes. For example,
     * seconds = 30 schedules the cancel after 30 * 1000L = 30000 ms; the long multiply keeps large
     * values from overflowing int.
     */
    private void scheduleTimer(int seconds, final AsyncTask<GcmRegistrationListener, Void, Void> asyncTask) {
        cancelTimer();

        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                asyncTask.cancel(true);
            }};

        timer.schedule(timerTask, seconds * 1000L);
    }

    /**
     * Returns null both when nothing is saved and when the app version has changed since saving,
     * which forces a new registration after an update.
     */
    @SuppressWarnings("unused")
	private String getSavedRegistrationId() {
        String registrationId = prefs.getString(REGISTRATION_ID_KEY, null);
        if (registrationId == null) {
            return null;
        }

        if (isApplicationUpdated()) {
            return null;
        }

        return registrationId;
    }

    @SuppressWarnings("unused")
	private void saveApplicationVersion() {
        prefs.putInt(APP_VERSION_KEY, getAppVersionCode());
    }

    private void saveRegistrationId(String registrationId) {
        prefs.putString(REGISTRATION_ID_KEY, registrationId);
    }

    private boolean isApplicationUpdated() {
        // Integer.MIN_VALUE as the default makes a missing saved version count as updated.
        // getAppVersionCode returns 0 on failure, which also differs from a saved real version.
        int savedVersionCode = prefs.getInt(APP_VERSION_KEY, Integer.MIN_VALUE);

        if (savedVersionCode != getAppVersionCode()) {
            return true;
        }

        return false;
    }

    /**
     * Returns false for every non-success code. The error dialog is posted to the UI thread so
     * this can be called from a background thread, and it appears only for user-recoverable errors
     * that haven't shown a dialog before.
     */
    private boolean checkPlayServices() {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && !isGpsErrorDialogDisplayed()) {
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                });
                // The flag is persisted as soon as the dialog is posted, before it is actually
                // shown, so it will not appear again on later launches.
                setGpsErrorDialogDisplayed();
            }
            return false;
        }
        return true;
    }

    private boolean isGpsErrorDialogDisplayed() {
        return prefs.getBoolean(PROPERTY_GOOGLE_PLAY_SERVICES_ERROR_DIALOG_DISPLAYED, false);
    }

    private void setGpsErrorDialogDisplayed() {
        prefs.putBoolean(PROPERTY_GOOGLE_PLAY_SERVICES_ERROR_DIALOG_DISPLAYED, true);
    }

	/**
	 * Returns 0 if the package info lookup throws.
	 */
	private int getAppVersionCode() {
        try {
            PackageManager pm = activity.getPackageManager();
            return pm.getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
