// Stand-in for the update server, which is not part of this project. It signs a manifest of a
// folder with its own test key (stubs/test-key.seed, a 32-byte Ed25519 seed) and serves it on
// 127.0.0.1. Run from the repo root: UpdateServer <bundle folder> <port> <version> <build>
import com.dormedex.homeform.update.Canonical;
import com.iwebpp.crypto.TweetNacl;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]);
        Canonical.Manifest manifest = new Canonical.Manifest();
        manifest.version = args[2];
        manifest.build = Integer.parseInt(args[3]);
        for (Iterator<Path> it = Files.walk(root).filter(Files::isRegularFile).sorted().iterator(); it.hasNext(); ) {
            Path file = it.next();
            byte[] bytes = Files.readAllBytes(file);
            Canonical.FileEntry entry = new Canonical.FileEntry();
            entry.path = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
            entry.size = bytes.length;
            entry.sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
            manifest.files.add(entry);
        }

        TweetNacl.Signature.KeyPair keys = TweetNacl.Signature.keyPair_fromSeed(Files.readAllBytes(Paths.get("stubs/test-key.seed")));
        String payload = Canonical.payload(manifest);
        byte[] signature = new TweetNacl.Signature(keys.getPublicKey(), keys.getSecretKey()).detached(payload.getBytes(UTF_8));
        byte[] json = (payload.substring(0, payload.length() - 1) + ",\"signature\":\""
                + Base64.getEncoder().encodeToString(signature) + "\"}").getBytes(UTF_8);
        System.out.println(Base64.getEncoder().encodeToString(keys.getPublicKey()));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/app/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/app/".length());
            byte[] body = path.equals("updates/manifest.json") ? json : null;
            for (Canonical.FileEntry entry : manifest.files) {
                // Files are read when asked, so a change on disk after the start is served as it is.
                if (body == null && entry.path.equals(path)) body = Files.readAllBytes(root.resolve(path));
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
