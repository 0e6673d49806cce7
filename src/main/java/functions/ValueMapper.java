/*
 * A one-step transform from one value to another.
 */
package functions;

public interface ValueMapper {
    Object transform(Object value);
}
