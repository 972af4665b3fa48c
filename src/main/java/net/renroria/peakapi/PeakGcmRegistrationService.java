/*
 * Turns a sender id into a push token on the IntentService worker thread. Registration starts from
 * Peak.registerToGcm, which builds the intent with newIntent; onHandleIntent saves the token under
 * registration_id, sets dev_sent_by to sdk in Peak's CPU data and schedules that data as a device
 * information event.
 */
package net.renroria.peakapi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.utils.PeakUtils;

/**
 * IntentService that obtains the push token from the gcm InstanceID client, stores it and schedules
 * a device information event.
 */
public class PeakGcmRegistrationService extends IntentService {
    public static final String TAG = "Peak-GCM";

    private static final String KEY_SENDER_ID = "key.sender.id";

    /**
     * Factory method for intent that starts this service.
     *
     * @param senderId GCM sender Id
     * @return {@link Intent intent}
     */
    public static Intent newIntent(Context context, String senderId) {
        Intent intent = new Intent(context, PeakGcmRegistrationService.class);
        intent.putExtra(KEY_SENDER_ID, senderId);
        return intent;
    }

    /**
     * Constructor.
     */
    public PeakGcmRegistrationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String senderId = intent.getStringExtra(KEY_SENDER_ID);
            // A missing intent or a null or empty sender id ends the call with no token request.
            if (!PeakUtils.isEmpty(senderId)) {
                try {
                    // The class lock keeps the token fetch, save and CPU data update from
                    // interleaving with another thread running this block.
                    synchronized (PeakGcmRegistrationService.class) {
                        InstanceID iid = InstanceID.getInstance(this);
                        String token = iid.getToken(senderId, "GCM", null);
                        PeakUtils.saveString("registration_id", token);

                        PeakLog.d(TAG, "onHandleIntent triggered: Sending CPU event.");
                        Peak.appendCpuData("dev_sent_by", "sdk");
                        PeakApiServices.scheduleDeviceInformation(PeakUtils.mapClone(Peak.getCpuParams()));
                    }
                } catch (IOException e) {
                    PeakLog.e(TAG, "Cannot get push token from InstanceID.");
                }
            }
        }
    }
}
