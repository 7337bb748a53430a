/*
 * Stand-in for the social network's API server (not the real service): its in-memory data.
 */
package standin.api;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tables of JSON rows, by name, seeded from every *.json file of the data folder (each file an
 * object: table name -> array of rows). The server runs each method call holding this object's
 * lock and calls notifyAll() after it, so a waiting reader (long poll) can wait() on it.
 */
public class Store {
    final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();

    /** Loads the seed files of a folder, in name order. */
    public synchronized void load(File dir) throws IOException, JSONException {
        File[] files = dir.listFiles();
        if (files == null)
            throw new IOException("No stand-in data folder: " + dir.getAbsolutePath());
        Arrays.sort(files);
        for (File f : files) {
            if (!f.getName().endsWith(".json"))
                continue;
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray rows = seed.getJSONArray(name);
                for (int i = 0; i < rows.length(); i++)
                    table(name).add(rows.getJSONObject(i));
            }
        }
    }

    /** The rows of a table (created empty when unknown); callers hold the store's lock. */
    public synchronized List<JSONObject> table(String name) {
        List<JSONObject> t = tables.get(name);
        if (t == null)
            tables.put(name, t = new ArrayList<JSONObject>());
        return t;
    }

    /** The row whose "id" is id, or null. */
    public synchronized JSONObject find(String table, long id) {
        return first(table, "id", id);
    }

    /** The first row whose column equals value (compared as text), or null. */
    public synchronized JSONObject first(String table, String column, Object value) {
        for (JSONObject row : table(table))
            if (String.valueOf(value).equals(row.optString(column)))
                return row;
        return null;
    }

    /** The rows whose column equals value (compared as text), in table order. */
    public synchronized List<JSONObject> where(String table, String column, Object value) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject row : table(table))
            if (String.valueOf(value).equals(row.optString(column)))
                found.add(row);
        return found;
    }

    /** One more than the largest "id" of the table. */
    public synchronized long nextId(String table) {
        long max = 0;
        for (JSONObject row : table(table))
            max = Math.max(max, row.optLong("id"));
        return max + 1;
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A page of a list in the API's form: {"count": all, "items": [offset, offset+count)}. */
    public static JSONObject page(List<?> all, int offset, int count) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = Math.max(0, offset); i < all.size() && i < offset + count; i++)
            items.put(all.get(i));
        return new JSONObject().put("count", all.size()).put("items", items);
    }
}
