package fun.taldaria.launcher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks in with the server's {@code /api/checkin} endpoint. If the player is
 * banned, the response has {@code banned=true}; it can also flag the launcher
 * as outdated.
 *
 * Check-in never throws — network/server errors fall through to {@code banned=false}.
 */
public final class StatsClient {
    public record CheckInResult(boolean banned, String reason, boolean outdated) {}

    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build();

    /**
     * Fire a check-in. Returns the banned/outdated status. Network errors and
     * non-200 responses return {@code banned=false, outdated=false}.
     */
    public CheckInResult checkIn(DraslClient.Session session) {
        try {
            // hwidSignals goes in as a nested map, so Json.write must accept nested maps.
            Map<String, String> hwid = HwidUtil.signals();
            // Map.ofEntries throws on a null value, so any null session field lands in the catch
            // and reads as not banned.
            Map<String, Object> body = new HashMap<>(Map.ofEntries(
                Map.entry("accessToken", session.accessToken()),
                Map.entry("clientToken", session.clientToken()),
                Map.entry("profileId", session.profileId()),
                Map.entry("profileName", session.profileName()),
                Map.entry("hwidHash", hwid.get("machine")),
                Map.entry("os", VersionResolver.currentOsName()),
                Map.entry("launcherVersion", LauncherUpdater.readCurrentVersion())
            ));
            // Full hardware signals alongside the machine hash.
            body.put("hwidSignals", hwid);

            // Calling resolve() may run the speed probe first, adding up to several seconds before
            // the check-in.
            HttpRequest req = HttpRequest.newBuilder(URI.create(RegionRouter.resolve() + "/api/checkin"))
                .timeout(Duration.ofSeconds(5))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(Json.write(body), StandardCharsets.UTF_8))
                .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) {
                return new CheckInResult(false, null, false);
            }
            Map<String, Object> json = Json.parseObject(resp.body());
            // Only a JSON boolean true counts. The string "true" or a missing key reads as false.
            boolean banned = Boolean.TRUE.equals(json.get("banned"));
            boolean outdated = Boolean.TRUE.equals(json.get("outdated"));
            // A non-string "reason" throws ClassCastException, which turns the whole result into
            // not banned.
            return new CheckInResult(banned, (String) json.get("reason"), outdated);
        } catch (Exception ignored) {
            return new CheckInResult(false, null, false);
        }
    }
}
