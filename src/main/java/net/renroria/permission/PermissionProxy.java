/*
 * Bridges Unity to Android runtime permissions through one shared instance whose static
 * adapterName names the Unity object that receives replies. checkPermission reduces a permission's
 * state to a small integer. requestPermission either reports an invalid code straight back to
 * Unity or opens the system dialog. The asked-before state is read from a private
 * SharedPreferences file keyed by the permission identifier, and this class only reads it.
 */
package net.renroria.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import net.renroria.MessageHelper;

public class PermissionProxy 
{	
	public static final String PERMISSIONS_SHARED_PREF = "NATIVE_SHARED_PREFS";
	private static PermissionProxy instance = null;
	public static String adapterName;
	
	private PermissionProxy(String objectName) 
	{
		// adapterName is static, so building the instance sets the reply target for every caller.
		adapterName = objectName;
	}
	
	public static PermissionProxy getInstance(String objectName)
	{
		// Only the first objectName is kept; later calls with another name return the same
		// instance unchanged.
		if (instance == null)
		{
			instance = new PermissionProxy(objectName);
		}
		return instance;
	}
	
	// Returns -1 for an unknown permission, 0 if granted, 2 if never asked before, 1 otherwise.
	public int checkPermission(int permissionValue) 
	{
		PermissionType permType = PermissionType.getPermissionType(permissionValue);
		if (permType == PermissionType.INVALID_PERMISSION)
		{
			return PermissionResult.INVALID_PERMISSION;
		}
		else if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permType.identifier) == PackageManager.PERMISSION_GRANTED) 
		{
		 	return PermissionResult.GRANTED;
		} 
		else 
		{
			// getBoolean defaults to false, so a permission with no stored flag reports 2 rather
			// than 1.
			if (!checkIfAskedBefore(permType))
			{
				return PermissionResult.NOT_DETERMINED;
			}
			else
			{
				return PermissionResult.DENIED;
			}
		}			
	}
	
	private boolean checkIfAskedBefore(PermissionType permType)
	{		
		SharedPreferences settings = UnityPlayer.currentActivity.getSharedPreferences(PERMISSIONS_SHARED_PREF, Context.MODE_PRIVATE);
		return settings.getBoolean(permType.identifier, false);
	}
	
	public void requestPermission(int permissionValue) 
	{	
		PermissionType permType   = PermissionType.getPermissionType(permissionValue);
		if (permType == PermissionType.INVALID_PERMISSION)
		{
			Log.d(this.getClass().getName(), "Invalid Permission Requested!");
			// For the invalid case permType.value is -1, so both combined fields sent on
			// NativeCallResult are -1.
			MessageHelper.sendUnityMessage(adapterName, "NativeCallResult", MessageHelper.combineStrings(String.valueOf(permType.value), String.valueOf(PermissionResult.INVALID_PERMISSION)));
		}
		else
		{
			// The request code is the enum value, e.g. 10 for RECORD_AUDIO, which
			// getPermissionType can map back to the permission.
			ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{ permType.identifier },
					permType.value);      
		}
	}
}
