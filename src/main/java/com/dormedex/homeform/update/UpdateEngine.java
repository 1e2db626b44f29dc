/*
 * Fetches a manifest from the update origin, checks its Ed25519 signature over a canonical
 * payload, and installs the listed files only when the manifest's build is newer than the
 * installed one. Files are streamed into an incoming area with size and SHA-256 checks, and
 * ContentStore.commit then promotes them. Each failure ends in one of two ways. A bundle that
 * breaks its own rules becomes REJECT through RejectedException, while network or HTTP errors
 * become KEEP, so the current bundle stays in place either way.
 */
package com.dormedex.homeform.update;

import com.iwebpp.crypto.TweetNacl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;

/**
 * Verifies and installs a signed bundle. Failure leaves the last good bundle live.
 */
public final class UpdateEngine {

    public static final String TAG = "HomeformUpdate";

    /** Called for diagnostic lines (level may be "I" or "W"). */
    public interface Logger {
        void line(String level, String message);
    }

    public static final class Outcome {
        /** "APPLY", "KEEP", or "REJECT". */
        public final String status;
        public final String detail;

        public Outcome(String status, String detail) {
            this.status = status;
            this.detail = detail;
        }

        /**
         * True only for the exact status "APPLY"; KEEP and REJECT both read false.
         */
        public boolean applied() {
            return "APPLY".equals(status);
        }
    }

    /**
     * Hard caps: a 256 KiB manifest, 8 MiB per file, 20 MiB per bundle and 400 entries, so a
     * signed but oversized manifest still cannot exhaust storage.
     */
    private static final int MAX_MANIFEST_BYTES = 256 * 1024;
    private static final int MAX_FILE_BYTES = 8 * 1024 * 1024;
    private static final int MAX_TOTAL_BYTES = 20 * 1024 * 1024;
    private static final int MAX_FILES = 400;

    /** A bundle that fails its own checks, with the reason; other IO failures count as offline. */
    private static final class RejectedException extends IOException {
        RejectedException(String reason) {
            super(reason);
        }
    }

    private UpdateEngine() {}

    /**
     * Download, verify, and install a newer signed bundle; the last good version stays live on
     * any failure.
     *
     * @param dataDir app-internal root for the content store
     * @param manifestUrl URL ending in /updates/manifest.json
     * @param publicKey 32-byte Ed25519 public key
     * @param log diagnostic sink
     * @return APPLY, KEEP (offline/up to date), or REJECT (with reason)
     */
    public static Outcome sync(File dataDir, String manifestUrl, byte[] publicKey, Logger log) {
        try {
            if (publicKey == null || publicKey.length != TweetNacl.Signature.publicKeyLength) {
                return reject(log, "public-key");
            }

            // A manifest over MAX_MANIFEST_BYTES throws a plain IOException, so the outer catch
            // treats it as offline (KEEP), not REJECT.
            String manifestJson = httpGet(manifestUrl, MAX_MANIFEST_BYTES);
            Canonical.Manifest manifest;
            try {
                manifest = Canonical.read(manifestJson);
            } catch (RuntimeException e) {
                return reject(log, "manifest-json");
            }

            if (manifest.signature == null || manifest.signature.isEmpty()) return reject(log, "missing-signature");
            byte[] signature;
            try {
                signature = Base64.getDecoder().decode(manifest.signature);
            } catch (IllegalArgumentException e) {
                return reject(log, "signature-encoding");
            }
            // The signature covers the canonical payload rebuilt from the parsed manifest, not the
            // raw JSON text, so Canonical.payload must stay byte-for-byte in step with the signer.
            byte[] payload = Canonical.payload(manifest).getBytes(StandardCharsets.UTF_8);
            byte[] sk = new byte[TweetNacl.Signature.secretKeyLength]; // unused for verification
            TweetNacl.Signature verifier = new TweetNacl.Signature(publicKey, sk);
            if (!verifier.detached_verify(payload, signature)) return reject(log, "bad-signature");

            // Every check from here on runs after the signature passes, so an unsigned manifest
            // can never touch the content store.
            if (manifest.files.size() > MAX_FILES) return reject(log, "too-many-files");
            int current = ContentStore.readBuild(ContentStore.current(dataDir));
            // Equal builds keep as well: with 41 installed, a manifest for build 41 returns KEEP
            // and only 42 or higher proceeds.
            if (manifest.build <= current) {
                log.line("I", "KEEP build=" + current);
                return new Outcome("KEEP", "build " + current);
            }
            // All entries are validated before the incoming area is reset, so a bad path, size or
            // hash format rejects without any download.
            for (Canonical.FileEntry f : manifest.files) {
                if (!ContentStore.isSafeRelative(f.path)) return reject(log, "bad-path");
                if (f.size < 0 || f.size > MAX_FILE_BYTES) return reject(log, "bad-size");
                if (!f.sha256.matches("[0-9a-fA-F]{64}")) return reject(log, "bad-hash-format");
            }

            ContentStore.resetIncoming(dataDir);
            String origin = originOf(manifestUrl);
            try {
                int total = 0;
                for (Canonical.FileEntry f : manifest.files) {
                    // A running total enforces the bundle cap before each download. With three 8
                    // MiB files the total reaches 24 MiB on the third, which is rejected before it
                    // is fetched. The total cannot overflow because it is capped at 400 entries of
                    // at most 8 MiB each.
                    total += f.size;
                    if (total > MAX_TOTAL_BYTES) throw new RejectedException("too-large");
                    File dest = ContentStore.resolve(ContentStore.incoming(dataDir), f.path);
                    downloadExact(origin + "/" + f.path, dest, f.size, f.sha256);
                }
                // A failed commit counts as a bundle rejection rather than as being offline.
                try {
                    ContentStore.commit(dataDir, manifest.build);
                } catch (IOException e) {
                    throw new RejectedException("commit");
                }
            } catch (IOException e) {
                // Partial downloads are always discarded. RejectedException is itself an
                // IOException, so it must be told apart here, or the outer catch would report it
                // as offline.
                ContentStore.deleteRecursively(ContentStore.incoming(dataDir));
                if (e instanceof RejectedException) return reject(log, e.getMessage());
                throw e;
            }

            log.line("I", "APPLY ok build=" + manifest.build);
            return new Outcome("APPLY", manifest.version + " build " + manifest.build);
        } catch (IOException e) {
            // Offline or manifest unavailable: keep the current bundle.
            log.line("I", "KEEP reason=offline");
            return new Outcome("KEEP", "offline");
        }
    }

    private static Outcome reject(Logger log, String reason) {
        log.line("W", "REJECT reason=" + reason);
        return new Outcome("REJECT", reason);
    }

    static String originOf(String manifestUrl) {
        int idx = manifestUrl.indexOf("/updates/manifest.json");
        if (idx < 0) {
            throw new IllegalArgumentException("Unexpected manifest URL");
        }
        return manifestUrl.substring(0, idx);
    }

    /**
     * Streams one file to dest while hashing it. Non-200 responses and stream errors are plain
     * IOExceptions (offline), while a wrong length or digest is a RejectedException.
     */
    private static void downloadExact(
            String fileUrl,
            File dest,
            int size,
            String expectedSha256Hex
    ) throws IOException {
        HttpURLConnection conn = open(fileUrl);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fileUrl);
            }
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            int written = 0;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    written += read;
                    // Stops as soon as the count passes size, before the excess chunk is written,
                    // so a server sending extra bytes cannot grow the file beyond its declared
                    // size.
                    if (written > size) throw new RejectedException("size-mismatch");
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            // Catches short bodies, which the in-loop check cannot detect.
            if (written != size) throw new RejectedException("size-mismatch");
            // Compared case-insensitively because the manifest format check accepts uppercase hex
            // while hex() emits lowercase.
            if (!hex(digest.digest()).equalsIgnoreCase(expectedSha256Hex)) {
                throw new RejectedException("bad-hash");
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String httpGet(String url, int maxBytes) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                int total = 0;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while ((read = in.read(buffer)) >= 0) {
                    total += read;
                    if (total > maxBytes) throw new IOException("Manifest too large");
                    bos.write(buffer, 0, read);
                }
                return bos.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * With redirects disabled, a 3xx comes back as a non-200 code and each caller turns it into an
     * IOException, so it is treated as offline instead of being followed to another host. Connect
     * and read timeouts are 8 s and 15 s.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(15000);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Accept", "application/json, */*");
        return conn;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Formatter renders a negative Byte with %x as its unsigned value, so -1 becomes "ff" and
        // every byte yields exactly two digits.
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }
}
