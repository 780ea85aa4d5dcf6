package fun.taldaria.launcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import standin.StandInServer;

/**
 * The stand-in server, started once for the whole run before RegionRouter reads its hosts: Japan and
 * Germany (as "localhost") point at it, Finland at a port where nothing listens.
 */
final class StandIn {
    static final StandInServer SERVER;
    static final String JAPAN;
    static final String FINLAND;
    static final String GERMANY;

    static {
        try {
            // Every run starts from an empty launcher folder, so nothing carries over from an
            // earlier run.
            deleteTree(Paths.ROOT);
            Path jdk = Path.of("target", "fake-jdk", "jdk-21");
            // This java answers any call with a Java 21 version line. The server packs this folder
            // as the runtime archive.
            script(jdk.resolve("bin").resolve("java"), "echo 'openjdk version \"21.0.1\"'");
            // The launcher's own version is taken as the latest, so check-in never reports it
            // outdated.
            SERVER = new StandInServer(0, List.of("INVITE-1", "INVITE-2"), List.of("Banned"),
                LauncherUpdater.readCurrentVersion(), jdk);
            int dead;
            // The socket is closed before the port is used, so nothing listens on it and Finland's
            // requests are refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                dead = socket.getLocalPort();
            }
            JAPAN = SERVER.url();
            FINLAND = "http://127.0.0.1:" + dead;
            // This is the same server under another host name, so it counts as a separate mirror
            // that still answers.
            GERMANY = JAPAN.replace("127.0.0.1", "localhost");
            System.setProperty("launcher.mirror.japan", JAPAN);
            System.setProperty("launcher.mirror.finland", FINLAND);
            System.setProperty("launcher.mirror.germany", GERMANY);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StandIn() {}

    /** Pins the live region, as Main does at start. */
    static void pinJapan() {
        RegionRouter.setPreferredRegion(RegionRouter.REGION_JAPAN);
    }

    /** A "java" that prints the command line it was given, one argument a line. */
    static Path echoJava() throws IOException {
        return script(Path.of("target", "echo-java"), "for a in \"$@\"; do echo \"$a\"; done");
    }

    static Path script(Path file, String body) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, "#!/bin/sh\n" + body + "\n");
        file.toFile().setExecutable(true);
        return file.toAbsolutePath();
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> paths = Files.walk(dir)) {
            // In reverse order each entry comes before its parent folder, so every folder is
            // already empty when it is deleted.
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    static String output(Process process) throws IOException, InterruptedException {
        // Standard output is read to its end before waitFor, so a full stdout pipe cannot hold the
        // process.
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }
}
