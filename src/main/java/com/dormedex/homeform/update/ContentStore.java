package com.dormedex.homeform.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The content store under dataDir: the live bundle in current/, the next one staged in incoming/.
 */
public final class ContentStore {

    /** Holds the build of the bundle in its folder. */
    private static final String BUILD_FILE = ".build";

    private ContentStore() {}

    public static File current(File dataDir) {
        return new File(dataDir, "current");
    }

    public static File incoming(File dataDir) {
        return new File(dataDir, "incoming");
    }

    /** Empties and creates the incoming area. */
    public static void resetIncoming(File dataDir) throws IOException {
        File incoming = incoming(dataDir);
        deleteRecursively(incoming);
        if (!incoming.mkdirs()) throw new IOException("Cannot create " + incoming);
    }

    /** True only for a relative path that stays under its root. */
    public static boolean isSafeRelative(String path) {
        if (path.indexOf('\\') >= 0) return false;
        // An empty or absolute path yields an empty segment.
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return false;
        }
        return true;
    }

    /** The file for a safe relative path under root, with its parent folders created. */
    public static File resolve(File root, String path) throws IOException {
        File file = new File(root, path);
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
        return file;
    }

    /** The build installed in bundleDir, 0 when there is none. */
    public static int readBuild(File bundleDir) throws IOException {
        File file = new File(bundleDir, BUILD_FILE);
        if (!file.isFile()) return 0;
        return Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
    }

    /**
     * Records build in incoming and makes incoming the current bundle by renames. If that fails,
     * the old bundle stays live and this throws.
     */
    public static void commit(File dataDir, int build) throws IOException {
        File incoming = incoming(dataDir);
        File current = current(dataDir);
        File previous = new File(dataDir, "previous");
        try (FileOutputStream out = new FileOutputStream(new File(incoming, BUILD_FILE))) {
            out.write(Integer.toString(build).getBytes(StandardCharsets.UTF_8));
        }
        deleteRecursively(previous);
        if (current.exists() && !current.renameTo(previous)) throw new IOException("Cannot retire " + current);
        if (!incoming.renameTo(current)) {
            previous.renameTo(current);
            throw new IOException("Cannot install " + incoming);
        }
        deleteRecursively(previous);
    }

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }
}
