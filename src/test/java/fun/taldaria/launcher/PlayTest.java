package fun.taldaria.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PlayTest {
    private final List<String> stages = Collections.synchronizedList(new ArrayList<>());
    private final ProgressListener progress = (stage, fraction) -> stages.add(stage + " " + fraction);
    private final GameInstaller installer = new GameInstaller();

    @BeforeEach
    void installModpack() throws Exception {
        StandIn.pinJapan();
        installer.sync(progress, null);
        stages.clear();
    }

    @Test
    void syncFetchesOnlyMissingOrChangedFiles() throws Exception {
        assertTrue(installer.isInstalled());
        assertEquals("standin-modpack", installer.sync(progress, null));
        assertEquals(List.of("modpack-manifest -1.0"), stages);

        Files.writeString(Paths.INSTANCE_DIR.resolve("config/standin.properties"), "changed");
        Files.delete(Paths.INSTANCE_DIR.resolve("libraries/standin/game/1.0/game-1.0.jar"));
        stages.clear();
        installer.sync(progress, null);
        assertTrue(stages.contains("modpack 1.0") && stages.contains("libraries 1.0"), stages.toString());
        assertEquals("renderDistance=12\n", Files.readString(Paths.INSTANCE_DIR.resolve("config/standin.properties")));
    }

    @Test
    void checkInReportsBannedAndOutdated() {
        StatsClient stats = new StatsClient();
        assertEquals(new StatsClient.CheckInResult(false, null, false), stats.checkIn(session("Alex")));
        StatsClient.CheckInResult banned = stats.checkIn(session("Banned"));
        assertTrue(banned.banned() && banned.reason() != null);
        StandIn.SERVER.latestVersion = "99.0";
        try {
            assertTrue(stats.checkIn(session("Alex")).outdated());
        } finally {
            StandIn.SERVER.latestVersion = LauncherUpdater.readCurrentVersion();
        }
    }

    @Test
    void onlineLaunchRunsTheGameWithTheAgentAndQuickPlay() throws Exception {
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        String out = StandIn.output(new GameLauncher().launch(java, "standin-modpack", session("Alex"), 512, true, true));
        assertTrue(out.contains("Stand-in authlib-injector: " + StandIn.JAPAN + "/authlib-injector"), out);
        assertTrue(out.contains("player Alex, uuid id-Alex"), out);
        assertTrue(out.contains("quick play " + GameServer.PRIMARY.hostPort()), out);
        assertTrue(out.contains("fullscreen true"), out);
    }

    @Test
    void offlineLaunchHasNoAgentNorQuickPlay() throws Exception {
        List<String> args = StandIn.output(new GameLauncher().launch(StandIn.echoJava(), installer.installedVersion(),
            OfflineSession.forUsername("Steve"), 1024, false, false)).lines().toList();
        assertTrue(args.contains("-Xmx1024M"), args.toString());
        assertTrue(args.contains("standin.StandInGame"), args.toString());
        assertEquals("Steve", args.get(args.indexOf("--username") + 1));
        assertFalse(args.contains("--quickPlayMultiplayer") || args.contains("--fullscreen"), args.toString());
        assertTrue(args.stream().noneMatch(a -> a.startsWith("-javaagent")), args.toString());
    }

    @Test
    void runtimeDownloadUnpacksTheArchive() throws Exception {
        StandIn.deleteTree(Paths.JAVA_DIR);
        Path java = new JavaRuntime().download(progress, null);
        assertEquals(Paths.JAVA_DIR.resolve("bin").resolve("java"), java);
        assertTrue(StandIn.output(new ProcessBuilder(java.toString(), "-version").start()).contains("version \"21"));
        assertTrue(stages.contains("java-download 1.0"), stages.toString());
    }

    private static DraslClient.Session session(String name) {
        return new DraslClient.Session("token", "client", "id-" + name, name);
    }
}
