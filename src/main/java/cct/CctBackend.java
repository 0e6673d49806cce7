/*
 * Builds the JSON encoder for log batches at construction. A BatchRequest becomes an object with a
 * logRequest array. Each LogRequest becomes an object with source, requestTimeMs and event. Byte
 * arrays are written as single string values.
 */
package cct;

import android.util.Base64;

import json.EncoderConfig;
import json.JsonEncoder;
import json.ObjectEncoder;
import payload.BatchRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The log upload backend: its read timeout and the JSON format its batches are written in. */
public final class CctBackend {
    public final int readTimeout;
    public final JsonEncoder encoder;

    public CctBackend(int readTimeout) {
        this.readTimeout = readTimeout;
        Map<Class<?>, ObjectEncoder> objects = new HashMap<>();
        objects.put(BatchRequest.class, (v, w) ->
                w.add("logRequest", ((BatchRequest) v).logRequests));
        objects.put(BatchRequest.LogRequest.class, (v, w) -> {
            BatchRequest.LogRequest r = (BatchRequest.LogRequest) v;
            w.add("source", r.source).add("requestTimeMs", r.requestTimeMs).add("event", r.event);
        });
        // Raw event bytes go out as a base64 string.
        ObjectEncoder bytes = (v, w) ->
                w.add(Base64.encodeToString((byte[]) v, Base64.NO_WRAP));
        this.encoder = new JsonEncoder(new EncoderConfig(objects,
                Collections.singletonMap(byte[].class, bytes), EncoderConfig.NO_ENCODER, true));
    }
}
