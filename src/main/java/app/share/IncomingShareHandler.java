/*
 * Saves content shared into the app through SEND and SEND_MULTIPLE intents as drafts on disk, and
 * reads one draft back. dispatchShare copies a share intent, resets the original and queues a
 * ShareTask on one shared executor. saveShare gathers deduplicated text and content URIs, then
 * copies up to ten attachments through saveAttachment under per-file and total size limits. It
 * writes share.json and file-N entries into a hidden directory, which is renamed to its UUID only
 * when complete. loadDraft accepts only directories with canonical UUID names, so it never reads a
 * half-written hidden directory.
 */
package app.share;

import ai.potom.app.MainActivity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.lifecycle.IoErrors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.plugin.MultiCallback;

import host.Lifecycle;
import checks.Equality;
import files.FileUtils;
import text.StringUtils;
import core.Pair;
import core.Failure;
import collections.CollectionUtils;
import collections.EmptyValues;
import collections.MapUtils;
import util.RangeUtils;
import ranges.IntRange;

public final class IncomingShareHandler {
    /**
     * There is one thread for the whole class, so shares queued by any handler are processed one
     * at a time, in the order they were dispatched.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final Activity activity;
    public final Lifecycle scope;
    public final ContentResolver resolver;
    public final File draftsDir;

    public IncomingShareHandler(MainActivity activity, Lifecycle scope) {
        this.activity = activity;
        this.scope = scope;
        this.resolver = activity.getContentResolver();
        // Drafts are kept under the no-backup files directory, one subdirectory per share.
        this.draftsDir = new File(activity.getNoBackupFilesDir(), "incoming-shares");

        scope.addListener(new MultiCallback(this, 4));
    }

    /**
     * Returns true only if the string parses and equals the parsed UUID's canonical form. An
     * uppercase UUID parses but prints in lowercase, so it fails. A ".<uuid>" name also fails
     * because a canonical UUID never starts with a dot.
     */
    public static boolean isUuid(String string) {
        Object matches;

        try {
            matches = Equality.areEqual(UUID.fromString(string).toString(), string);
        } catch (Throwable e) {
            matches = new Failure(e);
        }

        return (Boolean) (matches instanceof Failure ? false : matches);
    }

    /**
     * http and https links become text unless some earlier text already contains them. Content
     * URIs become attachment candidates, and a null or any other scheme is dropped.
     */
    public static final void collectUri(LinkedHashSet<String> texts, LinkedHashSet<Uri> uris, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null)
            return;

        switch (scheme) {
            case "http":
            case "https":
                // Links already contained in a shared text are not added again.
                if (!texts.isEmpty()) {
                    for (String text : texts) {
                        if (StringUtils.contains(text, uri.toString()))
                            return;
                    }
                }

                addText(texts, uri.toString());

                break;
            case "content":
                uris.add(uri);

                break;
        }
    }

    /**
     * Trims the value and keeps it only if non-empty; null counts as empty. The LinkedHashSet
     * keeps first-seen order and drops exact repeats.
     */
    public static final void addText(LinkedHashSet<String> texts, CharSequence string) {
        String text = (string != null) ? StringUtils.trim(string).toString() : null;

        if (text == null)
            text = "";

        if (text.length() > 0)
            texts.add(text);
    }

    public final JSONObject saveAttachment(Uri source, File target, long remaining)
            throws IOException, JSONException {

        // When the budget is used up, the source is never opened, and the caller counts the URI as
        // skipped.
        if (remaining == 0)
            return null;

        String name = null;

        String[] projection = { OpenableColumns.DISPLAY_NAME };

        try (Cursor cursor = resolver.query(source, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }

        if (name == null) {
            name = "";
        }

        // Keeps the last segment after either separator and caps it at 200 chars, so "a/b\c.pdf"
        // becomes "c.pdf".
        name = StringUtils.substringAfterLast(name, '/', name);
        name = StringUtils.take(StringUtils.substringAfterLast(name, '\\', name), 200);

        // A name without a dot gives an empty extension, which is no key of mimeTypes.
        String extension = StringUtils.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT);

        String mime = resolver.getType(source);

        if (mime != null) {
            // Drops MIME parameters after ';', so "text/plain; charset=utf-8" becomes "text/plain"
            // before matching.
            int i = StringUtils.indexOf(mime, ';', 0, 6);

            if (i != -1) {
                mime = mime.substring(0, i);
            }

            mime = mime.toLowerCase(Locale.ROOT);
        }

        Map.Entry<String, String> entry = null;

        // Reverse lookup: the first table entry whose MIME equals the reported type.
        for (Map.Entry<String, String> candidate : ((Map<String, String>) mimeTypes).entrySet()) {
            if (Equality.areEqual(candidate.getValue(), mime)) {
                entry = candidate;
                break;
            }
        }

        // The extension decides first, so "photo.JPG" is stored as image/jpeg whatever the
        // resolver reports. The reported MIME is used only for unknown extensions, and a source
        // matching neither is rejected.
        String resolvedMime = ((Map<String, String>) mimeTypes).get(extension);
        if (resolvedMime == null && (resolvedMime = (entry != null) ? entry.getValue() : null) == null)
            return null;

        // entry cannot be null here, because that case returned above. Example: name "scan"
        // reported as "application/pdf" resolves to extension "pdf" and is renamed "scan.pdf"; a
        // blank name becomes "file.pdf".
        String resolvedExtension = ((Map<String, String>) mimeTypes).containsKey(extension) ? extension : entry.getKey();

        if (!((Map<String, String>) mimeTypes).containsKey(extension))
            name = (StringUtils.isBlank(name) ? "file" : name) + "." + resolvedExtension;

        long size = 0L;

        {
            InputStream in = resolver.openInputStream(source);

            if (in != null)
                try (InputStream input = in) {
                    try (FileOutputStream output = new FileOutputStream(target)) {
                        // Copies in 64 KiB chunks and checks the running total before each write,
                        // so at most remaining bytes reach the target.
                        byte[] bytes = new byte[65536];

                        int n;

                        while ((n = in.read(bytes)) != -1) {
                            size += n;

                            // Too large: the caller discards the partial file.
                            if (size > remaining)
                                return null;

                            output.write(bytes, 0, n);
                        }
                    }
                }
        }

        // A null stream from the resolver or an empty source gives no attachment.
        if (size == 0L)
            return null;

        return new JSONObject()
                .put("name", name)
                .put("mime", resolvedMime);
    }

    public final Map<String, Object> loadDraft() throws JSONException {
        File[] directories = draftsDir.listFiles();
        if (directories == null) {
            // A missing drafts directory lists as null and is treated as having no drafts.
            directories = new File[0];
        }

        List<File> drafts = new ArrayList<>();

        for (File directory : directories) {
            if (directory.isDirectory()) {
                String name = directory.getName();

                if (isUuid(name))
                    drafts.add(directory);
            }
        }

        // Sorts by directory name, descending; the loop returns the first draft that parses.
        drafts = CollectionUtils.sortedWith(drafts,
                (File directory, File directory2) -> directory2.getName().compareTo(directory.getName()));

        for (File directory : drafts) {
            Object parsed;

            try {
                File file = new File(directory, "share.json");

                parsed = new JSONObject(FileUtils.readText(file));
            } catch (Throwable e) {
                parsed = new Failure(e);
            }

            if (parsed instanceof Failure) {
                parsed = null;
            }

            JSONObject json = (JSONObject) parsed;

            // Unreadable drafts are removed.
            if (json == null) {
                FileUtils.deleteRecursively(directory);

                continue;
            }

            // A share.json without a files array throws JSONException out of loadDraft; such a
            // draft is not deleted as unreadable.
            JSONArray files = json.getJSONArray("files");

            List<Map<String, Object>> attachments = new ArrayList<>();

            IntRange range = RangeUtils.until(0, files.length());

            for (int i : range) {
                Object loaded;

                try {
                    JSONObject attachment = files.getJSONObject(i);

                    Pair<String, String> name = new Pair<>("name", attachment.getString("name"));

                    Pair<String, String> mime = new Pair<>("mime", attachment.getString("mime"));

                    // file-i belongs to the i-th entry of files, matching how saveShare numbers
                    // them.
                    byte[] bytes = FileUtils.readBytes(new File(directory, "file-" + i));

                    Pair<String, byte[]> data = new Pair<>("bytes", bytes);

                    loaded = MapUtils.mapOf(name, mime, data);
                } catch (Throwable e) {
                    loaded = new Failure(e);
                }

                if (loaded instanceof Failure) {
                    loaded = null;
                }

                Map<String, Object> loadedAttachment = (Map<String, Object>) loaded;

                // Attachments whose entry or bytes fail to load are left out and counted below.
                if (loadedAttachment != null) {
                    attachments.add(loadedAttachment);
                }
            }

            Pair<String, String> id = new Pair<>("id", directory.getName());

            Pair<String, String> text = new Pair<>("text", json.getString("text"));

            Pair<String, List<Map<String, Object>>> filesEntry = new Pair<>("files", attachments);

            Pair<String, Integer> skipped = new Pair<>("skipped",
                    Integer.valueOf(json.getInt("skipped") + files.length() - attachments.size()));

            // Only the first readable draft is returned; null when there is none.
            return MapUtils.mapOf(id, text, filesEntry, skipped);
        }

        return null;
    }

    public final void dispatchShare(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (action == null)
            return;

        if (action.equals("android.intent.action.SEND")
                || action.equals("android.intent.action.SEND_MULTIPLE")) {

            // The copy keeps the share data for the background task.
            Intent share = new Intent(intent);

            // The original intent is reset to MAIN with no data, so it no longer reads as a share.
            intent.setAction("android.intent.action.MAIN");
            intent.setData(null);

            executor.execute(new ShareTask(6, this, share));
        }
    }

    public final void saveShare(Intent intent) {
        try {
            LinkedHashSet<String> texts = new LinkedHashSet<>();

            LinkedHashSet<Uri> uris = new LinkedHashSet<>();

            // EXTRA_TEXT is read first, so links it contains suppress the same link arriving later
            // as a URI.
            addText(texts, intent.getCharSequenceExtra("android.intent.extra.TEXT"));

            Uri data = intent.getData();

            if (data != null)
                collectUri(texts, uris, data);

            if (Equality.areEqual(intent.getAction(), "android.intent.action.SEND_MULTIPLE")) {
                List<Uri> streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");

                // A missing stream list adds nothing.
                uris.addAll((Collection) (streams == null ? EmptyValues.EMPTY_LIST : streams));
            } else {
                Uri uri = intent.getParcelableExtra("android.intent.extra.STREAM");

                if (uri != null)
                    uris.add(uri);
            }

            ClipData clipData = intent.getClipData();

            int items = (clipData != null) ? clipData.getItemCount() : 0;

            for (int i = 0; i < items; i++) {
                ClipData.Item item = clipData.getItemAt(i);

                addText(texts, item.getText());

                Uri uri = item.getUri();

                if (uri != null)
                    collectUri(texts, uris, uri);
            }

            // The subject is used only when no other text was found.
            if (texts.isEmpty())
                addText(texts, intent.getCharSequenceExtra("android.intent.extra.SUBJECT"));

            // Texts are joined in first-seen order with a blank line between them.
            String text = CollectionUtils.joinToString(texts, "\n\n", null, null, null, 62);

            String id = UUID.randomUUID().toString();

            // The draft is written to a hidden directory and renamed once complete.
            File directory = new File(draftsDir, '.' + id);

            if (!directory.mkdirs()) {
                IoErrors.raise("Could not create draft");

                return;
            }

            try {
                JSONArray payloads = new JSONArray();

                int skipped = 0;

                // The total budget is 14 MiB across all attachments, and each file is capped at 10
                // MiB below.
                long budget = 14680064L;

                for (Uri uri : uris) {
                    // The file is named by the count of saved payloads, so a skipped URI's index
                    // is reused and file-N stays aligned with files[N].
                    File file = new File(directory, "file-" + payloads.length());

                    JSONObject payload = null;

                    // At most ten attachments are kept, and only content URIs are copied; stream
                    // URIs with other schemes are counted as skipped.
                    if (payloads.length() < 10 && Equality.areEqual(uri.getScheme(), "content")) {
                        Object saved;

                        try {
                            // Each file may take 10 MiB or what is left of the budget, whichever
                            // is smaller; after a 9 MiB file the next one is capped at 5 MiB.
                            saved = saveAttachment(uri, file, Math.min(10485760L, budget));
                        } catch (Throwable e) {
                            saved = new Failure(e);
                        }

                        payload = (JSONObject) (saved instanceof Failure ? null : saved);
                    }

                    if (payload == null) {
                        // Removes any partial copy left by an oversized, failed or rejected
                        // attachment.
                        file.delete();

                        skipped++;

                        continue;
                    }

                    payloads.put(payload);

                    // A saved file never exceeds the cap passed in, so budget never drops below
                    // zero.
                    budget -= file.length();
                }

                // A share with no text and no attachments still records one skipped item.
                if (text.length() == 0 && payloads.length() == 0 && skipped == 0)
                    skipped = 1;

                // Long text keeps its first and last 32000 chars around a marker, so a 100000-char
                // text shrinks to 64000 chars plus the marker.
                if (text.length() > 64000) {
                    String prefix = StringUtils.take(text, 32000);

                    String suffix = StringUtils.takeLast(text, 32000);

                    text = prefix + "\n\n[\u2026]\n\n" + suffix;
                }

                File file = new File(directory, "share.json");

                JSONObject metadata = new JSONObject()
                        .put("text", text)
                        .put("files", payloads)
                        .put("skipped", skipped);

                String json = metadata.toString();

                FileUtils.writeText(file, json);

                // The rename makes the draft visible to loadDraft under its plain UUID name.
                if (!directory.renameTo(new File(draftsDir, id))) {
                    throw new IOException("Could not save draft");
                }
            } finally {
                // After a successful rename the hidden path is gone. On any earlier failure, the
                // partial hidden draft is deleted here.
                if (directory.exists()) {
                    FileUtils.deleteRecursively(directory);
                }
            }
        } catch (Throwable e) {
            // Any failure, checked or not, propagates to the caller unchanged.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, including checked exceptions, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is. The
        // RuntimeException return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }

    /**
     * Keys are lowercase extensions. jpg and jpeg share image/jpeg, so the reverse lookup in
     * saveAttachment takes whichever of them it reaches first.
     */
    public static final Object mimeTypes = MapUtils.mapOf(
            new Pair<>("jpg", "image/jpeg"),
            new Pair<>("jpeg", "image/jpeg"),
            new Pair<>("png", "image/png"),
            new Pair<>("webp", "image/webp"),
            new Pair<>("heic", "image/heic"),
            new Pair<>("heif", "image/heif"),
            new Pair<>("pdf", "application/pdf"),
            new Pair<>("doc", "application/msword"),
            new Pair<>("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
            new Pair<>("xls", "application/vnd.ms-excel"),
            new Pair<>("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
            new Pair<>("txt", "text/plain"),
            new Pair<>("md", "text/markdown"),
            new Pair<>("csv", "text/csv")
    );
}
