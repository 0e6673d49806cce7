/*
 * Robolectric tests of incoming shares. Intents carrying text and content URIs served by TestFiles
 * become drafts. The share channel's next and remove calls are checked for trimming, file naming,
 * size and count limits, skipped counts and corrupt drafts.
 */
package ai.potom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.share.IncomingShareHandler;
import calls.ChannelResult;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Before
    public void serveFiles() {
        // Serves TestFiles under the authority test.files before each test.
        Robolectric.setupContentProvider(TestFiles.class, "test.files");
    }

    /** Also the README's start: prints what "next" answers for the text given as -Dshare.text. */
    @Test
    public void sharedTextAndFileBecomeTheNextDraft() throws Exception {
        // The text comes from a system property, defaulting to hello. It is sent padded with a
        // space and a newline, and the draft must hold it trimmed.
        String text = System.getProperty("share.text", "hello");
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " " + text + "\n")
                .putExtra(Intent.EXTRA_STREAM, TestFiles.add("pic.png", "image/png", new byte[] {1, 2, 3}));
        MainActivity app = Robolectric.buildActivity(MainActivity.class, send).setup().get();

        Map<String, Object> draft = (Map<String, Object>) call(app, "next", null);
        System.out.println(new JSONObject(draft));

        assertEquals(text.trim(), draft.get("text"));
        assertEquals(0, draft.get("skipped"));
        Map<String, Object> file = ((List<Map<String, Object>>) draft.get("files")).get(0);
        assertEquals("pic.png", file.get("name"));
        assertEquals("image/png", file.get("mime"));
        assertEquals(3, ((byte[]) file.get("bytes")).length);
        // After the share is taken, the activity's intent action reads ACTION_MAIN.
        assertEquals(Intent.ACTION_MAIN, app.getIntent().getAction());
    }

    @Test
    public void channelAnswersNextAndRemove() throws Exception {
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(TestFiles.add("a.pdf", "application/pdf", new byte[] {1}));
        streams.add(TestFiles.add("b", "text/csv", new byte[] {2}));
        Intent multi = new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_TEXT, "see https://x.test/a")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        // The clip data repeats the URL from the text; only the two streams become files.
        multi.setClipData(ClipData.newRawUri("", Uri.parse("https://x.test/a")));
        MainActivity app = Robolectric.buildActivity(MainActivity.class, multi).setup().get();

        Map<String, Object> draft = (Map<String, Object>) call(app, "next", null);
        assertEquals("see https://x.test/a", draft.get("text"));
        List<Map<String, Object>> files = (List<Map<String, Object>>) draft.get("files");
        // A file named b with type text/csv takes its extension from the type and becomes b.csv.
        assertEquals("b.csv", files.get(1).get("name"));
        assertEquals(2, files.size());

        // A remove id with ../ in front answers null but deletes nothing: next still gives the
        // same draft.
        assertNull(call(app, "remove", "../" + draft.get("id")));
        assertEquals(draft.get("id"), ((Map<String, Object>) call(app, "next", null)).get("id"));
        // Removing by the real id leaves no drafts, so next answers null.
        assertNull(call(app, "remove", draft.get("id")));
        assertNull(call(app, "next", null));
        assertEquals("notImplemented", call(app, "open", null));
    }

    @Test
    public void draftRules() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A share with no text, subject or stream gives empty text and counts one skipped item.
        Map<String, Object> empty = share(app, new Intent(Intent.ACTION_SEND));
        assertEquals("", empty.get("text"));
        assertEquals(1, empty.get("skipped"));

        // With no text, the subject becomes the draft text.
        assertEquals("topic", share(app, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "topic")).get("text"));

        String text = share(app, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "x".repeat(100000))).get("text").toString();
        // 100000 characters are cut to 64000 and followed by the 7-character marker, 64007 in all.
        assertEquals(64000 + "\n\n[\u2026]\n\n".length(), text.length());

        // 12 files of 1 MiB: 10 kept. An unknown type and a file over 10 MiB are skipped too.
        ArrayList<Uri> streams = new ArrayList<>();
        for (int i = 0; i < 12; i++)
            streams.add(TestFiles.add(i + ".jpg", "image/jpeg", new byte[1 << 20]));
        // Each file is 1 << 20 bytes; ten are kept and the other two count as skipped.
        Map<String, Object> many = share(app, new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        assertEquals(10, ((List<?>) many.get("files")).size());
        assertEquals(2, many.get("skipped"));

        streams.clear();
        streams.add(TestFiles.add("x.bin", "application/octet-stream", new byte[] {1}));
        // (10 << 20) + 1 bytes is one byte over 10 MiB; together with the octet-stream file, this
        // makes two skipped.
        streams.add(TestFiles.add("big.png", "image/png", new byte[(10 << 20) + 1]));
        Map<String, Object> skipped = share(app, new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        assertEquals(2, skipped.get("skipped"));

        // A draft folder whose share.json cannot be parsed is dropped: next answers null and the
        // folder is deleted.
        File broken = new File(app.shares.draftsDir, UUID.randomUUID().toString());
        broken.mkdirs();
        Files.write(new File(broken, "share.json").toPath(), "{".getBytes());
        assertNull(call(app, "next", null));
        assertFalse(broken.exists());
    }

    /** Shares the intent, answers the draft it made, and removes that draft. */
    private static Map<String, Object> share(MainActivity app, Intent intent) throws Exception {
        // Each case goes to the same running activity through onNewIntent.
        app.onNewIntent(intent);
        Map<String, Object> draft = (Map<String, Object>) call(app, "next", null);
        // Removing the draft stops the next case's call from seeing this one.
        call(app, "remove", draft.get("id"));
        return draft;
    }

    /** Plays the Dart side: calls the share channel and waits for the answer. */
    static Object call(MainActivity app, String method, Object arguments) throws Exception {
        Object[] answer = new Object[1];
        // Stores the reply in answer[0]: a result as is, an error as "code: message" and
        // notImplemented as that word.
        app.shareChannel.invoke(method, arguments, new ChannelResult() {
            public void success(Object result) {
                answer[0] = result;
            }

            public void error(String code, String message, Object details) {
                answer[0] = code + ": " + message;
            }

            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        // Waiting for an empty task on the handler's executor lets share work queued before it
        // finish first, provided the executor runs its tasks one at a time in order.
        IncomingShareHandler.executor.submit(() -> { }).get();
        return answer[0];
    }
}
