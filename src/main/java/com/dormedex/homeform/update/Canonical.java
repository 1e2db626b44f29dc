package com.dormedex.homeform.update;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;

/**
 * The manifest document and the canonical payload that its signature covers. A publisher signs
 * payload(manifest) with the fields set, so it signs exactly what sync verifies.
 */
public final class Canonical {

    public static final class Manifest {
        public String version;
        public int build;
        public List<FileEntry> files = new ArrayList<>();
        /** Base64 Ed25519 signature over payload(); null when the document has none. */
        public String signature;
    }

    public static final class FileEntry {
        /** Relative to the bundle root, with "/" between segments. */
        public String path;
        public int size;
        /** SHA-256 of the file, in hex. */
        public String sha256;
    }

    private Canonical() {}

    /**
     * Parses a manifest document. A malformed document, or a field other than the signature that
     * is missing or of the wrong type, throws a RuntimeException.
     */
    public static Manifest read(String json) {
        JSONTokener tokener = new JSONTokener(json);
        JSONObject o = new JSONObject(tokener);
        if (tokener.nextClean() != 0) throw new JSONException("Text after the manifest");
        Manifest m = new Manifest();
        m.version = o.getString("version");
        m.build = integer(o, "build");
        JSONArray files = o.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            FileEntry e = new FileEntry();
            e.path = f.getString("path");
            e.size = integer(f, "size");
            e.sha256 = f.getString("sha256");
            m.files.add(e);
        }
        m.signature = o.optString("signature", null);
        return m;
    }

    // getInt would accept "14" or 14.5 and cut a long to an int, so only a JSON int is taken.
    private static int integer(JSONObject o, String key) {
        Object value = o.get(key);
        if (!(value instanceof Integer)) throw new JSONException(key + " is not an int");
        return (Integer) value;
    }

    /**
     * The text that the signature covers: every field but the signature, in a fixed order, each
     * string quoted and escaped, so that no two different manifests give the same text.
     */
    public static String payload(Manifest m) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"version\":").append(JSONObject.quote(m.version))
                .append(",\"build\":").append(m.build)
                .append(",\"files\":[");
        for (int i = 0; i < m.files.size(); i++) {
            FileEntry f = m.files.get(i);
            if (i > 0) sb.append(',');
            sb.append("{\"path\":").append(JSONObject.quote(f.path))
                    .append(",\"size\":").append(f.size)
                    .append(",\"sha256\":").append(JSONObject.quote(f.sha256))
                    .append('}');
        }
        return sb.append("]}").toString();
    }
}
