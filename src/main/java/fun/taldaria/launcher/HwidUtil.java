/*
 * Gathers per-machine identifiers and returns them only as SHA-256 hex digests. `signals` reads an
 * OS machine id, falling back to a random id persisted under the launcher root, plus a disk serial
 * and a board serial chosen per OS from files or command output. Each raw value is prefixed with a
 * label before hashing. Every probe turns failure into an empty `Optional`, so a missing tool or
 * file just drops that key, and only "machine" is always present. `hwidHash` returns the machine
 * digest alone.
 */
package fun.taldaria.launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HwidUtil {
    private HwidUtil() {}

    public static Map<String, String> signals() {
        Map<String, String> out = new LinkedHashMap<>();

        String machine = readMachineId().orElseGet(HwidUtil::fallbackId);
        // The label prefix keeps the same raw string from producing the same digest under
        // different keys.
        out.put("machine", sha256Hex("endventure:machine:" + machine));

        // Absent values leave their key out; the `LinkedHashMap` keeps the order machine, disk,
        // board.
        readDiskSerial().ifPresent(disk -> out.put("disk", sha256Hex("endventure:disk:" + disk)));
        readBoardSerial().ifPresent(board -> out.put("board", sha256Hex("endventure:board:" + board)));

        return out;
    }

    /**
     * Recomputes every signal, spawning the probe processes again on each call.
     */
    public static String hwidHash() {
        return signals().get("machine");
    }

    private static Optional<String> readMachineId() {
        try {
            return switch (VersionResolver.currentOsName()) {
                case "windows" -> readWindowsMachineGuid();
                case "osx" -> readMacPlatformUuid();
                default -> readLinuxMachineId();
            };
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private static Optional<String> readDiskSerial() {
        try {
            return switch (VersionResolver.currentOsName()) {
                // wmic prints a header line first, which is dropped; the first token of four or
                // more allowed characters on a later non-empty line is taken.
                case "windows" ->
                    runAndMatch(Pattern.compile("([A-Za-z0-9_.\\-]{4,})"),
                            skipHeaderLine(run("wmic", "diskdrive", "get", "serialnumber")));
                case "osx" ->
                    runAndMatch(Pattern.compile("\"serial-number\"\\s*=\\s*<?\"?([^\">]+)\"?>?"),
                            run("system_profiler", "SPStorageDataType"));
                default -> readLinuxDiskSerial();
            };
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private static Optional<String> readBoardSerial() {
        try {
            return switch (VersionResolver.currentOsName()) {
                case "windows" ->
                    runAndMatch(Pattern.compile("([A-Za-z0-9_.\\-]{4,})"),
                            skipHeaderLine(run("wmic", "baseboard", "get", "serialnumber")));
                case "osx" ->
                    runAndMatch(Pattern.compile("\"IOPlatformSerialNumber\"\\s*=\\s*\"([^\"]+)\""),
                            run("ioreg", "-l"));
                default -> readFile("/sys/class/dmi/id/board_serial");
            };
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private static Optional<String> readLinuxDiskSerial() throws Exception {
        // lsblk with -n (no header) and -d (whole devices only) prints NAME SERIAL TYPE; the first
        // row with at least three columns whose last is "disk" wins, so "sda WD123 disk" yields
        // WD123, and a disk without a serial prints only two columns and is skipped.
        for (String line : run("lsblk", "-ndo", "NAME,SERIAL,TYPE").split("\\R")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 3 && "disk".equals(parts[parts.length - 1]) && !parts[1].isBlank()) {
                return Optional.of(parts[1]);
            }
        }
        return Optional.empty();
    }

    private static Optional<String> readFile(String path) {
        try {
            // Whitespace is trimmed, and an empty file counts as no value.
            String value = Files.readString(Path.of(path)).trim();
            return value.isEmpty() ? Optional.empty() : Optional.of(value);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * All output is read before `waitFor`, so a full pipe cannot stall the child; the exit code is
     * not checked.
     */
    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    private static String skipHeaderLine(String text) {
        // Output with no newline, such as a header alone, yields an empty string.
        int nl = text.indexOf('\n');
        return nl < 0 ? "" : text.substring(nl + 1);
    }

    /**
     * Returns group 1 of the first match, testing trimmed non-empty lines one at a time.
     */
    private static Optional<String> runAndMatch(Pattern pattern, String text) {
        for (String line : text.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;
            Matcher m = pattern.matcher(trimmed);
            if (m.find()) return Optional.of(m.group(1));
        }
        return Optional.empty();
    }

    private static Optional<String> readWindowsMachineGuid() throws Exception {
        String out = run("reg", "query",
                "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                "/v", "MachineGuid");
        // reg query prints a line of the form "MachineGuid REG_SZ value"; the value is the first
        // non-space run after the type.
        Matcher m = Pattern.compile("MachineGuid\\s+REG_SZ\\s+(\\S+)").matcher(out);
        return m.find() ? Optional.of(m.group(1)) : Optional.empty();
    }

    private static Optional<String> readLinuxMachineId() {
        // /etc/machine-id is tried first and the dbus copy only when that read fails or is empty.
        for (String path : new String[]{"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
            Optional<String> v = readFile(path);
            if (v.isPresent()) return v;
        }
        return Optional.empty();
    }

    private static Optional<String> readMacPlatformUuid() throws Exception {
        String out = run("ioreg", "-rd1", "-c", "IOPlatformExpertDevice");
        Matcher m = Pattern.compile("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"").matcher(out);
        return m.find() ? Optional.of(m.group(1)) : Optional.empty();
    }

    /**
     * Stores a random UUID in `.device-id` so later runs reuse the same value; if reading or
     * writing fails, the fixed string "unknown" is returned instead.
     */
    private static String fallbackId() {
        Path p = Paths.ROOT.resolve(".device-id");
        try {
            if (Files.exists(p)) return Files.readString(p).trim();
            String id = UUID.randomUUID().toString();
            Files.createDirectories(Paths.ROOT);
            Files.writeString(p, id);
            return id;
        } catch (Exception e) {
            return "unknown";
        }
    }

    private static String sha256Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest(input.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // SHA-256 is a required algorithm on every Java platform, so the checked exception is
            // only rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
