/*
 * Builds the endpoint URLs that events store as tasks, and rewrites a stored URL to record why
 * sending it failed. buildUrl puts together the scheme, a host chosen by environment, fixed path
 * segments, the API key and the event type, then adds one query parameter per map entry; it
 * returns null if anything throws. addFailureReasonToUrl adds a shortened reason as a repeated
 * "_debug" query parameter. Once the URL has reached the length limit and already holds the
 * maximum number of reasons, it keeps only the newest ones, so the URL stops growing. If anything
 * throws, it returns the old URL unchanged.
 */
package net.renroria.peakapi.internal.tracker;

import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.renroria.peakapi.Peak;
import net.renroria.peakapi.internal.PeakLog;

public class UrlBuilder {
    private static final String TAG = "UrlBuilder";
    private static final String host = "api.tracker.example";
    private static final String host_test = "test-server.tracker.example";
    private static final String context = "api";
    private static final String schema = "https";
    /**
     * Each instance starts at "v1"; setVersion changes only that instance, and every event shown
     * builds a new UrlBuilder without calling it.
     */
    private String version = "v1";
    private static final String DEBUG_KEY = "_debug";
    /**
     * Both limits are passed in by addFailureReasonToUrl; the internal method takes them as
     * arguments so that other limits can be given.
     */
    private static final int MAX_DEBUG_FIELD_COUNT = 5;
    private static final int MAX_URL_LENGTH = 1000;

    public String buildUrl(final String eventType, final Map<String, String> queryParameters) {
        String url = null;
        try {
            String hostname = host;
            // Any environment other than PRODUCTION, including a null result, sends to the test
            // host.
            if (Peak.getEnvironment() != Peak.Environment.PRODUCTION) {
                hostname = host_test;
            }

            Uri.Builder uriBuilder = new Uri.Builder();
            // The API key goes through appendPath and is encoded, while eventType is appended
            // already encoded, so a slash in it such as "apa/" is kept as is.
            uriBuilder
                    .scheme(schema)
                    .authority(hostname)
                    .appendPath(context)
                    .appendPath(version)
                    .appendPath(Peak.getApiKey())
                    .appendEncodedPath(eventType);

            // A null map gives a URL with no query string.
            if (queryParameters != null) {
                for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
                    uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }

            // Any exception leaves url null, and every caller shown checks for null before storing
            // a task.
            url = uriBuilder.build().toString();
        } catch (Exception e) {
            PeakLog.e(TAG, "Cannot generate URL");
        }

        return url;
    }

    /**
     * Reasons always go under "_debug", so the old URL's query keeps one repeated key.
     */
    static String addFailureReasonToUrlInternal(int maxUrlLength, int maxDebugCount, String oldUrl, String failureReason) {
        String newUrl;
        // A URL under the length limit gets the new reason appended whatever its debug count.
        if (oldUrl.length() < maxUrlLength) {
            newUrl = appendDebugParameter(oldUrl, failureReason);
        } else {
            Uri oldUri = Uri.parse(oldUrl);
            List<String> debugValues = oldUri.getQueryParameters(DEBUG_KEY);
            // A long URL still grows until it holds maxDebugCount reasons, so it can go past the
            // length limit before trimming starts.
            if (debugValues.size() < maxDebugCount) {
                newUrl = appendDebugParameter(oldUrl, failureReason);
            } else {
                Uri.Builder builder = oldUri.buildUpon().clearQuery();
                Set<String> oldParams = oldUri.getQueryParameterNames();
                for (String param : oldParams) {
                    // Every parameter whose name begins with "_debug" is dropped here, not only
                    // the exact key. getQueryParameter returns only the first value, so a repeated
                    // non-debug parameter keeps just its first value.
                    if (!param.startsWith(DEBUG_KEY)) {
                        builder.appendQueryParameter(param, oldUri.getQueryParameter(param));
                    }
                }
                // This keeps the newest maxDebugCount - 1 reasons, leaving room for the new one.
                // With 7 values and a cap of 5, startIndex = 3, so indices 3 to 6 are kept, plus
                // the new value makes 5.
                int startIndex = debugValues.size() - maxDebugCount + 1;
                for (int i = startIndex; i < debugValues.size(); i++) {
                    builder.appendQueryParameter(DEBUG_KEY, debugValues.get(i));
                }
                builder.appendQueryParameter(DEBUG_KEY, shorten(failureReason));
                newUrl = builder.build().toString();
            }
        }
        return newUrl;
    }

    public static String addFailureReasonToUrl(String oldUrl, String failureReason) {
        String newUrl;
        try {
            // Any exception, including the NullPointerException from a null oldUrl, is caught
            // below, and the URL is returned unchanged.
            newUrl = addFailureReasonToUrlInternal(MAX_URL_LENGTH, MAX_DEBUG_FIELD_COUNT, oldUrl, failureReason);
        } catch (Exception ignored) {
            newUrl = oldUrl;
        }
        return newUrl;
    }

    private static String appendDebugParameter(String oldUrl, String failureReason) {
        return Uri.parse(oldUrl).buildUpon()
                .appendQueryParameter(DEBUG_KEY, shorten(failureReason))
                .build().toString();
    }

    /**
     * A null or empty reason becomes "". A reason longer than 200 characters is cut to
     * substring(0, 199), so a 250-character reason becomes 199 characters.
     */
    private static String shorten(String failureReason) {
        try {
            final int maxLen = 200;
            if (failureReason == null || failureReason.isEmpty()) {
                failureReason = "";
            } else if (failureReason.length() > maxLen) {
                failureReason = failureReason.substring(0, maxLen - 1);
            }
        } catch (Exception ignored) {
            failureReason = "";
        }
        return failureReason;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
