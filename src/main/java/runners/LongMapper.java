/*
 * Maps a boxed Long, which may be null, to any value.
 */
package runners;

public interface LongMapper {
    Object map(Long value);
}
