package fun.taldaria.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Runs in a surefire execution of its own, with HTTPS_PROXY=http://user:se%40cret@127.0.0.1:{free port}. */
class ProxyArgsTest {
    @Test
    void theProxyFromTheEnvironmentReachesTheGame() throws Exception {
        Path java = StandIn.echoJava();
        Path json = Paths.INSTANCE_DIR.resolve("versions/proxy/proxy.json");
        Files.createDirectories(json.getParent());
        Files.writeString(json, "{\"mainClass\": \"Game\"}");
        List<String> args = StandIn.output(new GameLauncher().launch(java, "proxy",
            OfflineSession.forUsername("Steve"), 1024, false, false)).lines().toList();
        assertTrue(args.containsAll(List.of("-Dhttps.proxyHost=127.0.0.1",
            "-Dhttps.proxyUser=user", "-Dhttps.proxyPassword=se@cret")), args.toString());
    }

    @Test
    void downloadsGoThroughTheProxyWhichAloneGetsTheCredentials() throws Exception {
        // A proxy that asks for Basic credentials, then fetches the request's absolute URI itself.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1",
            URI.create(System.getenv("HTTPS_PROXY")).getPort()), 0);
        String credentials = "Basic " + Base64.getEncoder().encodeToString("user:se@cret".getBytes(StandardCharsets.UTF_8));
        HttpClient direct = HttpClient.newHttpClient();
        proxy.createContext("/", ex -> {
            if (!credentials.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
                ex.sendResponseHeaders(407, -1);
            } else {
                try {
                    byte[] body = direct.send(HttpRequest.newBuilder(ex.getRequestURI()).build(),
                        HttpResponse.BodyHandlers.ofByteArray()).body();
                    ex.sendResponseHeaders(200, body.length);
                    ex.getResponseBody().write(body);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            ex.close();
        });
        proxy.start();
        try {
            StandIn.pinJapan();
            ProgressListener progress = (stage, fraction) -> {};
            assertEquals("standin-modpack", new GameInstaller().sync(progress, ProxyConfig.fromEnvironment()));
            assertTrue(Files.isExecutable(new JavaRuntime().download(progress, ProxyConfig.fromEnvironment())));
        } finally {
            proxy.stop(0);
        }
        Authenticator auth = ProxyConfig.fromEnvironment().asAuthenticator();
        assertNull(auth.requestPasswordAuthenticationInstance("127.0.0.1", null, 80, "http", "origin",
            "basic", null, Authenticator.RequestorType.SERVER), "an origin server's challenge gets nothing");
    }
}
