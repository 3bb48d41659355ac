/*
 * Drives the PhotoPicker plugin through the bridge the way the web layer does. It answers the
 * picker activity the plugin launches with content URIs from the in-test Media provider, then
 * checks the JSON answers and the copies left in the cache dir. Before each test, start() opens a
 * fresh MainActivity, registers Media under the media.test authority and adds a photo and a video.
 * The helpers follow one order: send a call, settle, answer the next activity started for a
 * result, then wait for the answer by callback id. copies() counts talvora-pick-* files directly
 * in the cache dir, which shows whether a pick kept or discarded its copies.
 */
package com.talvora.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.talvora.remote.Host;
import com.talvora.remote.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerPluginTest {
    private static final String PLUGIN = "PhotoPicker";

    /** Serves picked items as the media provider would: a type, a display name and the bytes. */
    public static class Media extends ContentProvider {
        /**
         * Keyed by the last path segment of the URI; getType, query and openFile read slots 0, 1
         * and 2. A null type or name is stored as is, which the fallback test relies on. add
         * overwrites an existing id, and these tests never clear the map.
         */
        static final Map<String, String[]> items = new HashMap<>();

        static Uri add(String id, String type, String name, String content) {
            items.put(id, new String[] {type, name, content});
            // The authority here must match the one registered in start(), or the resolver finds
            // no provider for the URI.
            return Uri.parse("content://media.test/" + id);
        }

        @Override public boolean onCreate() {
            return true;
        }

        @Override public String getType(Uri uri) {
            return items.get(uri.getLastPathSegment())[0];
        }

        /**
         * Projection, selection and order are ignored: the cursor always has one row with only the
         * DISPLAY_NAME column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {items.get(uri.getLastPathSegment())[1]});
            return cursor;
        }

        /**
         * Each call writes the item's content to a new temp file and opens it read-only, whatever
         * mode is asked. An item with empty content gives a zero-length stream, as the empty-media
         * case needs.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = File.createTempFile("media", null);
                Files.write(file.toPath(), items.get(uri.getLastPathSegment())[2].getBytes());
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception error) {
                // Rewrapped as unchecked because openFile here declares no checked exception.
                throw new IllegalStateException(error);
            }
        }

        /**
         * The write operations do nothing; the picker path only reads type, name and bytes.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MainActivity activity;
    private Uri photo;
    private Uri video;

    @Before
    public void start() {
        activity = Host.start().get();
        Robolectric.setupContentProvider(Media.class, "media.test");
        photo = Media.add("1", "image/png", "beach.png", "photo-bytes");
        video = Media.add("2", "video/mp4", "clip.mp4", "video-bytes");
    }

    /** Answers the picker that the plugin opened, as the system picker does. */
    private Intent answerPicker(int code, Uri... picked) throws Exception {
        // Settling first lets the plugin's startActivityForResult run before the next started
        // activity is read.
        Host.settle(activity);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        // With picks, data holds the first URI and ClipData holds every URI in order, the first
        // included. For example, (video, photo, video) gives three clip items. With no picks the
        // result intent is empty, which is how the cancel case is sent.
        if (picked.length > 0) {
            result.setData(picked[0]);
            ClipData clip = ClipData.newRawUri(null, picked[0]);
            for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(picked[i]));
            result.setClipData(clip);
        }
        // The result is delivered against the original request intent, so it reaches the plugin's
        // handler for that launch.
        shadowOf(activity).receiveResult(request, code, result);
        return request;
    }

    /**
     * Returns the whole answer, {success, data} or {success, error}, so callers can check either
     * branch.
     */
    private JSONObject pickMany(String options, Uri... picked) throws Exception {
        String id = Host.send(activity, PLUGIN, "pickMany", options);
        answerPicker(Activity.RESULT_OK, picked);
        return Host.answer(activity, id);
    }

    private static String content(JSONObject file) throws Exception {
        // The answer's path is parsed as a Uri and its path part is read, so the value works with
        // or without a file scheme.
        return new String(Files.readAllBytes(new File(Uri.parse(file.getString("path")).getPath()).toPath()));
    }

    private int copies() {
        // Only direct children of the cache dir count, so the nested file in the release test is
        // never counted. list returns null on an I/O error, which counts as 0.
        String[] names = activity.getCacheDir().list((dir, name) -> name.startsWith("talvora-pick-"));
        return names == null ? 0 : names.length;
    }

    @Test
    public void pickOneCopiesTheChosenItemIntoTheCacheDir() throws Exception {
        // The call is only sent, so its picker request stays open for the busy check below.
        String id = Host.send(activity, PLUGIN, "pickOne", "{}");
        Host.settle(activity);
        // A second pickOne while the first is waiting is answered at once with "busy".
        assertEquals("busy", Host.call(activity, PLUGIN, "pickOne", "{}").getJSONObject("error").getString("message"));
        Intent request = answerPicker(Activity.RESULT_OK, video);
        // The single pick uses ACTION_PICK_IMAGES even though a video comes back.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.getAction());
        JSONObject file = Host.answer(activity, id).getJSONObject("data");
        assertEquals("clip.mp4", file.getString("fileName"));
        assertEquals("video/mp4", file.getString("mimeType"));
        // The copy's name is talvora-pick- followed by 36 hex-and-hyphen characters, the length of
        // a UUID's string form.
        assertTrue(new File(Uri.parse(file.getString("path")).getPath()).getName().matches("talvora-pick-[0-9a-f-]{36}"));
        assertEquals("video-bytes", content(file));
    }

    @Test
    public void pickOneCancelledOrWithoutTypeAndName() throws Exception {
        String id = Host.send(activity, PLUGIN, "pickOne", "{}");
        // Answered with RESULT_CANCELED and no data, which yields the "cancelled" error.
        answerPicker(Activity.RESULT_CANCELED);
        assertEquals("cancelled", Host.answer(activity, id).getJSONObject("error").getString("message"));

        id = Host.send(activity, PLUGIN, "pickOne", "{}");
        // Item 3 has no type and no display name, so the answer falls back to photo.jpg and
        // image/jpeg.
        answerPicker(Activity.RESULT_OK, Media.add("3", null, null, "x"));
        JSONObject file = Host.answer(activity, id).getJSONObject("data");
        assertEquals("photo.jpg", file.getString("fileName"));
        assertEquals("image/jpeg", file.getString("mimeType"));
    }

    @Test
    public void pickManyCopiesEachItemOnceInOrder() throws Exception {
        // Three picks with the video twice give two files: the repeat is dropped and first-seen
        // order is kept (clip.mp4, then beach.png). The two 11-byte items total 22 bytes, within
        // maxBytes 1000.
        JSONArray files = pickMany("{\"limit\":3,\"maxBytes\":1000}", video, photo, video)
            .getJSONObject("data").getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("clip.mp4", files.getJSONObject(0).getString("fileName"));
        assertEquals("photo-bytes", content(files.getJSONObject(1)));
        assertEquals(2, copies());
    }

    @Test
    public void pickManyWithALimitOfOneUsesTheSinglePicker() throws Exception {
        String id = Host.send(activity, PLUGIN, "pickMany", "{\"limit\":1}");
        Intent request = answerPicker(Activity.RESULT_OK, photo);
        // With limit 1 the request carries no EXTRA_PICK_IMAGES_MAX extra, yet the answer still
        // holds a files array.
        assertFalse(request.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX));
        JSONArray files = Host.answer(activity, id).getJSONObject("data").getJSONArray("files");
        assertEquals("beach.png", files.getJSONObject(0).getString("fileName"));
    }

    @Test
    public void pickManyKeepsNothingWhenAnyRuleFails() throws Exception {
        Uri empty = Media.add("4", "image/png", "empty.png", "");
        Uri text = Media.add("5", "text/plain", "notes.txt", "text");
        // Each row pairs options with the expected error, and picks[i] is its input. Three items
        // exceed limit 2; photo plus video is 22 bytes, over maxBytes 15; empty.png has zero
        // bytes; notes.txt is text/plain.
        String[][] cases = {
            {"{\"limit\":2}", "Select at most 2 photos/videos. Nothing was uploaded."},
            {"{\"limit\":3,\"maxBytes\":15}", "These files exceed your remaining storage. Choose fewer or smaller files. Nothing was uploaded."},
            {"{\"limit\":3}", "Empty media cannot be uploaded."},
            {"{\"limit\":3}", "Choose supported photos or videos."},
        };
        Uri[][] picks = {{photo, video, text}, {photo, video}, {photo, empty}, {photo, text}};
        for (int i = 0; i < cases.length; i++) {
            JSONObject answer = pickMany(cases[i][0], picks[i]);
            assertEquals(cases[i][1], answer.getJSONObject("error").getString("message"));
            // After every refusal no copy is left behind. The options string labels the failing
            // case.
            assertEquals(cases[i][0], 0, copies());
        }
        // Limit 0, limit 21 and maxBytes 0 are refused with the capacity message. Host.call waits
        // for the answer directly, so no picker is answered.
        for (String bad : new String[] {"{\"limit\":0}", "{\"limit\":21}", "{\"maxBytes\":0}"}) {
            assertEquals("No photo/video capacity is available.",
                Host.call(activity, PLUGIN, "pickMany", bad).getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void releaseDeletesOnlyPickedCopiesInTheCacheDir() throws Exception {
        String path = pickMany("{\"limit\":2}", photo).getJSONObject("data").getJSONArray("files").getJSONObject(0).getString("path");
        String options = new JSONObject().put("path", path).toString();
        assertTrue(Host.call(activity, PLUGIN, "release", options).getBoolean("success"));
        assertEquals(0, copies());
        // Releasing a path that is already gone still succeeds.
        assertTrue(Host.call(activity, PLUGIN, "release", options).getBoolean("success"));

        // The nested file has the prefix but is not directly in the cache dir, and other is in the
        // cache dir without the prefix. Both are refused and left in place.
        File nested = new File(activity.getCacheDir(), "sub/talvora-pick-x");
        File other = new File(activity.getCacheDir(), "other");
        assertTrue(nested.getParentFile().mkdirs() && nested.createNewFile() && other.createNewFile());
        for (File file : new File[] {nested, other}) {
            JSONObject answer = Host.call(activity, PLUGIN, "release", new JSONObject().put("path", file.getPath()).toString());
            assertEquals("Invalid temporary media path", answer.getJSONObject("error").getString("message"));
            assertTrue(file.exists());
        }
        assertEquals("Missing path", Host.call(activity, PLUGIN, "release", "{}").getJSONObject("error").getString("message"));
    }
}
