/*
 * Finds or installs a Java runtime whose major version is at least 21. `findSystemJava` probes
 * candidates in a fixed order: the configured path, the running JVM, `JAVA_HOME`, JDK folders
 * under the Windows Program Files roots, `/usr/lib/jvm`, then the launcher's own `JAVA_DIR`. A
 * candidate counts only if it is executable and its `-version` output reports a high enough major.
 * `download` fetches a platform archive from the region server, reporting progress stages, then
 * extracts it into `JAVA_DIR`, lifts the archive's top folder up one level and returns the
 * executable path.
 */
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
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class JavaRuntime {
    private static final int REQUIRED_MAJOR = 21;

    public static Optional<Path> findSystemJava(String configured) {
        // A blank or unusable configured path falls through to the other candidates instead of
        // failing.
        if (configured != null && !configured.isBlank()) {
            Path p = Path.of(configured);
            if (isUsable(p)) return Optional.of(p);
        }

        Path current = Path.of(System.getProperty("java.home"), "bin", exeName());
        if (isUsable(current)) return Optional.of(current);

        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null) {
            Path p = Path.of(javaHome, "bin", exeName());
            if (isUsable(p)) return Optional.of(p);
        }

        for (String root : List.of(
                "C:/Program Files/Java",
                "C:/Program Files (x86)/Java"
        )) {
            Path base = Path.of(root);
            if (!Files.isDirectory(base)) continue;
            try (var stream = Files.list(base)) {
                Optional<Path> found = stream
                        .filter(p -> p.getFileName().toString().matches("jdk-?" + REQUIRED_MAJOR + ".*"))
                        .map(p -> p.resolve("bin").resolve(exeName()))
                        .filter(JavaRuntime::isUsable)
                        .findFirst();
                if (found.isPresent()) return found;
            } catch (IOException ignored) {
            }
        }

        for (String root : List.of("/usr/lib/jvm")) {
            Path base = Path.of(root);
            if (!Files.isDirectory(base)) continue;
            try (var stream = Files.list(base)) {
                // Any folder here is accepted if it passes `isUsable`, taking the first in listing
                // order.
                Optional<Path> found = stream
                        .map(p -> p.resolve("bin").resolve(exeName()))
                        .filter(JavaRuntime::isUsable)
                        .findFirst();
                if (found.isPresent()) return found;
            } catch (IOException ignored) {
            }
        }

        // The launcher-managed runtime is checked only after every system location.
        Path runtime = Paths.JAVA_DIR.resolve("bin").resolve(exeName());
        if (isUsable(runtime)) return Optional.of(runtime);

        return Optional.empty();
    }

    private static String exeName() {
        return System.getProperty("os.name", "").toLowerCase().contains("win") ? "javaw.exe" : "java";
    }

    private static boolean isUsable(Path java) {
        // A non-executable path is rejected without starting a process.
        if (!Files.isExecutable(java)) return false;
        try {
            Process p = new ProcessBuilder(java.toString(), "-version")
                    .redirectErrorStream(true)
                    .start();
            String out = new String(p.getInputStream().readAllBytes());
            p.waitFor();
            // Only the first number after `version "` is read: "21.0.2" gives 21 and passes, while
            // "1.8.0" gives 1 and fails.
            Matcher m = Pattern.compile("version \"(\\d+)").matcher(out);
            return m.find() && Integer.parseInt(m.group(1)) >= REQUIRED_MAJOR;
        } catch (Exception e) {
            return false;
        }
    }

    public Path download(ProgressListener progress, ProxyConfig proxy) throws IOException, InterruptedException {
        progress.onProgress("java-manifest");
        String os = adoptiumOs();
        String arch = adoptiumArch();
        boolean isWindows = os.equals("windows");
        HttpClient.Builder clientBuilder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15));
        // The proxy is optional, and an authenticator is added only when the proxy has
        // credentials.
        if (proxy != null) {
            clientBuilder.proxy(proxy.asProxySelector());
            if (proxy.hasAuth()) {
                clientBuilder.authenticator(proxy.asAuthenticator());
            }
        }
        HttpClient client = clientBuilder.build();
        // On 64-bit Linux this yields `<region>/downloads/jre/jre-21-linux-x64.tar.gz`; Windows
        // gets a .zip.
        String url = RegionRouter.resolve() + "/downloads/jre/jre-" + REQUIRED_MAJOR + "-" + os + "-" + arch + (isWindows ? ".zip" : ".tar.gz");

        progress.onProgress("java-download");
        Files.createDirectories(Paths.JAVA_DIR);
        Path archive = Paths.JAVA_DIR.resolve(isWindows ? "jre.zip" : "jre.tar.gz");

        HttpResponse<InputStream> response = client.send(
                HttpRequest.newBuilder(URI.create(url)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());

        if (response.statusCode() != 200)
            throw new IOException("Failed to download JRE: HTTP " + response.statusCode());

        // A missing Content-Length becomes -1, which is passed to the progress tracker as the
        // total.
        long total = response.headers().firstValueAsLong("Content-Length").orElse(-1);
        try (InputStream in = Downloads.trackProgress(response.body(), total, "java-download", progress)) {
            Files.copy(in, archive, StandardCopyOption.REPLACE_EXISTING);
        }

        if (archive.toString().endsWith(".zip")) {
            extractZip(archive, Paths.JAVA_DIR);
        } else {
            extractTarGz(archive, Paths.JAVA_DIR);
        }
        // The archive file is removed once its contents are on disk.
        Files.deleteIfExists(archive);

        // Move the contents of the archive's top-level directory up into JAVA_DIR.
        try (var stream = Files.list(Paths.JAVA_DIR)) {
            // The first directory in `JAVA_DIR` is treated as the archive's root folder, whose
            // `bin`, `lib` and so on are moved up.
            Path nested = stream.filter(Files::isDirectory).findFirst().orElse(null);
            if (nested != null) {
                try (var entries = Files.list(nested)) {
                    for (Path entry : entries.toList()) {
                        Files.move(entry, Paths.JAVA_DIR.resolve(entry.getFileName()),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                // Deleting succeeds because the loop above has emptied the folder.
                Files.delete(nested);
            }
        }

        Path java = Paths.JAVA_DIR.resolve("bin").resolve(exeName());
        // Zip extraction keeps no permission bits, so the executable flag is set when missing; the
        // result of `setExecutable` is ignored.
        if (!Files.isExecutable(java)) java.toFile().setExecutable(true);
        return java;
    }

    private static String adoptiumOs() {
        String name = System.getProperty("os.name", "").toLowerCase();
        if (name.contains("win")) return "windows";
        if (name.contains("mac")) return "mac";
        return "linux";
    }

    private static String adoptiumArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase();
        // Any architecture other than aarch64/arm64 maps to x64.
        if (arch.contains("aarch64") || arch.contains("arm64")) return "aarch64";
        return "x64";
    }

    private static void extractZip(Path archive, Path dir) throws IOException {
        Path root = dir.normalize();
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // Normalizing first resolves any ".." segments so the containment check sees the
                // real target.
                Path dst = root.resolve(entry.getName()).normalize();
                // Skip entries that would land outside the target directory.
                if (!dst.startsWith(root)) continue;
                if (entry.isDirectory()) {
                    Files.createDirectories(dst);
                } else {
                    // Parent folders are created because an archive may omit explicit directory
                    // entries.
                    Files.createDirectories(dst.getParent());
                    // Copying from the zip stream reads only the current entry's bytes.
                    Files.copy(zin, dst, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void extractTarGz(Path archive, Path dir) throws IOException {
        // Requires `tar` on PATH.
        try {
            // `inheritIO` sends tar's own messages to the launcher's console.
            int code = new ProcessBuilder("tar", "-xzf", archive.toString(), "-C", dir.toString())
                    .inheritIO().start().waitFor();
            if (code != 0) throw new IOException("tar exited with code " + code);
        } catch (Exception e) {
            throw new IOException("Failed to extract " + archive, e);
        }
    }
}
