/*
 * Keeps a small checkpoint file that pairs a target fingerprint with a count. A stored count is
 * reused only while the fingerprint from URL and generation still matches, and confirmed checks
 * only that the file starts with that fingerprint.
 */
package co.renlarel.logbook.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

final class OutboxState {
    /**
     * One trailing slash is stripped before hashing, so a URL written with or without it gives the
     * same target for the same generation.
     */
    static String target(String url, String generation) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest((url.replaceAll("/$", "") + "\n" + generation).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }
    static int checkpoint(Path path, String target) throws IOException {
        // A missing file, one over 128 bytes, a wrong line count, a target mismatch, a non-number
        // or a count outside 0..1,000,000 each read as 0.
        if (target.isEmpty() || !Files.exists(path) || Files.size(path) > 128L) return 0;
        String[] value = Files.readString(path).strip().split("\n");
        if (value.length != 2 || !value[0].equals(target)) return 0;
        try {
            int ordinal = Integer.parseInt(value[1]);
            return ordinal < 0 || ordinal > 1_000_000 ? 0 : ordinal;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
    static boolean confirmed(Path path, String target) throws IOException {
        return !target.isEmpty() && Files.exists(path) && Files.size(path) <= 128L
            && Files.readString(path).startsWith(target + "\n");
    }
    static void write(Path path, String target, int count) throws IOException {
        Journal.atomicText(path, target + "\n" + count + "\n");
    }
}
