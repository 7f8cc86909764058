/*
 * Persists one journal as a JSON string in an app-private file named at construction, and turns a
 * loaded journal into ordered maps of offer or asset entities. Writing replaces the whole file.
 * Loading yields an empty object when the file doesn't exist yet. The populate methods convert the
 * object under each top-level key through the matching fromJson.
 */
package com.draratix.android.sdk.utility;

import android.content.Context;

import com.draratix.android.sdk.api.data.AssetCacheEntity;
import com.draratix.android.sdk.api.data.OfferCacheEntity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes one cache journal, a JSON object keyed by offer id or asset key, as a private
 * file on internal storage.
 *
 * @param <T> the entity type the journal holds.
 */
public class CacheSerializer<T> {
    private final Context context;
    private final String fileName;

    public CacheSerializer(Context context, String fileName) {
        // Keeps the application context, so the serializer can outlive the caller's activity.
        this.context = context.getApplicationContext();
        this.fileName = fileName;
    }

    public boolean deleteCacheFile() {
        return context.deleteFile(fileName);
    }

    public void writeCacheJournalToInternalStorage(String journal) throws IOException {
        // MODE_PRIVATE replaces the file's content rather than appending, and the stream is closed
        // even when the write fails.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(journal.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * @return the journal, or an empty object when none has been written yet.
     */
    public JSONObject loadCacheJournalFromDisk(Context context) throws IOException, JSONException {
        // Opens the file through the context passed in, not the stored one.
        final InputStream in;
        try {
            in = context.openFileInput(fileName);
        } catch (FileNotFoundException e) {
            // A missing journal counts as an empty one, so the populate methods then return empty
            // maps.
            return new JSONObject();
        }
        // Malformed content throws JSONException rather than being treated as empty.
        return new JSONObject(new String(Utils.readFully(in), StandardCharsets.UTF_8));
    }

    public Map<String, OfferCacheEntity> populateOfferCacheJournal(JSONObject journal) throws JSONException {
        Map<String, OfferCacheEntity> map = new LinkedHashMap<>();
        for (Iterator<String> keys = journal.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A value that isn't a JSON object throws JSONException, which aborts the whole map;
            // the LinkedHashMap keeps the keys in the order they were iterated.
            map.put(key, OfferCacheEntity.fromJson(journal.getJSONObject(key)));
        }
        return map;
    }

    public Map<String, AssetCacheEntity> populateAssetCacheJournal(JSONObject journal) throws JSONException {
        Map<String, AssetCacheEntity> map = new LinkedHashMap<>();
        for (Iterator<String> keys = journal.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, AssetCacheEntity.fromJson(journal.getJSONObject(key)));
        }
        return map;
    }
}
