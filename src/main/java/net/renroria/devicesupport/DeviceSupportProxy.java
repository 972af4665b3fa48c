/*
 * Lazily created singleton that answers whether the device supports a feature chosen by an integer
 * code. Microphone and camera checks use the package manager's system features, and speech support
 * uses SpeechRecognizer. All checks run against UnityPlayer.currentActivity.
 */
package net.renroria.devicesupport;

import android.content.pm.PackageManager;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

public class DeviceSupportProxy {
    private static DeviceSupportProxy instance;

    private DeviceSupportProxy() {
    }

    public static DeviceSupportProxy getInstance() {
        if (instance == null) {
            instance = new DeviceSupportProxy();
        }
        return instance;
    }

    private static boolean checkSpeechApiSupport() {
        return SpeechRecognizer.isRecognitionAvailable(UnityPlayer.currentActivity);
    }

    private static boolean checkMicrophoneSupport() {
        return UnityPlayer.currentActivity.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    private static boolean checkCameraSupport() {
        return UnityPlayer.currentActivity.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Codes are 0 for microphone, 1 for camera and 2 for speech recognition; any other value, such
     * as 3, returns false.
     */
    public boolean isDeviceSupport(int featureType) {
        switch (featureType) {
            case Functionality.MICROPHONE:
                return checkMicrophoneSupport();
            case Functionality.CAMERA:
                return checkCameraSupport();
            case Functionality.SPEECH_RECOGNITION:
                return checkSpeechApiSupport();
            default:
                return false;
        }
    }

}
