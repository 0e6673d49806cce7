/*
 * Bundles what one request needs; PairRunnable's kind 23 reads only its url, on a background
 * thread.
 */
package requests;

import java.net.URL;

/** One upload or fetch: where it goes, its API key (or null) and its batch of log requests. */
public final class RequestHolder {
    public final URL url;
    public final String apiKey;
    public final payload.BatchRequest body;

    public RequestHolder(URL url, String apiKey, payload.BatchRequest body) {
        this.url = url;
        this.apiKey = apiKey;
        this.body = body;
    }
}
