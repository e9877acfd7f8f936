/*
 * Holds the device's VPN account: it persists a JSON record through ProfileStore, calls the
 * provider's HTTPS API and builds the WireGuard configuration from the stored keys and assigned
 * slot. activate() creates a random token and key pair on first use, registers them with an access
 * code and saves the reply; update() refreshes status fields or unlinks. Every request is pinned
 * to a non-VPN network chosen by physicalNetwork(), and the server clock offset is kept only in
 * memory for day counts. saved mirrors the stored record after each successful load or persist,
 * and update() needs it to be set.
 */
package asia.ruselle.vpn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.AtomicFile;

import com.wireguard.config.Config;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Account {
    /**
     * Carries an HTTP status, 0 when no physical network is found, or 423 when activation is
     * refused as suspended.
     */
    static final class Failure extends Exception {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }
    final Context ctx;
    final ProfileStore vault;
    final AtomicFile file;
    /**
     * In-memory copy of the stored record; null before load() or activate() and after forget().
     */
    private JSONObject saved;
    // Seconds the server clock is ahead of the local one.
    private long clockOffset;

    private void adjustTime(JSONObject reply) throws Exception {
        // The reply's now field is in seconds, so local milliseconds are divided by 1000: server
        // 1000 and local 990 give an offset of 10. A reply without now throws and aborts the
        // caller.
        clockOffset = reply.getLong("now") - System.currentTimeMillis() / 1000L;
    }

    Account(Context context, ProfileStore store) {
        ctx = context;
        vault = store;
        // The no-backup directory keeps the record out of Android backups.
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "account.enc"));
    }

    static final class Info {
        final String id, state, kind, support;
        final long until, clockOffset;
        final boolean requested;

        Info(JSONObject data) {
            // Uses a zero clock offset, so left() counts against the local clock alone.
            this(data, 0L);
        }

        Info(JSONObject data, long offset) {
            clockOffset = offset;
            id = data.optString("id");
            state = data.optString("state");
            kind = data.optString("kind");
            until = data.optLong("until");
            support = data.optString("support");
            requested = data.optBoolean("requested");
        }

        long left() {
            long today = System.currentTimeMillis() / 1000L + clockOffset;
            // Rounds up to whole days: 1 second remaining gives (1 + 86399) / 86400 = 1 day, 86401
            // seconds gives 2, and any past time gives 0.
            return Math.max(0L, (until - today + 86399L) / 86400L);
        }

        boolean expired() {
            // An until of 0 means no end date, so only the state string can mark such an account
            // expired.
            return state.equals("expired") || until != 0L && left() == 0L;
        }

        boolean allowed() {
            // Only these three states grant access, and only while not expired.
            return !expired() && Set.of("trial", "custom", "unlimited").contains(state);
        }

        String term() {
            if (!allowed()) return expired() ? "Срок истёк" : "Доступ приостановлен";
            if (until == 0L) return "Без ограничения срока";
            return "Осталось дней · " + left();
        }
    }

    Info info() {
        // A record holding only the token and key, as saved before activation succeeds, has no id
        // and yields null.
        return saved == null || !saved.has("id") ? null : new Info(saved, clockOffset);
    }

    private void persist(JSONObject data) throws Exception {
        byte[] bytes = data.toString().getBytes(StandardCharsets.UTF_8);
        try {
            // saved changes only if the store succeeds, and the plaintext bytes are zeroed either
            // way.
            vault.store(file, bytes);
            saved = data;
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    Config load() throws Exception {
        // No file means no account yet, so null is returned rather than an error.
        if (!file.getBaseFile().exists()) return null;
        byte[] bytes = vault.read(file);
        try {
            saved = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
        // A config is built only when the record holds an id, meaning activation completed.
        return info() == null ? null : config(saved);
    }

    private Config config(JSONObject data) throws Exception {
        int slot = data.getInt("slot");
        // The slot becomes the last IPv4 octet and the hex IPv6 suffix, so slot 20 gives .20 and
        // ::14; values outside 3 to 254 are rejected.
        if (slot < 3 || slot > 254) throw new IOException();
        String value = "[Interface]\n"
                + "PrivateKey = " + data.getString("private") + "\n"
                + "Address = 10.79.34." + slot + "/32, fd7a:54c9:27a1::" + Integer.toHexString(slot) + "/128\n"
                + "DNS = 1.1.1.1, 1.0.0.1\n"
                + "MTU = 1280\n"
                + "[Peer]\n"
                + "PublicKey = " + data.getString("serverKey") + "\n"
                + "PresharedKey = " + data.getString("psk") + "\n"
                + "Endpoint = 203.0.113.10:51820\n"
                + "AllowedIPs = 0.0.0.0/0, ::/0\n"
                + "PersistentKeepalive = 25\n";
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        try {
            // The assembled text is handed to ProfileStore.validate to produce the Config, and the
            // temporary bytes are wiped afterwards.
            return ProfileStore.validate(bytes);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    private byte[] bounded(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // Caps a body at 8192 bytes: the read that would pass the cap throws instead of
            // growing the buffer.
            if (output.size() + count > 8192) throw new IOException();
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    // Android's default network may be the tunnel: pin account requests to one physical route.
    static Network physicalNetwork(ConnectivityManager connectivityManager) {
        Network active = connectivityManager.getActiveNetwork();
        Network selected = null;
        int selectedRank = -1;
        for (Network candidate : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(candidate);
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
            // The active network wins outright when it is physical and has internet.
            if (candidate.equals(active)) return candidate;
            // Other candidates are ranked validated 8, Wi-Fi 4, unmetered 2, so validated metered
            // cellular (8) beats unvalidated unmetered Wi-Fi (6); on ties the first one found is
            // kept.
            int rank = (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 8 : 0)
                    + (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 4 : 0)
                    + (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ? 2 : 0);
            if (rank > selectedRank) {
                selected = candidate;
                selectedRank = rank;
            }
        }
        // null when no non-VPN network with internet exists.
        return selected;
    }

    private JSONObject request(String endpoint, JSONObject request) throws Exception {
        // Only status and activate requests report the app version.
        if (endpoint.equals("status") || endpoint.equals("activate")) {
            @SuppressWarnings("deprecation")
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            request.put("versionCode", packageInfo.getLongVersionCode()).put("versionName", packageInfo.versionName);
        }
        Network network = physicalNetwork(ctx.getSystemService(ConnectivityManager.class));
        // Without a physical network the call fails with code 0 before any connection is opened.
        if (network == null) throw new Failure(0);
        HttpsURLConnection connection = (HttpsURLConnection) network.openConnection(new URL("https://vpn.provider.example/v1/" + endpoint));
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(9000);
        // Redirects are not followed, so a 3xx reply surfaces as a Failure with that status.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Connection", "close");
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                // A 403 on activation whose bounded error body contains the suspension text
                // becomes Failure(423); other errors report their own status.
                if (status == HttpsURLConnection.HTTP_FORBIDDEN && endpoint.equals("activate")) {
                    try (InputStream error = connection.getErrorStream()) {
                        if (error != null && new String(bounded(error), StandardCharsets.UTF_8).contains("приостановлен"))
                            throw new Failure(423);
                    }
                }
                throw new Failure(status);
            }
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new String(bounded(input), StandardCharsets.UTF_8));
            }
        } finally {
            // The connection is closed on every path, including failures.
            connection.disconnect();
        }
    }

    Config activate(String code) throws Exception {
        // First activation creates the identity and stores it before contacting the server, so a
        // failed request is retried later with the same token and key.
        if (saved == null) {
            KeyPair pair = new KeyPair();
            StringBuilder token = new StringBuilder();
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            // 32 random bytes become a 64-character lowercase hex token; masking with 255 stops
            // negative bytes from sign-extending.
            for (byte value : bytes) token.append(String.format(Locale.ROOT, "%02x", value & 255));
            persist(new JSONObject().put("token", token.toString()).put("private", pair.getPrivateKey().toBase64()));
        }
        // The public key is derived again from the stored private key, and only the public half is
        // sent.
        KeyPair pair = new KeyPair(Key.fromBase64(saved.getString("private")));
        JSONObject response = request("activate", new JSONObject().put("token", saved.getString("token"))
                .put("public", pair.getPublicKey().toBase64()).put("code", code).put("model", Build.MODEL));
        adjustTime(response);
        // The reply lacks the secrets, so the token and private key are added before it becomes
        // the stored record.
        response.put("private", saved.getString("private")).put("token", saved.getString("token"));
        // The config is built before persisting, so a reply with a bad slot or missing key leaves
        // the previous record in place.
        Config config = config(response);
        persist(response);
        return config;
    }

    Info update(String action) throws Exception {
        // saved must be non-null here, and the request is sent before the action is inspected.
        JSONObject response = request(action, new JSONObject().put("token", saved.getString("token")));
        if (action.equals("unlink")) {
            // On unlink the local record is dropped as soon as the request returns OK, without
            // reading the reply.
            forget();
            return null;
        }
        // A reply for a different account id aborts the update without saving.
        if (!response.getString("id").equals(saved.getString("id"))) throw new IOException();
        adjustTime(response);
        JSONObject merged = new JSONObject(saved.toString());
        // Only these five status fields are taken; keys and slot stay as stored.
        for (String key : new String[] {"state", "kind", "until", "support", "requested"})
            merged.put(key, response.get(key));
        // Comparing the text skips rewriting the file when nothing changed.
        if (!merged.toString().equals(saved.toString())) persist(merged);
        return info();
    }

    void forget() {
        saved = null;
        // Afterwards info() returns null and the next load() returns null.
        file.delete();
    }
}
