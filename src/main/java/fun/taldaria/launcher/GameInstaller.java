package fun.taldaria.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/** Syncs the modpack from the mirror into Paths.INSTANCE_DIR, and tells whether the game is installed. */
public final class GameInstaller {
    private static final Path MANIFEST = Paths.INSTANCE_DIR.resolve("manifest.json");

    /** The version id of the kept manifest, or null when nothing is installed. */
    public String installedVersion() {
        try {
            return (String) Json.parseObject(Files.readString(MANIFEST)).get("version");
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public boolean isInstalled() {
        String version = installedVersion();
        return version != null
            && Files.isRegularFile(Paths.INSTANCE_DIR.resolve("versions").resolve(version).resolve(version + ".json"));
    }

    /** Fetches each modpack file and library that is missing or changed; returns the version id to launch. */
    @SuppressWarnings("unchecked")
    public String sync(ProgressListener progress, ProxyConfig proxy) throws IOException, InterruptedException {
        HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15));
        if (proxy != null) {
            builder.proxy(proxy.asProxySelector());
            if (proxy.hasAuth()) builder.authenticator(proxy.asAuthenticator());
        }
        HttpClient client = builder.build();
        String base = RegionRouter.resolve() + "/downloads/modpack/";

        progress.onProgress("modpack-manifest");
        HttpResponse<String> resp = Downloads.send(client,
            HttpRequest.newBuilder(URI.create(base + "manifest.json")).GET().build(),
            HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) throw new IOException("Failed to download the modpack manifest: HTTP " + resp.statusCode());
        Map<String, Object> manifest = Json.parseObject(resp.body());
        String version = (String) manifest.get("version");

        for (Map<String, Object> file : (List<Map<String, Object>>) manifest.get("files")) {
            String path = (String) file.get("path");
            Path target = Paths.INSTANCE_DIR.resolve(path);
            if (!isCurrent(target, (String) file.get("sha1"))) {
                fetch(client, base + path, target, "modpack", progress);
            }
        }
        Files.createDirectories(Paths.INSTANCE_DIR);
        Files.writeString(MANIFEST, resp.body());

        Path libDir = Paths.INSTANCE_DIR.resolve("libraries");
        for (VersionResolver.LibraryEntry lib : new VersionResolver().resolve(version).libraries) {
            if (!VersionResolver.rulesAllow(lib.rules())) continue;
            Path target = libDir.resolve(lib.relativePath());
            if (!isCurrent(target, lib.sha1())) {
                fetch(client, lib.url(), target, "libraries", progress);
            }
        }
        return version;
    }

    /** A file is current when it exists and, where the SHA-1 is known, has that SHA-1. */
    private static boolean isCurrent(Path file, String sha1) throws IOException {
        if (!Files.isRegularFile(file)) return false;
        if (sha1 == null) return true;
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            return HexFormat.of().formatHex(md.digest()).equalsIgnoreCase(sha1);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fetch(HttpClient client, String url, Path target, String stage, ProgressListener progress)
            throws IOException, InterruptedException {
        HttpResponse<InputStream> resp = Downloads.send(client,
            HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        if (resp.statusCode() != 200) {
            resp.body().close();
            throw new IOException("Failed to download " + url + ": HTTP " + resp.statusCode());
        }
        Files.createDirectories(target.getParent());
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        long total = resp.headers().firstValueAsLong("Content-Length").orElse(-1);
        try (InputStream in = Downloads.trackProgress(resp.body(), total, stage, progress)) {
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
