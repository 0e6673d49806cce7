/*
 * One writing callback for a class, given the value and the writer to add it to.
 */
package json;

import java.io.IOException;

/** An object encoder adds the value's fields to the writer; a value encoder adds one plainer value. */
public interface ObjectEncoder {
    void encode(Object value, ObjectJsonWriter writer) throws IOException;
}
