/*
 * Copies photos or videos chosen in the Android system picker into private cache files and returns
 * their file URIs, names and MIME types to JavaScript. pickOne and pickMany store the call in a
 * single pending slot and launch a picker registered in load; the picker callback clears that slot
 * and copies the media off the callback, either inline for one item or through readBatch. Only one
 * pick can be in flight, because a second request while the slot is held is rejected with "busy".
 * release deletes a returned cache file, but only one that carries the copy prefix directly inside
 * the cache directory.
 */
package com.talvora.photopicker;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@CapacitorPlugin(name = "PhotoPicker")
public class PhotoPickerPlugin extends Plugin {
  /**
   * Per-item cap of 268,435,456 bytes (256 MiB), applied to each copied file on both paths.
   */
  private final long maxBytes = 256L * 1024L * 1024L;
  /**
   * Upper bound for a whole batch (512 MiB). pickMany can lower it but never raise it.
   */
  private final long batchBudget = 512L * 1024L * 1024L;
  private final int maxBatchItems = 20;
  private ActivityResultLauncher<PickVisualMediaRequest> pickerLauncher;
  /**
   * One launcher per item limit from 2 to maxBatchItems, because PickMultipleVisualMedia takes its
   * maximum at registration and cannot change it per launch.
   */
  private final Map<Integer, ActivityResultLauncher<PickVisualMediaRequest>> multipleLaunchers = new HashMap<>();
  /**
   * Shared between the pick methods and the picker callbacks. Non-null means a picker is open.
   * Each callback reads it and clears it before doing any other work.
   */
  private PluginCall pendingCall;
  private boolean pendingMany;
  private int pendingLimit = 1;
  private long pendingBudget = maxBytes;

  @Override
  public void load() {
    // Registration happens in load because AndroidX requires launchers to be registered before the
    // activity is started, not lazily at pick time.
    for (int limit = 2; limit <= maxBatchItems; limit += 1) {
      ActivityResultLauncher<PickVisualMediaRequest> launcher = getActivity().registerForActivityResult(
        new ActivityResultContracts.PickMultipleVisualMedia(limit),
        uris -> {
        // The pending values are snapshotted before pendingCall is cleared, so the background copy
        // keeps the limit and budget for this call even after a new pick starts.
        PluginCall call = pendingCall;
        int expectedLimit = pendingLimit;
        long budget = pendingBudget;
        pendingCall = null;
        // A result with no pending call is ignored, so the callback does nothing when no pick is
        // waiting for it.
        if (call == null) return;
        if (uris.isEmpty()) {
          call.reject("cancelled");
          return;
        }
        // A second check of the picker's own maximum. With pendingLimit 3, a four-item result is
        // rejected and nothing is copied.
        if (uris.size() > expectedLimit) {
          call.reject("Select at most " + expectedLimit + " photos/videos. Nothing was uploaded.");
          return;
        }
        getBridge().execute(() -> readBatch(call, uris, budget));
      });
      multipleLaunchers.put(limit, launcher);
    }
    pickerLauncher = getActivity().registerForActivityResult(
      new ActivityResultContracts.PickVisualMedia(),
      new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri uri) {
          // The single picker serves both pickOne and pickMany (limit 1, or no system photo
          // picker), so pendingMany decides how the result is handled.
          PluginCall call = pendingCall;
          boolean many = pendingMany;
          long budget = pendingBudget;
          pendingCall = null;
          if (call == null) return;
          if (uri == null) {
            call.reject("cancelled");
            return;
          }

          // A pickMany result goes through readBatch even for one item, so it gets the batch
          // checks and the {files: [...]} result shape rather than a flat object.
          if (many) {
            getBridge().execute(() -> readBatch(call, Collections.singletonList(uri), budget));
          } else {
            getBridge().execute(() -> {
            File outputFile = null;
            try {
              ContentResolver resolver = getContext().getContentResolver();
              String mimeType = resolver.getType(uri);
              // Unlike readBatch, this path accepts any MIME type and falls back to image/jpeg
              // when the resolver reports none.
              if (mimeType == null || mimeType.trim().isEmpty()) mimeType = "image/jpeg";
              String fileName = queryDisplayName(resolver, uri);
              if (fileName == null || fileName.trim().isEmpty()) fileName = mimeType.startsWith("video/") ? "video.mp4" : "photo.jpg";
              // The "talvora-pick-" prefix and a direct cache-dir parent are what release()
              // checks before deleting.
              outputFile = new File(getContext().getCacheDir(), "talvora-pick-" + UUID.randomUUID());
              try (InputStream input = resolver.openInputStream(uri); FileOutputStream output = new FileOutputStream(outputFile)) {
                if (input == null) throw new Exception("Cannot open selected media");
                byte[] buffer = new byte[64 * 1024];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                  total += read;
                  // The check runs before the write, so the cache file never holds more than
                  // maxBytes. The catch below deletes it again in any case.
                  if (total > maxBytes) {
                    outputFile.delete();
                    throw new Exception("Maximum file size is 256 MB");
                  }
                  output.write(buffer, 0, read);
                }
              }
              JSObject result = new JSObject();
              result.put("path", Uri.fromFile(outputFile).toString());
              result.put("fileName", fileName);
              result.put("mimeType", mimeType);
              call.resolve(result);
            } catch (Exception error) {
              // Removes a partially written copy after any failure, including a null input stream
              // or a read error.
              if (outputFile != null) outputFile.delete();
              call.reject("read_failed: " + error.getMessage());
            }
            });
          }
        }
      }
    );
  }

  @PluginMethod
  public void pickOne(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // Runs on the UI thread, as do the picker callbacks, so checking and setting pendingCall
      // here never interleaves with a callback clearing it.
      if (pendingCall != null) {
        call.reject("busy");
        return;
      }
      pendingCall = call;
      pendingMany = false;
      try {
        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
          .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
          .build();
        pickerLauncher.launch(request);
      } catch (Exception error) {
        pendingCall = null;
        call.reject(error.getMessage());
      }
    });
  }

  @PluginMethod
  public void pickMany(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (pendingCall != null) {
        call.reject("busy");
        return;
      }
      int limit = call.getInt("limit", maxBatchItems);
      double requestedBudget = call.getDouble("maxBytes", (double) batchBudget);
      // Validates before taking the pending slot, so a rejected request leaves the plugin free. A
      // limit of 0 or 21, NaN, Infinity, or a budget below 1 are all refused.
      if (limit < 1 || limit > maxBatchItems || !Double.isFinite(requestedBudget) || requestedBudget < 1) {
        call.reject("No photo/video capacity is available.");
        return;
      }
      pendingCall = call;
      pendingMany = true;
      pendingLimit = limit;
      // The double is truncated, then capped. For example, maxBytes 1e9 gives 536,870,912, and 1.9
      // gives a budget of 1 byte.
      pendingBudget = Math.min(batchBudget, (long) requestedBudget);
      try {
        PickVisualMediaRequest.Builder builder = new PickVisualMediaRequest.Builder()
          .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE);
        if (limit == 1 || !ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getContext())) {
          // Single-item picker when only one item is wanted or the system photo picker is unavailable.
          pickerLauncher.launch(builder.build());
        } else {
          // The map has an entry for every limit from 2 to 20, and the range check above
          // guarantees that limit is one of them.
          multipleLaunchers.get(limit).launch(builder.setMaxItems(limit).build());
        }
      } catch (Exception error) {
        pendingCall = null;
        call.reject(error.getMessage());
      }
    });
  }

  @PluginMethod
  public void release(PluginCall call) {
    try {
      String path = call.getString("path");
      if (path == null) throw new Exception("Missing path");
      Uri uri = Uri.parse(path);
      File file = new File(uri.getPath());
      // Canonical paths resolve "..", so a path such as cache/x/../../secret cannot pass the
      // prefix test.
      String expectedPrefix = getContext().getCacheDir().getCanonicalPath() + File.separator + "talvora-pick-";
      // The parent check also rejects names nested under a prefixed directory. For example,
      // cache/talvora-pick-a/b matches the prefix but fails because its parent is not the cache
      // directory.
      if (!file.getCanonicalPath().startsWith(expectedPrefix) || !file.getParentFile().getCanonicalPath().equals(getContext().getCacheDir().getCanonicalPath())) {
        throw new Exception("Invalid temporary media path");
      }
      // A file that is already gone still resolves, so releasing the same path twice succeeds.
      if (file.exists() && !file.delete()) throw new Exception("Could not remove temporary media");
      call.resolve();
    } catch (Exception error) {
      call.reject(error.getMessage());
    }
  }

  /**
   * Copies every URI or none. Any failure deletes every file created so far and rejects with the
   * failure's message. The budget counts bytes across all items, while maxBytes limits each item
   * on its own.
   */
  private void readBatch(PluginCall call, List<Uri> uris, long budget) {
    List<File> created = new ArrayList<>();
    try {
      ContentResolver resolver = getContext().getContentResolver();
      JSArray files = new JSArray();
      long total = 0;
      // LinkedHashSet drops a URI returned twice but keeps the picker's order. A URI that appears
      // twice is copied, and counted against the budget, only once.
      for (Uri uri : new LinkedHashSet<>(uris)) {
        String mimeType = resolver.getType(uri);
        if (mimeType == null || (!mimeType.startsWith("image/") && !mimeType.startsWith("video/"))) {
          throw new Exception("Choose supported photos or videos.");
        }
        String fileName = queryDisplayName(resolver, uri);
        if (fileName == null || fileName.trim().isEmpty()) fileName = mimeType.startsWith("video/") ? "video.mp4" : "photo.jpg";
        File outputFile = new File(getContext().getCacheDir(), "talvora-pick-" + UUID.randomUUID());
        // The file is recorded before it is opened, so the cleanup below also removes a partial
        // copy from a failed item.
        created.add(outputFile);
        try (InputStream input = resolver.openInputStream(uri); FileOutputStream output = new FileOutputStream(outputFile)) {
          if (input == null) throw new Exception("Cannot open selected media.");
          byte[] buffer = new byte[64 * 1024];
          long itemTotal = 0;
          int read;
          while ((read = input.read(buffer)) != -1) {
            itemTotal += read;
            // Running totals. For example, with a 100 MB budget, items of 60 MB and 50 MB fail
            // while reading the second item, and both copies are deleted.
            total += read;
            if (itemTotal > maxBytes) throw new Exception("Maximum file size is 256 MB.");
            if (total > budget) throw new Exception("These files exceed your remaining storage. Choose fewer or smaller files. Nothing was uploaded.");
            output.write(buffer, 0, read);
          }
          // A zero-byte item fails the whole batch, and its empty copy is deleted with the rest.
          if (itemTotal == 0) throw new Exception("Empty media cannot be uploaded.");
        }
        JSObject file = new JSObject();
        file.put("path", Uri.fromFile(outputFile).toString());
        file.put("fileName", fileName);
        file.put("mimeType", mimeType);
        files.put(file);
      }
      JSObject result = new JSObject();
      result.put("files", files);
      call.resolve(result);
    } catch (Exception error) {
      for (File file : created) file.delete();
      call.reject(error.getMessage());
    }
  }

  /**
   * Returns OpenableColumns.DISPLAY_NAME from the first row, or null when the query fails, returns
   * no rows or has no such column. Callers then substitute a generic name.
   */
  private static String queryDisplayName(ContentResolver resolver, Uri uri) {
    Cursor cursor = null;
    try {
      cursor = resolver.query(uri, null, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (column >= 0) return cursor.getString(column);
      }
    } catch (Exception ignored) {
    } finally {
      if (cursor != null) cursor.close();
    }
    return null;
  }
}
