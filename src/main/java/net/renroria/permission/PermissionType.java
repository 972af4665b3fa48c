/*
 * Maps the integer codes exchanged with Unity to Android permission strings.
 */
package net.renroria.permission;

import android.Manifest;

public enum PermissionType 
{
	INVALID_PERMISSION			(-1, ""),
	RECORD_AUDIO				(10, Manifest.permission.RECORD_AUDIO);
	
	public final int value;	
	public final String identifier;
	
	private PermissionType(int value, String identifier)
	{
		this.value = value;
		this.identifier = identifier;
	}
	
	/**
	 * Linear search over values(); a code with no match, such as 7, yields INVALID_PERMISSION,
	 * never null, so callers compare against that constant.
	 */
	public static PermissionType getPermissionType(int value)
	{
		PermissionType [] permissions = PermissionType.values();
		PermissionType result = PermissionType.INVALID_PERMISSION;
		for (PermissionType p : permissions)
		{
			if (p.value == value)
			{
				result = p;
				break;
			}
		}
		return result;
	}
	
}
