package fun.taldaria.launcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Talks to the Drasl auth server: Yggdrasil login and registration with an invite code. */
public final class DraslClient {
    public record Session(String accessToken, String clientToken, String profileId, String profileName) {}

    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    /** The Drasl server shares its host with the mirror. */
    public static String baseUrl() {
        return RegionRouter.resolve();
    }

    @SuppressWarnings("unchecked")
    public Session login(String username, String password) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("username", username);
        body.put("password", password);
        body.put("clientToken", UUID.randomUUID().toString().replace("-", ""));
        body.put("requestUser", true);
        Map<String, Object> json = post("/authserver/authenticate", body);
        Map<String, Object> profile = (Map<String, Object>) json.get("selectedProfile");
        if (profile == null) throw new IllegalStateException("У аккаунта нет профиля игрока");
        return new Session((String) json.get("accessToken"), (String) json.get("clientToken"),
            (String) profile.get("id"), (String) profile.get("name"));
    }

    public void register(String username, String password, String inviteCode) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("username", username);
        body.put("password", password);
        body.put("inviteCode", inviteCode);
        post("/drasl/api/v2/users", body);
    }

    /** POSTs JSON; a refusal throws with the server's own message. Unchecked, since callers run it in a Runnable. */
    private Map<String, Object> post(String path, Map<String, Object> body) {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl() + path))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(Json.write(body), StandardCharsets.UTF_8))
                .build();
            HttpResponse<String> resp = Downloads.send(http, req, HttpResponse.BodyHandlers.ofString());
            Map<String, Object> json;
            try {
                json = Json.parseObject(resp.body());
            } catch (IOException e) {
                json = Map.of();
            }
            if (resp.statusCode() / 100 != 2) {
                Object message = json.containsKey("errorMessage") ? json.get("errorMessage") : json.get("message");
                throw new IllegalStateException(message != null ? message.toString()
                    : "Ошибка сервера: HTTP " + resp.statusCode());
            }
            return json;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
