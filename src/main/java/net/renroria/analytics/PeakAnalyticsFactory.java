/*
 * Creates a PeakAnalytics that messages the named Unity object and initializes it with Unity's
 * current activity, ready for a start call.
 */
package net.renroria.analytics;

import com.unity3d.player.UnityPlayer;

public class PeakAnalyticsFactory {
    public static PeakAnalytics getAnalyticsInstance(String analyticsProxyClassName) {
        PeakAnalytics analytics = new PeakAnalytics(analyticsProxyClassName);
        analytics.initialize(UnityPlayer.currentActivity);
        return analytics;
    }
}
