/*
 * Builds and starts the game's JVM process. `launch` resolves the version metadata, builds a
 * placeholder map with `buildSubstitutions`, then assembles the command in a fixed order: the Java
 * executable, heap flags, proxy JVM flags, an optional authlib-injector agent, the version's JVM
 * arguments, the main class, the version's game arguments, and finally the quick-play and
 * fullscreen flags. `appendArgs` and `substitute` turn the version's raw argument lists into
 * concrete strings. The process runs inside the instance directory with stderr merged into stdout,
 * and unchecked failures are rethrown as `IOException`.
 */
package fun.taldaria.launcher;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GameLauncher {
    public Process launch(Path javaExe, String versionId, DraslClient.Session session,
                          int ramMb, boolean fullscreen, boolean autoConnect) throws IOException {
        try {
            VersionResolver.Resolved resolved = new VersionResolver().resolve(versionId);
            Map<String, String> vars = buildSubstitutions(resolved, versionId, session);

            List<String> cmd = new ArrayList<>();
            cmd.add(javaExe.toString());
            // The initial heap is capped at 2048 MB so it never exceeds the maximum: ramMb 4096
            // gives -Xms2048M -Xmx4096M, while ramMb 1024 gives -Xms1024M -Xmx1024M.
            cmd.add("-Xms" + Math.min(2048, ramMb) + "M");
            cmd.add("-Xmx" + ramMb + "M");
            ProxyConfig proxy = ProxyConfig.fromEnvironment();
            if (proxy != null) cmd.addAll(proxy.asJvmArgs());
            if (autoConnect) {
                // The agent jar must exist on disk before the JVM starts, so it is fetched first;
                // the text after '=' passes the agent the auth server URL.
                ensureAuthlibInjector();
                String injectorUrl = DraslClient.baseUrl() + "/authlib-injector";
                cmd.add("-javaagent:" + Paths.AUTHLIB_INJECTOR_JAR + "=" + injectorUrl);
            }

            // JVM arguments must come before the main class and game arguments after it, or the
            // JVM would read them as program arguments or options.
            appendArgs(cmd, resolved.jvmArgs, vars);
            cmd.add(resolved.mainClass);
            appendArgs(cmd, resolved.gameArgs, vars);

            // The quick-play and fullscreen flags go after the version's game arguments, so they
            // always trail the substituted list.
            if (autoConnect) {
                cmd.add("--quickPlayMultiplayer");
                cmd.add(GameServer.PRIMARY.hostPort());
            }
            if (fullscreen) cmd.add("--fullscreen");

            // The working directory must exist before `start`, or starting the process fails.
            Files.createDirectories(Paths.INSTANCE_DIR);
            return new ProcessBuilder(cmd)
                    .directory(Paths.INSTANCE_DIR.toFile())
                    .redirectErrorStream(true)
                    .start();
        } catch (RuntimeException ex) {
            // Unchecked errors from resolving, casting argument lists or starting the process
            // reach callers as a single checked type.
            throw new IOException("Failed to launch game", ex);
        }
    }

    /**
     * An existing non-empty jar is reused; a missing or zero-byte file triggers a fresh download.
     */
    private void ensureAuthlibInjector() throws IOException {
        if (Files.isRegularFile(Paths.AUTHLIB_INJECTOR_JAR)
                && Files.size(Paths.AUTHLIB_INJECTOR_JAR) > 0) return;
        try {
            HttpResponse<byte[]> resp = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(15)).build()
                    .send(HttpRequest.newBuilder(URI.create(RegionRouter.resolve() + "/downloads/authlib-injector.jar"))
                                    .GET().build(),
                            HttpResponse.BodyHandlers.ofByteArray());
            if (resp.statusCode() != 200) {
                throw new IOException("Failed to download authlib-injector.jar: HTTP " + resp.statusCode());
            }
            Files.createDirectories(Paths.ROOT);
            // Writing to a temp file and then moving it keeps a half-written download from sitting
            // at the final path, where the size check above would accept it.
            Path tmp = Paths.ROOT.resolve("authlib-injector.jar.tmp");
            Files.write(tmp, resp.body());
            Files.move(tmp, Paths.AUTHLIB_INJECTOR_JAR, StandardCopyOption.REPLACE_EXISTING);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into an
            // `IOException`.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted downloading authlib-injector.jar", e);
        }
    }

    // Mojang argument lists are strings, or rule-gated objects whose `value` is one string or a list.
    @SuppressWarnings("unchecked")
    private void appendArgs(List<String> cmd, List<Object> args, Map<String, String> vars) {
        // Entries that are neither strings nor maps are skipped, as are maps whose rules reject
        // the current platform.
        for (Object arg : args) {
            if (arg instanceof String s) {
                cmd.add(substitute(s, vars));
            } else if (arg instanceof Map<?, ?> m) {
                if (!VersionResolver.rulesAllow((List<Object>) m.get("rules"))) continue;
                Object value = m.get("value");
                if (value instanceof String s) {
                    cmd.add(substitute(s, vars));
                } else if (value instanceof List<?> list) {
                    // Each list element is cast to String; a non-string element throws
                    // `ClassCastException`, which `launch` wraps.
                    for (String s : (List<String>) list) {
                        cmd.add(substitute(s, vars));
                    }
                }
            }
        }
    }

    /**
     * Replaces each literal `${key}` with its value; placeholders missing from the map stay in the
     * text unchanged. For example `-Djava.library.path=${natives_directory}` becomes the natives
     * path.
     */
    private String substitute(String s, Map<String, String> vars) {
        for (Map.Entry<String, String> e : vars.entrySet()) {
            s = s.replace("${" + e.getKey() + "}", e.getValue());
        }
        return s;
    }

    private Map<String, String> buildSubstitutions(VersionResolver.Resolved r, String versionId,
                                                   DraslClient.Session session) throws IOException {
        // Library and natives locations live under the instance directory; only the natives
        // directory is created here.
        Path libDir = Paths.INSTANCE_DIR.resolve("libraries");
        Path nativesDir = Paths.INSTANCE_DIR.resolve("natives");
        Files.createDirectories(nativesDir);

        List<String> cp = new ArrayList<>();
        for (VersionResolver.LibraryEntry lib : r.libraries) {
            if (!VersionResolver.rulesAllow(lib.rules())) continue;
            // A path such as `org/a/b.jar` becomes `libraries\org\a\b.jar` on Windows, because '/'
            // is swapped for the platform separator.
            cp.add(libDir.resolve(lib.relativePath().replace("/", File.separator)).toString());
        }
        // The base version jar goes on the classpath unless the entry point is BootstrapLauncher.
        if (!"cpw.mods.bootstraplauncher.BootstrapLauncher".equals(r.mainClass)) {
            cp.add(Paths.INSTANCE_DIR.resolve("versions").resolve(r.baseVersionId)
                    .resolve(r.baseVersionId + ".jar").toString());
        }

        Map<String, String> vars = new HashMap<>();
        vars.put("natives_directory", nativesDir.toString());
        vars.put("launcher_name", "EndventureLauncher");
        vars.put("launcher_version", "1.0");
        vars.put("game_directory", Paths.INSTANCE_DIR.toString());
        // Entries are joined with ';' on Windows and ':' elsewhere, matching `classpath_separator`
        // below.
        vars.put("classpath", String.join(File.pathSeparator, cp));
        vars.put("library_directory", libDir.toString());
        vars.put("classpath_separator", File.pathSeparator);
        vars.put("version_name", versionId);
        vars.put("assets_root", Paths.INSTANCE_DIR.resolve("assets").toString());
        // When the resolver supplies no asset index, a fixed fallback id is used.
        vars.put("assets_index_name", r.assetIndexId != null ? r.assetIndexId : "17");
        vars.put("auth_player_name", session.profileName());
        vars.put("auth_uuid", session.profileId());
        vars.put("auth_access_token", session.accessToken());
        // A fresh random client id is generated on every launch.
        vars.put("clientid", UUID.randomUUID().toString());
        // The xuid placeholder reuses the profile id.
        vars.put("auth_xuid", session.profileId());
        vars.put("user_type", "mojang");
        vars.put("version_type", "release");
        return vars;
    }
}
