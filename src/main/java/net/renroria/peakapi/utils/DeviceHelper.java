/*
 * Collects carrier, locale, time zone, build, display and connection details into one flat
 * JSONObject whose keys start with dev_. getDeviceDetails writes the telephony fields first, then
 * time zone, locale, build and display values, and finally passes the same object through
 * extendedInformation for the carrier code and connection type. Each group runs in its own try
 * block, so a failure is logged and drops only the keys that group had not yet written. The caller
 * always gets an object back, possibly empty. Every system service and resource lookup goes
 * through the Context given to the constructor.
 */
package net.renroria.peakapi.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.renroria.peakapi.internal.PeakLog;

import org.json.JSONObject;

public class DeviceHelper {

    private static final String TAG = "Peak-DeviceHelper";

    /**
     * Shared by all instances; pattern Z prints the numeric UTC offset, e.g. "+0530" or "-0800".
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("Z");

    Context ctx;

    public DeviceHelper(Context ctx) {
        this.ctx = ctx;
    }


    /**
     * Pass true to add dev_aid_enabled from IdHelper.getAidInfo, which goes through Google Play
     * Services; pass false to skip that lookup.
     */
    public JSONObject getDeviceDetails(boolean fetchAid) {
        JSONObject jsonObject = new JSONObject();

        try {
            TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                // Each telephony value is written only when it is non-empty, so a device without a
                // SIM or network just omits the key. Codes are lowercased with a fixed English
                // locale, so the result does not depend on the device language.
                if (!PeakUtils.isEmpty(telephonyManager.getSimCountryIso())) {
                    jsonObject.put("dev_sim_country", telephonyManager.getSimCountryIso().toLowerCase(Locale.ENGLISH));
                }

                if (!PeakUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
                    jsonObject.put("dev_net_country", telephonyManager.getNetworkCountryIso().toLowerCase(Locale.ENGLISH));
                }

                if (!PeakUtils.isEmpty(telephonyManager.getNetworkOperatorName())) {
                    jsonObject.put("dev_carrier_name", telephonyManager.getNetworkOperatorName());
                }
            }
        } catch (Exception e) {
            PeakLog.e(TAG, e.getMessage(), e);
        }

        // An exception anywhere in this block stops every later put, including the extended
        // information.
        try {
            if (fetchAid) {
                jsonObject.put("dev_aid_enabled",IdHelper.getAidInfo().isAidEnabled());
            }

            // The formatter is static, so its zone is reset to the current default before each
            // use; this picks up any zone change since the last call.
            sdf.setTimeZone(TimeZone.getDefault());
            jsonObject.put("dev_timezone", sdf.format(new Date()));

            Locale locale;

            // Below API 24 only the single legacy locale field exists; from API 24 the first entry
            // of the locale list is the primary locale.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                locale = ctx.getResources().getConfiguration().locale;
            }else{
                locale = ctx.getResources().getConfiguration().getLocales().get(0);
            }

            if(locale != null){
                // Stores the Locale object itself; language and country follow as lowercase codes,
                // e.g. en_US gives "en" and "us".
                jsonObject.put("dev_locale", locale);
                jsonObject.put("dev_language", locale.getLanguage() != null ? locale.getLanguage().toLowerCase(Locale.ENGLISH) : "");
                jsonObject.put("dev_country",  locale.getCountry() != null ? locale.getCountry().toLowerCase(Locale.ENGLISH) : "");
            }



            jsonObject.put("dev_incremental_v", android.os.Build.VERSION.INCREMENTAL);
            jsonObject.put("dev_release_v", android.os.Build.VERSION.RELEASE);
            jsonObject.put("dev_build_id", android.os.Build.ID);
            jsonObject.put("dev_build_product", android.os.Build.PRODUCT);

            DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
            // Width and height in pixels are joined with x, e.g. "1080x1920"; the dpi values are
            // floats, so they read like "420.0x420.0".
            jsonObject.put("dev_resolution", displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
            jsonObject.put("dev_scaled_density", displayMetrics.scaledDensity);
            jsonObject.put("dev_dpi", displayMetrics.xdpi + "x" + displayMetrics.ydpi);
            // extendedInformation adds to the same object and returns it.
            jsonObject = extendedInformation(jsonObject);
        } catch (Exception e) {
            PeakLog.e(TAG, e.getMessage(), e);
        }
        return jsonObject;
    }

    /**
     * Adds dev_carrier_code and the connection keys to the given object and returns it. Errors are
     * printed or logged, and any keys already added are kept.
     */
    private JSONObject extendedInformation(JSONObject jsonObject) {

        try {
            TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                try {
                    ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);

                    // The network operator string is the numeric MCC+MNC code, e.g. "310260".
                    jsonObject.put("dev_carrier_code",telephonyManager.getNetworkOperator());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                int result = ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);

                // Without ACCESS_NETWORK_STATE no connection key is written at all, which is
                // different from the "offline" value.
                if(result == PackageManager.PERMISSION_GRANTED) {

                    ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

                    // A null active network means there is no connection, so only dev_conn_type
                    // "offline" is recorded. Otherwise the type reads e.g. "wifi" or "mobile" and
                    // the detail holds the subtype, such as "lte".
                    if (netInfo != null) {
                        jsonObject.put("dev_conn_detail", netInfo.getSubtypeName().toLowerCase(Locale.ENGLISH));
                        jsonObject.put("dev_conn_type", netInfo.getTypeName().toLowerCase(Locale.ENGLISH));
                    } else {
                        jsonObject.put("dev_conn_type","offline");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            PeakLog.e(TAG, e.getMessage(), e);
        }

        //move on without extensiveInfo

        return jsonObject;
    }


}
