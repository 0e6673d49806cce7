/*
 * Reads the server's JSON reply, keeping only nextRequestWaitMillis and skipping every other field
 * together with its nested values.
 */
package payload;

import android.util.JsonReader;

import java.io.IOException;
import java.io.Reader;

/** The server's reply to an upload. */
public final class LogResponse {
    public long nextRequestWaitMillis;

    // nextRequestWaitMillis may come as a number or a string (nextLong reads both); 0 when absent.
    public static LogResponse parse(Reader reader) throws IOException {
        LogResponse response = new LogResponse();
        JsonReader json = new JsonReader(reader);
        // The reply must be a single JSON object, or beginObject throws. If the field appears
        // twice, the last value wins.
        json.beginObject();
        while (json.hasNext()) {
            if (json.nextName().equals("nextRequestWaitMillis")) {
                response.nextRequestWaitMillis = json.nextLong();
            } else {
                json.skipValue();
            }
        }
        json.endObject();
        return response;
    }
}
