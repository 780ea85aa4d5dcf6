package fun.taldaria.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs in a surefire execution of its own, with HTTPS_PROXY=http://user:secret@proxy.invalid:3128. */
class ProxyArgsTest {
    @Test
    void theProxyFromTheEnvironmentReachesTheGame() throws Exception {
        Path java = StandIn.echoJava();
        Path json = Paths.INSTANCE_DIR.resolve("versions/proxy/proxy.json");
        Files.createDirectories(json.getParent());
        Files.writeString(json, "{\"mainClass\": \"Game\"}");
        List<String> args = StandIn.output(new GameLauncher().launch(java, "proxy",
            OfflineSession.forUsername("Steve"), 1024, false, false)).lines().toList();
        assertTrue(args.containsAll(List.of("-Dhttps.proxyHost=proxy.invalid", "-Dhttps.proxyPort=3128",
            "-Dhttps.proxyUser=user", "-Dhttps.proxyPassword=secret")), args.toString());
    }
}
