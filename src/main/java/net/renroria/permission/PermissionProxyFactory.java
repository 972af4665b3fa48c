/*
 * Hands out the one PermissionProxy; since getInstance also caches, any unityObjectName after the
 * first is ignored.
 */
package net.renroria.permission;

public class PermissionProxyFactory 
{	
	private static PermissionProxy permissionProxy = null;
	
	public static PermissionProxy getPermissionProxy(String unityObjectName)
	{
		if (permissionProxy == null)
		{
			permissionProxy = PermissionProxy.getInstance(unityObjectName);
		}
		return permissionProxy;
	}
}
