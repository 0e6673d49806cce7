package ai.potom.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The test's own content provider: serves the files that add() registers. */
public class TestFiles extends ContentProvider {
    /**
     * Each value is {mime String, byte[] bytes}, and getType() and openFile() cast index 0 and
     * index 1 by that layout.
     */
    static final Map<String, Object[]> files = new HashMap<>();

    static Uri add(String name, String mime, byte[] bytes) {
        files.put(name, new Object[] {mime, bytes});
        return Uri.parse("content://test.files/" + name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        // The display name comes from the URI alone, so query() answers even for names add() never
        // stored.
        cursor.addRow(new Object[] {uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return (String) files.get(uri.getLastPathSegment())[0];
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            File file = File.createTempFile("share", null);
            // Each open writes the bytes to a new temp file, so the caller gets a real read-only
            // file descriptor.
            Files.write(file.toPath(), (byte[]) files.get(uri.getLastPathSegment())[1]);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
