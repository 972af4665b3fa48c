/* Stand-in for Google Play services (not on these machines): the one result code the plug-in reads. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
