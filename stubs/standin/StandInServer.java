/*
 * Stand-in server for the launcher, one process on one port (loopback only). It stands in for:
 * - the Drasl sign-in service (not rebuilt): registration with the invite codes given on the command
 *   line, each usable once, and Yggdrasil login; accounts are kept in memory;
 * - the regional mirror: the file the speed probe times, /api/checkin (banned for the names given,
 *   outdated where the launcher's version differs from the one given), the modpack with a manifest
 *   made from its files' SHA-1s and a library fetched by its url, the authlib-injector stand-in, and
 *   the Java runtime archive, packed with tar from the JDK folder given.
 *
 * Run: java -cp target/launcher-1.0.0.jar:target/test-classes standin.StandInServer PORT
 *      [--invites CODE,CODE] [--banned NAME,NAME] [--version LAUNCHER_VERSION] [--jdk JDK_DIR]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fun.taldaria.launcher.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Serves sign-in, check-in and download routes from a single HttpServer on loopback, with the
 * downloads built in memory before the server starts so their SHA-1s are fixed when the manifest
 * is written.
 */
public final class StandInServer {
    private static final String GAME_VERSION = "standin-1.0";
    private static final String MODPACK_VERSION = "standin-modpack";
    private static final String LIBRARY_PATH = "standin/game/1.0/game-1.0.jar";

    private record Account(String name, String password, String id) {}

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Set<String> invites = ConcurrentHashMap.newKeySet();
    private final Set<String> banned;
    /** The launcher version that check-in takes as current; null takes any. */
    public volatile String latestVersion;
    private final Path jdk;
    private Path jreArchive;
    /** What is served under /downloads/, by path. */
    private final Map<String, byte[]> files = new HashMap<>();
    private final HttpServer server;

    public StandInServer(int port, List<String> invites, List<String> banned, String latestVersion, Path jdk)
            throws IOException {
        this.invites.addAll(invites);
        this.banned = Set.copyOf(banned);
        this.latestVersion = latestVersion;
        this.jdk = jdk;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        buildDownloads();
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opts = new HashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
        StandInServer s = new StandInServer(Integer.parseInt(args[0]), list(opts.get("--invites")),
            list(opts.get("--banned")), opts.get("--version"),
            opts.containsKey("--jdk") ? Path.of(opts.get("--jdk")) : null);
        System.out.println("Stand-in server at " + s.url());
    }

    private static List<String> list(String csv) {
        return csv == null ? List.of() : List.of(csv.split(","));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The agent, the game's library jar, and the modpack: two version jsons and the manifest. */
    private void buildDownloads() throws IOException {
        files.put("authlib-injector.jar", jar(StandInAgent.class, "Premain-Class"));
        byte[] game = jar(StandInGame.class, "Main-Class");
        files.put("libraries/" + LIBRARY_PATH, game);

        Map<String, Object> artifact = Map.of("path", LIBRARY_PATH, "sha1", sha1(game), "size", game.length,
            "url", url() + "/downloads/libraries/" + LIBRARY_PATH);
        Map<String, Object> parent = Map.of(
            "id", GAME_VERSION,
            "mainClass", StandInGame.class.getName(),
            "arguments", Map.of(
                "jvm", List.of("-cp", "${classpath}"),
                "game", List.of("--username", "${auth_player_name}", "--uuid", "${auth_uuid}",
                    "--accessToken", "${auth_access_token}", "--gameDir", "${game_directory}")),
            "libraries", List.of(Map.of("name", "standin:game:1.0", "downloads", Map.of("artifact", artifact))),
            "assetIndex", Map.of("id", "17"));
        // The modpack's own version has no mainClass: it comes from the parent.
        Map<String, Object> child = Map.of(
            "id", MODPACK_VERSION,
            "inheritsFrom", GAME_VERSION,
            "arguments", Map.of("game", List.of("--version", "${version_name}")));

        Map<String, String> modpack = new LinkedHashMap<>();
        modpack.put("versions/" + GAME_VERSION + "/" + GAME_VERSION + ".json", Json.write(parent));
        modpack.put("versions/" + MODPACK_VERSION + "/" + MODPACK_VERSION + ".json", Json.write(child));
        modpack.put("config/standin.properties", "renderDistance=12\n");
        List<Map<String, Object>> entries = new ArrayList<>();
        modpack.forEach((path, text) -> {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            files.put("modpack/" + path, data);
            entries.add(Map.of("path", path, "sha1", sha1(data)));
        });
        files.put("modpack/manifest.json", Json.write(Map.of("version", MODPACK_VERSION, "files", entries))
            .getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod())) {
                Map<String, Object> body;
                try {
                    body = Json.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    json(ex, 400, Map.of("message", "Malformed JSON"));
                    return;
                }
                switch (path) {
                    case "/drasl/api/v2/users" -> register(ex, body);
                    case "/authserver/authenticate" -> authenticate(ex, body);
                    case "/api/checkin" -> checkIn(ex, body);
                    default -> json(ex, 404, Map.of("message", "Not found"));
                }
            } else if (path.startsWith("/downloads/jre/") && jdk != null) {
                Path archive = jreArchive();
                ex.sendResponseHeaders(200, Files.size(archive));
                Files.copy(archive, ex.getResponseBody());
            } else if (path.startsWith("/downloads/") && path.endsWith("-windows.jar")) {
                // The launcher's own Windows build, which the speed probe times: 512 KB stand in for it.
                bytes(ex, 200, new byte[512 * 1024]);
            } else if (path.startsWith("/downloads/") && files.containsKey(path.substring(11))) {
                bytes(ex, 200, files.get(path.substring(11)));
            } else {
                json(ex, 404, Map.of("message", "Not found"));
            }
        }
    }

    private void register(HttpExchange ex, Map<String, Object> body) throws IOException {
        String name = (String) body.get("username");
        if (accounts.containsKey(name)) {
            json(ex, 400, Map.of("message", "That username is taken"));
        } else if (!invites.remove(body.get("inviteCode"))) {
            json(ex, 400, Map.of("message", "Unknown or used invite code"));
        } else {
            String id = UUID.randomUUID().toString().replace("-", "");
            accounts.put(name, new Account(name, (String) body.get("password"), id));
            json(ex, 200, Map.of("uuid", id, "username", name));
        }
    }

    private void authenticate(HttpExchange ex, Map<String, Object> body) throws IOException {
        Account account = accounts.get(body.get("username"));
        if (account == null || !account.password().equals(body.get("password"))) {
            json(ex, 403, Map.of("error", "ForbiddenOperationException", "errorMessage", "Wrong username or password"));
            return;
        }
        Map<String, Object> profile = Map.of("id", account.id(), "name", account.name());
        Map<String, Object> reply = new HashMap<>();
        // The token is not stored and no route checks it, unlike a Yggdrasil server, which keeps
        // issued tokens so that validate and refresh calls can check them.
        reply.put("accessToken", UUID.randomUUID().toString().replace("-", ""));
        reply.put("clientToken", body.get("clientToken"));
        reply.put("selectedProfile", profile);
        reply.put("availableProfiles", List.of(profile));
        json(ex, 200, reply);
    }

    private void checkIn(HttpExchange ex, Map<String, Object> body) throws IOException {
        Map<String, Object> reply = new HashMap<>();
        boolean isBanned = banned.contains(body.get("profileName"));
        reply.put("banned", isBanned);
        if (isBanned) reply.put("reason", "Нарушение правил сервера");
        String latest = latestVersion;
        reply.put("outdated", latest != null && !latest.equals(body.get("launcherVersion")));
        json(ex, 200, reply);
    }

    /** Packs the JDK folder once, with its folder as the archive's top level. */
    private synchronized Path jreArchive() throws IOException {
        if (jreArchive != null) return jreArchive;
        Path archive = Files.createTempFile("standin-jre", ".tar.gz");
        archive.toFile().deleteOnExit();
        try {
            int code = new ProcessBuilder("tar", "-czf", archive.toString(),
                "-C", jdk.toAbsolutePath().getParent().toString(), jdk.getFileName().toString())
                .inheritIO().start().waitFor();
            if (code != 0) throw new IOException("tar exited with " + code);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return jreArchive = archive;
    }

    private static void json(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        bytes(ex, status, Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void bytes(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length);
        ex.getResponseBody().write(data);
    }

    /** A jar holding one class, named in the manifest under {@code attribute}; fixed times keep its SHA-1. */
    private static byte[] jar(Class<?> type, String attribute) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue(attribute, type.getName());
        String entry = type.getName().replace('.', '/') + ".class";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out);
             InputStream in = type.getResourceAsStream("/" + entry)) {
            JarEntry mf = new JarEntry("META-INF/MANIFEST.MF");
            mf.setTime(0);
            jar.putNextEntry(mf);
            manifest.write(jar);
            JarEntry cls = new JarEntry(entry);
            cls.setTime(0);
            jar.putNextEntry(cls);
            in.transferTo(jar);
        }
        return out.toByteArray();
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
