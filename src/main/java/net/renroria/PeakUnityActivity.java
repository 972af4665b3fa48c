/*
 * Hosts the Unity player and keeps a little native state for the game: the deep-link URI from the
 * launching intent or any later intent, a static handle to the latest created instance, and a
 * per-permission "requested" flag. Permission results are turned into a "type value, result code"
 * string and sent to Unity through MessageHelper under PermissionProxy.adapterName. Two helpers
 * report whether the manufacturer is Amazon and whether a GameCircle client class can be loaded.
 */
package net.renroria;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import net.renroria.guestauthentication.gamecircle.GameCircleLoginAmazon;
import net.renroria.permission.PermissionProxy;
import net.renroria.permission.PermissionResult;
import net.renroria.permission.PermissionType;

public class PeakUnityActivity extends UnityPlayerActivity {
    private String deepLinkUrl;
    private Boolean gameCircleExist;
    private GameCircleLoginAmazon amazonGameCircleLogin;
    /**
     * Set in onCreate, so it is null until the first onCreate and then points at the most recently
     * created activity.
     */
    private static PeakUnityActivity instance;

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    public static PeakUnityActivity Instance() {
        return instance;
    }

    public UnityPlayer getUnityPlayer() {
        return mUnityPlayer;
    }

    public GameCircleLoginAmazon getAmazonGameCircleLogin() {
        return amazonGameCircleLogin;
    }

    /**
     * Only overwrites the stored URL when the intent carries data, so a later intent without a URI
     * keeps the earlier deep link.
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data != null) {
            this.deepLinkUrl = data.toString();
        }
    }

    /**
     * Marks the permission as requested under its identifier in the private "NATIVE_SHARED_PREFS"
     * file; apply() writes asynchronously. The context comes from UnityPlayer.currentActivity, not
     * this.
     */
    private void cachePermissionRequested(PermissionType permissionType){
        Context context = UnityPlayer.currentActivity;
        SharedPreferences prefs = context.getSharedPreferences("NATIVE_SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(permissionType.identifier,true);
        prefEditor.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleDeepLink(getIntent());
        if (isAmazon() && existsGameCircleLib()) {
            amazonGameCircleLogin = new GameCircleLoginAmazon();
            amazonGameCircleLogin.initialize(this);
        }
        // Assigned after the deep link is read, so a caller reaching the activity through
        // Instance() already sees the launch URL.
        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (amazonGameCircleLogin != null) {
            amazonGameCircleLogin.onResume();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDeepLink(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes map back to a PermissionType; an unknown code yields INVALID_PERMISSION.
        PermissionType permType = PermissionType.getPermissionType(requestCode);

        if (permType == PermissionType.INVALID_PERMISSION) {
            Log.d(getClass().getName(),"Invalid Permission RequestCode!");
            MessageHelper.sendUnityMessage(PermissionProxy.adapterName,
                    "NativeCallResult",
                    MessageHelper.combineStrings(String.valueOf(permType.value),
                            String.valueOf(PermissionResult.INVALID_PERMISSION)));
            return;
        }
         // Runs for every valid type, whether or not the permission was granted.
         cachePermissionRequested(permType);
        String message;

        switch (permType){
            case RECORD_AUDIO:
                // Result codes are 0 for granted and 1 otherwise; an empty grantResults (an
                // interrupted request) also counts as 1. For example, a granted RECORD_AUDIO sends
                // combineStrings(value, "0").
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    message = MessageHelper.combineStrings(String.valueOf(permType.value),String.valueOf(PermissionResult.GRANTED));
                } else{
                    message = MessageHelper.combineStrings(String.valueOf(permType.value),String.valueOf(PermissionResult.DENIED));
                }
                break;
            // Any other valid type is still cached above but reported with -1.
            default:
                message = MessageHelper.combineStrings(String.valueOf(permType.value), String.valueOf(PermissionResult.INVALID_PERMISSION));
        }


        MessageHelper.sendUnityMessage(PermissionProxy.adapterName,
                "NativeCallResult",
                message);
    }


    private boolean isAmazon() {
        if (android.os.Build.MANUFACTURER == null) {
            return false;
        } else {
            // Exact, case-sensitive match on the manufacturer string.
            return android.os.Build.MANUFACTURER.equals("Amazon");
        }
    }

    /**
     * The Boolean caches the answer; null means not yet checked, so the class lookup runs at most
     * once per activity instance.
     */
    public boolean existsGameCircleLib() {
        if (gameCircleExist != null) {
            return gameCircleExist;
        }

        try {
            Class.forName("com.amazon.ags.api.AmazonGamesClient");
            gameCircleExist = true;
        } catch (Exception e) {
            gameCircleExist = false;
        }

        return gameCircleExist;
    }
}
