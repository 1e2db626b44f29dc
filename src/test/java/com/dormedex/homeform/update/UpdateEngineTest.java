/*
 * Tests drive UpdateEngine.sync against a loopback HTTP server that answers from the served map,
 * with a fresh temporary data folder per test. manifest builds file entries and serves their
 * bytes, publish signs the canonical payload with the test key and serves the manifest, and sync
 * condenses the outcome to "status detail" for comparison. The last two tests call
 * ContentStore.isSafeRelative and Canonical.read directly.
 */
package com.dormedex.homeform.update;

import com.iwebpp.crypto.TweetNacl;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

public class UpdateEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A fresh Ed25519 key pair per test; sync verifies with its public key, so only manifests
     * signed through publish pass.
     */
    private final TweetNacl.Signature.KeyPair keys = TweetNacl.Signature.keyPair();
    /** What the local update server answers under /app/, by path. */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private String manifestUrl;
    private File dataDir;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, read back when manifestUrl is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/", exchange -> {
            // Stripping "/app/" turns "/app/assets/app.js" into "assets/app.js", the same key that
            // manifest stores files under.
            byte[] body = served.get(exchange.getRequestURI().getPath().substring("/app/".length()));
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        manifestUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/updates/manifest.json";
        dataDir = tmp.newFolder();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** A manifest of build over path, text pairs, whose files are served. */
    private Canonical.Manifest manifest(int build, String... pathsAndTexts) throws Exception {
        Canonical.Manifest m = new Canonical.Manifest();
        m.version = "1." + build;
        m.build = build;
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            byte[] bytes = pathsAndTexts[i + 1].getBytes(UTF_8);
            Canonical.FileEntry f = new Canonical.FileEntry();
            f.path = pathsAndTexts[i];
            f.size = bytes.length;
            // Signum 1 keeps the digest unsigned, and %064x pads to 64 hex digits, since
            // BigInteger drops leading zero bytes.
            f.sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
            m.files.add(f);
            served.put(f.path, bytes);
        }
        return m;
    }

    /** Signs m with the test key and serves it as the manifest. */
    private void publish(Canonical.Manifest m) {
        byte[] payload = Canonical.payload(m).getBytes(UTF_8);
        m.signature = Base64.getEncoder().encodeToString(
                new TweetNacl.Signature(keys.getPublicKey(), keys.getSecretKey()).detached(payload));
        serve(m);
    }

    private void serve(Canonical.Manifest m) {
        String payload = Canonical.payload(m);
        // The payload ends in "}", so dropping that brace and appending the signature field gives
        // valid JSON whose other fields match the signed text exactly.
        serve(payload.substring(0, payload.length() - 1) + ",\"signature\":\"" + m.signature + "\"}");
    }

    private void serve(String manifestJson) {
        served.put("updates/manifest.json", manifestJson.getBytes(UTF_8));
    }

    private String sync() {
        // Log messages are discarded.
        UpdateEngine.Outcome outcome = UpdateEngine.sync(dataDir, manifestUrl, keys.getPublicKey(), (level, message) -> {});
        return outcome.status + " " + outcome.detail;
    }

    private String live(String path) throws IOException {
        return new String(Files.readAllBytes(new File(ContentStore.current(dataDir), path).toPath()), UTF_8);
    }

    @Test
    public void appliesASignedBundleOnceThenKeepsIt() throws Exception {
        publish(manifest(2, "index.html", "<p>home</p>", "assets/app.js", "run();"));
        assertEquals("APPLY 1.2 build 2", sync());
        assertEquals("<p>home</p>", live("index.html"));
        assertEquals("run();", live("assets/app.js"));
        // A second sync of the same build is expected to keep the live bundle.
        assertEquals("KEEP build 2", sync());
    }

    @Test
    public void aFailedDownloadLeavesTheLastBundleLive() throws Exception {
        publish(manifest(1, "index.html", "one"));
        sync();
        publish(manifest(2, "index.html", "two", "extra.txt", "more"));
        // "mork" has the same 4-byte length as the listed "more", so the size matches and only the
        // hash differs.
        served.put("extra.txt", "mork".getBytes(UTF_8));
        assertEquals("REJECT bad-hash", sync());
        assertEquals("one", live("index.html"));
        // A rejected download must not leave a staged bundle behind.
        assertFalse(ContentStore.incoming(dataDir).exists());
        // With the manifest gone the server answers 404, which sync is expected to report as
        // offline.
        served.remove("updates/manifest.json");
        assertEquals("KEEP offline", sync());
    }

    @Test
    public void rejectsAManifestThatTheKeyDidNotSign() throws Exception {
        Canonical.Manifest m = manifest(3, "index.html", "three");
        publish(m);
        // Changing build after signing makes the served payload differ from the signed one.
        m.build = 4;
        serve(m);
        assertEquals("REJECT bad-signature", sync());
        // An empty signature string is expected to count as missing.
        m.signature = "";
        serve(m);
        assertEquals("REJECT missing-signature", sync());
        // A quoted build fails the int-only check in Canonical.read.
        serve("{\"version\":\"1.3\",\"build\":\"3\",\"files\":[]}");
        assertEquals("REJECT manifest-json", sync());
        // None of the rejected manifests may install a bundle.
        assertFalse(ContentStore.current(dataDir).exists());
    }

    @Test
    public void onlyRelativePathsThatStayUnderTheRootAreSafe() {
        assertTrue(ContentStore.isSafeRelative("assets/app.js"));
        // Empty, absolute, parent, inner "..", ".", double slash, trailing slash and backslash
        // paths.
        for (String path : new String[] {"", "/etc/passwd", "../x", "a/../b", "./a", "a//b", "a/", "a\\b"}) {
            assertFalse(path, ContentStore.isSafeRelative(path));
        }
    }

    @Test
    public void readRefusesMalformedOrMistypedManifests() {
        // Trailing text, a missing build, a build that overflows an int, and a string size.
        for (String json : new String[] {
                "{\"version\":\"1\",\"build\":1,\"files\":[]} trailing",
                "{\"version\":\"1\",\"files\":[]}",
                "{\"version\":\"1\",\"build\":99999999999,\"files\":[]}",
                "{\"version\":\"1\",\"build\":1,\"files\":[{\"path\":\"a\",\"size\":\"1\",\"sha256\":\"f\"}]}"}) {
            try {
                Canonical.read(json);
                fail(json);
            } catch (RuntimeException expected) {
                // refused
            }
        }
        // A document without a signature reads as null rather than failing.
        assertNull(Canonical.read("{\"version\":\"1\",\"build\":1,\"files\":[]}").signature);
    }
}
