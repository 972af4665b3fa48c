/* Stand-in for Amazon GameCircle's service callback. */
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceReady(AmazonGamesClient amazonGamesClient);

    void onServiceNotReady(AmazonGamesStatus amazonGamesStatus);
}
