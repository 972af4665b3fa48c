/* Stand-in for Amazon GameCircle's service status. */
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    SERVICE_NOT_READY
}
