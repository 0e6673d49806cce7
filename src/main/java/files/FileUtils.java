/*
 * Java-callable wrappers over Kotlin's file helpers, with text fixed to UTF-8; deleteRecursively
 * returns false when some part could not be deleted.
 */
package files;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class FileUtils {
    public static String readText(File file) {
        return FilesKt.readText(file, Charsets.UTF_8);
    }

    public static void writeText(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }

    public static byte[] readBytes(File file) {
        return FilesKt.readBytes(file);
    }

    public static boolean deleteRecursively(File file) {
        return FilesKt.deleteRecursively(file);
    }
}
