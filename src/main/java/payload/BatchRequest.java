/*
 * Holds what one upload sends: a list of log requests, each with its source, request time and an
 * event that the encoders turn into JSON.
 */
package payload;

import java.util.List;

/** The log requests of one upload. */
public final class BatchRequest {
    public final List<LogRequest> logRequests;

    public BatchRequest(List<LogRequest> logRequests) {
        this.logRequests = logRequests;
    }

    /** Its event may be any value that the encoders know. */
    public static final class LogRequest {
        public final String source;
        public final long requestTimeMs;
        public final Object event;

        public LogRequest(String source, long requestTimeMs, Object event) {
            this.source = source;
            this.requestTimeMs = requestTimeMs;
            this.event = event;
        }
    }
}
