/*
 * Holds one validated release description and the checks made against it: whether the installed
 * version must update, whether to prompt, and whether a downloaded stream matches the expected
 * size and SHA-256. The constructor checks every value, so each instance has a positive code, a
 * minimum no higher than the code and a size from 1 byte to 64 MiB.
 */
package asia.ruselle.vpn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.function.IntConsumer;

final class UpdateSpec {
    static final int LIMIT = 64 * 1024 * 1024;
    final int code, minimum, size;
    final String name, sha, notes;

    UpdateSpec(int code, int minimum, int size, String name, String sha, String notes) {
        // name starts with a digit and has at most 40 characters; sha is 64 lowercase hex digits;
        // notes hold 1 to 2400 characters.
        if (code <= 0 || minimum < 0 || minimum > code || size <= 0 || size > LIMIT
                || !name.matches("[0-9][0-9A-Za-z.+_-]{0,39}") || !sha.matches("[0-9a-f]{64}")
                || notes.isEmpty() || notes.length() > 2400) {
            throw new IllegalArgumentException();
        }
        this.code = code; this.minimum = minimum; this.size = size;
        this.name = name; this.sha = sha; this.notes = notes;
    }

    boolean required(long installed) {
        return installed < minimum;
    }

    // A skipped version stays quiet until its snooze runs out, unless it is required or asked for.
    boolean prompt(long installed, boolean manual, int skip, long until, long now) {
        // A snooze ending more than 24 hours ahead is not honoured: with skip equal to code, an
        // until three hours ahead keeps quiet, one 30 hours ahead prompts.
        return installed < code && (required(installed) || manual || skip != code
                || until <= now || until - now > 24 * 60 * 60 * 1000L);
    }

    void copyVerified(InputStream input, OutputStream output, IntConsumer progress)
            throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
        byte[] buffer = new byte[65536];
        int read, percent, announced = -1, copied = 0;
        while ((read = input.read(buffer)) != -1) {
            // Rejects an interrupt, as from a cancelled Future, and any read that would pass the
            // declared size, before those bytes are written.
            if (Thread.currentThread().isInterrupted() || read > size - copied) {
                throw new IOException();
            }
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
            copied += read;
            // Long arithmetic is needed because copied × 100 can pass the int range: 33,554,432 of
            // 67,108,864 bytes gives 50; progress fires only when the percentage changes.
            percent = (int) ((long) copied * 100 / size);
            if (percent != announced) progress.accept(announced = percent);
        }
        StringBuilder actual = new StringBuilder();
        // Masking with 255 keeps negative bytes as two hex digits, giving the lowercase form the
        // constructor requires of sha.
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 255));
        // A short stream or a hash mismatch fails only after everything has been written;
        // UpdateClient.download then deletes the file.
        if (copied != size || !sha.contentEquals(actual)) {
            throw new IOException();
        }
    }
}
