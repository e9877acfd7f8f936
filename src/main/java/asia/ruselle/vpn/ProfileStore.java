/*
 * Keeps one WireGuard profile encrypted in a no-backup file with an AES-256-GCM key held in the
 * Android Keystore. validate parses profile text and rejects anything but a single tightly matched
 * peer. load decrypts the saved file and passes it through validate. store and read encrypt and
 * decrypt any AtomicFile they are given, and each of them calls key(), which creates the key on
 * first use.
 */
package asia.ruselle.vpn;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class ProfileStore {
    static final String HOST = "203.0.113.10";
    private static final String ALIAS = "ruselle.profile.v1";
    private static final String PIN =
            "b3f1bc96dd96a5825e07475c0f886ada621049885f9e772c920eff7c29fbe3be";
    private final AtomicFile file;

    ProfileStore(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "warsaw.enc"));
    }

    static boolean owner(Config config) {
        return config.getInterface().getAddresses().stream().anyMatch(
                address -> "10.79.34.2".equals(address.getAddress().getHostAddress()));
    }

    // Accepts only a single-peer, full-tunnel (IPv4 + IPv6) profile whose peer key and endpoint match the pinned server.
    static Config validate(byte[] text) throws Exception {
        var config = Config.parse(new ByteArrayInputStream(text));
        if (config.getPeers().size() != 1) throw new IOException();
        var peer = config.getPeers().get(0);
        var endpoint = peer.getEndpoint().orElseThrow(IOException::new);
        var key = new StringBuilder();
        // Hashes the peer's public key bytes with SHA-256 into 64 lowercase hex characters, two
        // per byte, which are then compared with PIN.
        for (var item : MessageDigest.getInstance("SHA-256").digest(peer.getPublicKey().getBytes()))
            key.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        if (!PIN.contentEquals(key) || !HOST.equals(endpoint.getHost()) || endpoint.getPort() != 51820
                || !peer.getPreSharedKey().isPresent() || peer.getAllowedIps().size() != 2
                || peer.getAllowedIps().stream().anyMatch(ip -> ip.getMask() != 0)
                || peer.getAllowedIps().stream()
                .map(ip -> ip.getAddress().getAddress().length).distinct().count() != 2
                || !config.getInterface().getExcludedApplications().isEmpty()
                || !config.getInterface().getIncludedApplications().isEmpty()
                || config.getInterface().getDnsServers().isEmpty()
                || config.getInterface().getAddresses().size() != 2)
            throw new IOException();
        return config;
    }

    /**
     * Opens the Keystore on each call and returns the key under ALIAS if it exists. Otherwise it
     * generates a 256-bit AES key limited to GCM without padding, and the Keystore keeps it under
     * that alias.
     */
    private SecretKey key() throws Exception {
        var store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS))
            return (SecretKey) store.getKey(ALIAS, null);
        var generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    // File layout: 12-byte GCM IV followed by the ciphertext with its tag.
    void store(AtomicFile target, byte[] text) throws Exception {
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider picks a fresh one for each encryption; getIV below
        // returns it so it can be written ahead of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // read supplies the same bytes, and GCM authentication fails unless decryption uses
        // identical associated data.
        cipher.updateAAD("RUSELLE account v1".getBytes(StandardCharsets.UTF_8));
        var sealed = cipher.doFinal(text);
        // AtomicFile writes to a side file: finishWrite swaps it in, while failWrite discards it
        // and leaves the previous contents intact.
        var out = target.startWrite();
        try {
            out.write(cipher.getIV());
            out.write(sealed);
            target.finishWrite(out);
        } catch (Exception error) {
            target.failWrite(out);
            throw error;
        }
    }

    byte[] read(AtomicFile target) throws Exception {
        var value = target.readFully();
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses the first 12 bytes as the IV and a 128-bit tag; any changed byte makes doFinal
        // throw.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, value, 0, 12));
        cipher.updateAAD("RUSELLE account v1".getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(value, 12, value.length - 12);
    }

    Config load() throws Exception {
        if (!file.getBaseFile().exists()) return null;
        var value = file.readFully();
        // 28 bytes is the smallest valid file: 12 IV bytes plus a 16-byte tag over an empty
        // plaintext.
        if (value.length < 28) throw new IOException();
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, value, 0, 12));
        var plain = cipher.doFinal(value, 12, value.length - 12);
        // The decrypted bytes are zeroed whether validate succeeds or throws; only the parsed
        // Config outlives the call.
        try {
            return validate(plain);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }
}
