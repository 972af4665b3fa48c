/* Stand-in for Amazon GameCircle's feature set (a sign-in service these machines lack). */
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Whispersync
}
