/*
 * Unit tests of the rules the app's jobs use: access code format, check timing, account terms,
 * session phases, support links, update specs, latency bookkeeping, animation timing, network
 * choice, profile checks and date text. Most tests feed fixed values to one method and compare its
 * result, tracing the edge values where a rule changes. The Robolectric runner supplies the
 * Android shadows needed to build networks, capabilities and connectivity state. Only the latency
 * test opens Servers, so that a real socket measurement has something to reach.
 */
package asia.ruselle.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.net.SocketFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import stubs.ProviderApi;
import stubs.Servers;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Epoch seconds, the unit of the "until" values given to Account.Info.
     */
    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    @Test
    public void accessCodeKeepsBarePrefixAndExcludesLookAlikes() {
        // format upper-cases its input; a bare prefix part stays as typed, and other input gets
        // the "RSL-" prefix with a dash after each group of four.
        assertEquals("RS", AccessCode.format("rs"));
        assertEquals("RSL-AB12-CD", AccessCode.format("ab12cd"));
        assertTrue(AccessCode.complete("RSL-ABCD-EFGH-JKLM-NPQR"));
        // Replacing the last character with any of I, O, 0 or 1 makes an otherwise complete code
        // incomplete.
        for (String lookAlike : new String[] {"I", "O", "0", "1"})
            assertFalse(lookAlike, AccessCode.complete("RSL-ABCD-EFGH-JKLM-NPQ" + lookAlike));
    }

    @Test
    public void accessWatchTimesChecksAndStopsInTheBackground() {
        AccessWatch watch = new AccessWatch();
        // A new watch is due at once; after started at 1000 it is not due at 30999 and is due from
        // 31000.
        assertTrue(watch.due(0L));
        watch.started(1000L);
        assertFalse(watch.due(30_999L));
        assertTrue(watch.due(31_000L));
        // After failed(0, true), the delay shrinks with time: 3000 at 5000 and 0 at 9000, so a
        // retry is due 8000 after the failure and never negative.
        watch.failed(0L, true);
        assertEquals(3000L, watch.backgroundDelay(5000L, false, true, true, false, false));
        assertEquals(0L, watch.backgroundDelay(9000L, false, true, true, false, false));
        // failed(0, false) gives no early retry, only the regular INTERVAL.
        watch.failed(0L, false);
        assertEquals(AccessWatch.INTERVAL, watch.backgroundDelay(0L, false, true, true, false, false));
        // Each of these flips exactly one flag from the passing case, and each flip turns
        // background checks OFF.
        assertEquals(AccessWatch.OFF, watch.backgroundDelay(0L, true, true, true, false, false));
        assertEquals(AccessWatch.OFF, watch.backgroundDelay(0L, false, false, true, false, false));
        assertEquals(AccessWatch.OFF, watch.backgroundDelay(0L, false, true, false, false, false));
        assertEquals(AccessWatch.OFF, watch.backgroundDelay(0L, false, true, true, true, false));
        assertEquals(AccessWatch.OFF, watch.backgroundDelay(0L, false, true, true, false, true));
    }

    /**
     * kind is set equal to state; offset is the server clock's lead in seconds that Info takes
     * into account.
     */
    static Account.Info info(String state, long until, long offset) throws Exception {
        return new Account.Info(new JSONObject().put("id", "RSL-000001").put("state", state)
                .put("kind", state).put("until", until), offset);
    }

    @Test
    public void accountInfoCountsDaysAndGrantsOnlyLiveStates() throws Exception {
        assertEquals("Без ограничения срока", info("unlimited", 0L, 0L).term());
        // Days round up: 86401 seconds left is just over one day and counts as 2, and a single
        // second counts as 1.
        assertEquals("Осталось дней · 2", info("custom", now() + 86_401L, 0L).term());
        assertEquals("Осталось дней · 1", info("trial", now() + 1L, 0L).term());
        // The server clock, a day ahead, leaves one day fewer.
        assertEquals(1L, info("custom", now() + 86_401L, 86_400L).left());
        assertEquals("Срок истёк", info("trial", now() - 1L, 0L).term());
        assertEquals("Срок истёк", info("expired", 0L, 0L).term());
        assertEquals("Доступ приостановлен", info("suspended", 0L, 0L).term());
        // A suspended account is not allowed even with a day of term left.
        assertFalse(info("suspended", now() + 86_400L, 0L).allowed());
    }

    @Test
    public void sessionPicksThePhaseAndClockDoesNotWrap() {
        // All five inputs true give ONLINE; only the fourth false gives RETRY; only the fifth
        // false gives OFFLINE.
        assertEquals(Session.Phase.ONLINE, Session.result(true, true, true, true, true));
        assertEquals(Session.Phase.RETRY, Session.result(true, true, true, false, true));
        assertEquals(Session.Phase.OFFLINE, Session.result(true, true, true, true, false));
        // 90061000 ms is 25 h 1 min 1 s, so hours keep counting past 24; a negative time shows as
        // zero.
        assertEquals("25:01:01", Session.clock(90_061_000L));
        assertEquals("00:00:00", Session.clock(-5000L));
    }

    @Test
    public void supportLinkAcceptsTelegramAndWhatsAppOnly() {
        // Surrounding spaces are trimmed before checking.
        assertEquals("https://t.me/ruselle_help", SupportLink.resolve("  https://t.me/ruselle_help "));
        assertEquals("https://wa.me/4915112345678", SupportLink.resolve("https://wa.me/4915112345678"));
        // A different handle, plain http, an extra path segment or null all fall back to DEFAULT.
        assertEquals(SupportLink.DEFAULT, SupportLink.resolve("https://t.me/abc"));
        assertEquals(SupportLink.DEFAULT, SupportLink.resolve("http://t.me/ruselle_help"));
        assertEquals(SupportLink.DEFAULT, SupportLink.resolve("https://t.me/ruselle_help/extra"));
        assertEquals(SupportLink.DEFAULT, SupportLink.resolve(null));
    }

    @Test
    public void updateSpecChecksValuesPromptsAndVerifiesTheDownload() throws Exception {
        String sha = Servers.sha("package".getBytes(StandardCharsets.UTF_8));
        // 7 is the byte length of "package"; a minimum above the version, a name like "v2", an
        // upper-case hash or a size over LIMIT each throw.
        assertThrows(IllegalArgumentException.class, () -> new UpdateSpec(2, 3, 7, "2.0", sha, "n"));
        assertThrows(IllegalArgumentException.class, () -> new UpdateSpec(2, 0, 7, "v2", sha, "n"));
        assertThrows(IllegalArgumentException.class, () -> new UpdateSpec(2, 0, 7, "2.0", sha.toUpperCase(), "n"));
        assertThrows(IllegalArgumentException.class, () -> new UpdateSpec(2, 0, UpdateSpec.LIMIT + 1, "2.0", sha, "n"));
        UpdateSpec spec = new UpdateSpec(3, 2, 7, "3.0", sha, "notes");
        // With minimum 2, installed version 1 requires the update and installed version 2 does
        // not.
        assertTrue(spec.required(1L));
        assertFalse(spec.required(2L));
        long now = 1_000_000_000L, hour = 3_600_000L;
        // Installed 2 of 3: 3 hours before now's later mark does not prompt, 30 hours does, and so
        // does the second argument true, installed 1, or a mark equal to now.
        assertFalse(spec.prompt(2L, false, 3, now + 3 * hour, now));
        assertTrue(spec.prompt(2L, false, 3, now + 30 * hour, now));
        assertTrue(spec.prompt(2L, true, 3, now + 3 * hour, now));
        assertTrue(spec.prompt(1L, false, 3, now + 3 * hour, now));
        assertTrue(spec.prompt(2L, false, 3, now, now));
        // Installed 3 already equals the version, so nothing prompts even with the second argument
        // true.
        assertFalse(spec.prompt(3L, true, 0, 0L, now));

        List<Integer> progress = new ArrayList<>();
        spec.copyVerified(new ByteArrayInputStream("package".getBytes(StandardCharsets.UTF_8)), new ByteArrayOutputStream(), progress::add);
        // The matching bytes report progress ending at 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // A changed byte, an extra byte and a missing byte each fail with IOException.
        assertThrows(IOException.class, () -> spec.copyVerified(new ByteArrayInputStream("packagf".getBytes(StandardCharsets.UTF_8)), new ByteArrayOutputStream(), value -> { }));
        assertThrows(IOException.class, () -> spec.copyVerified(new ByteArrayInputStream("package!".getBytes(StandardCharsets.UTF_8)), new ByteArrayOutputStream(), value -> { }));
        assertThrows(IOException.class, () -> spec.copyVerified(new ByteArrayInputStream("packag".getBytes(StandardCharsets.UTF_8)), new ByteArrayOutputStream(), value -> { }));
    }

    @Test
    public void latencyMeasuresOncePerRouteAndDropsStaleResults() throws Exception {
        Latency<String> latency = new Latency<>();
        // With no route, begin returns 0 and starts nothing.
        assertEquals(0L, latency.begin(null, false, 0L));
        long first = latency.begin("mobile", false, 0L);
        // While the first measurement is still open, a begin on another route returns 0.
        assertEquals(0L, latency.begin("wifi", false, 10L));
        // The device's sockets reach the tunnel server's address at the server stand-ins' listener.
        SocketFactory route = ShadowNetwork.newInstance(7000).getSocketFactory();
        int measured;
        try (Servers servers = new Servers(new ProviderApi(SupportLink.DEFAULT))) {
            // Measured while the servers are open, so the probe gets an answer.
            measured = latency.measure(first, route, ProfileStore.HOST);
        }
        assertTrue(measured >= 1);
        assertTrue(latency.finish(first, "mobile", false, measured));
        assertEquals(measured, latency.value());
        // A result on the same route stays fresh until FRESH, so begin returns 0 one millisecond
        // before.
        assertEquals(0L, latency.begin("mobile", false, Latency.FRESH - 1));
        long second = latency.begin("mobile", true, 20L);
        // finish with the superseded first token returns false and changes nothing.
        assertFalse(latency.finish(first, "mobile", true, 5));
        // The tunnel came up on another route meanwhile: the result is dropped and the value cleared.
        assertTrue(latency.finish(second, "wifi", true, 5));
        assertEquals(Latency.FAILED, latency.value());
        // Once the servers are closed, a new measurement returns FAILED.
        assertEquals(Latency.FAILED, latency.measure(latency.begin("mobile", true, 30L), route, ProfileStore.HOST));
    }

    @Test
    public void motionEasesTheAirAndRouteAndStopsLiteFrames() {
        // At time 0 of a fade-in, the value stays at its start, 0.3; at FADE_IN it reaches 1, and
        // a fade-out reaches 0 at FADE_OUT.
        assertEquals(0.3f, Motion.air(0L, true, 0.3f), 1e-4f);
        assertEquals(1f, Motion.air(Motion.FADE_IN, true, 0.3f), 1e-4f);
        assertEquals(0f, Motion.air(Motion.FADE_OUT, false, 0.8f), 1e-4f);
        // Halfway through the fade-out the value is already below its 0.8 start.
        assertTrue(Motion.air(Motion.FADE_OUT / 2, false, 0.8f) < 0.8f);
        // Past ROUTE the route progress stays at 1.
        assertEquals(1f, Motion.route(Motion.ROUTE * 2), 1e-4f);
        // During a fade the full FRAME rate runs; once settled it drops to IDLE_FRAME, to 0 in the
        // given stopped case, and to LITE_FRAME in the lite one.
        assertEquals(Motion.FRAME, Motion.delay(Motion.FADE_IN, true, false, false));
        assertEquals(Motion.IDLE_FRAME, Motion.delay(Motion.ROUTE, true, false, false));
        assertEquals(0L, Motion.delay(Motion.FADE_OUT, false, false, true));
        assertEquals(Motion.LITE_FRAME, Motion.delay(10_000L, false, true, true));
    }

    static NetworkCapabilities caps(int transport, int... capabilities) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        // NOT_VPN is removed first so that only the capabilities passed in decide whether a
        // network counts as physical.
        shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        for (int capability : capabilities) shadowOf(caps).addCapability(capability);
        return caps;
    }

    @Test
    public void accountRequestsTakeTheBestPhysicalNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network active = cm.getActiveNetwork();
        // Every network is made Wi-Fi with neither INTERNET nor NOT_VPN, so none qualifies and the
        // result is null.
        for (Network network : cm.getAllNetworks())
            shadowOf(cm).setNetworkCapabilities(network, caps(NetworkCapabilities.TRANSPORT_WIFI));
        assertNull(Account.physicalNetwork(cm));
        Network wifi = ShadowNetwork.newInstance(7001), cellular = ShadowNetwork.newInstance(7002);
        for (Network network : new Network[] {wifi, cellular})
            shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The active network becomes a VPN; between Wi-Fi without VALIDATED and cellular with
        // VALIDATED, the cellular one is chosen.
        shadowOf(cm).setNetworkCapabilities(active, caps(NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.NET_CAPABILITY_INTERNET));
        shadowOf(cm).setNetworkCapabilities(wifi, caps(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        shadowOf(cm).setNetworkCapabilities(cellular, caps(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        assertEquals(cellular, Account.physicalNetwork(cm));
        // Once the active network is itself not a VPN and has INTERNET, it is chosen over the
        // validated cellular one.
        shadowOf(cm).setNetworkCapabilities(active, caps(NetworkCapabilities.TRANSPORT_ETHERNET,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_INTERNET));
        assertEquals(active, Account.physicalNetwork(cm));
    }

    /** A well-formed owner profile whose server key is not the pinned one. */
    static String ownerProfile() {
        return "[Interface]\nPrivateKey = " + new KeyPair().getPrivateKey().toBase64()
                + "\nAddress = 10.79.34.2/32, fd7a:54c9:27a1::2/128\nDNS = 1.1.1.1\n[Peer]\nPublicKey = "
                + new KeyPair().getPublicKey().toBase64() + "\nPresharedKey = " + new KeyPair().getPrivateKey().toBase64()
                + "\nEndpoint = " + ProfileStore.HOST + ":51820\nAllowedIPs = 0.0.0.0/0, ::/0\n";
    }

    @Test
    public void profileCheckRefusesAnUnpinnedServerAndOwnerIsByAddress() throws Exception {
        String profile = ownerProfile();
        // validate refuses the profile for its server key, while owner decides by address alone:
        // .2 is the owner, .3 is not.
        assertThrows(IOException.class, () -> ProfileStore.validate(profile.getBytes(StandardCharsets.UTF_8)));
        assertTrue(ProfileStore.owner(Config.parse(new ByteArrayInputStream(profile.getBytes(StandardCharsets.UTF_8)))));
        assertFalse(ProfileStore.owner(Config.parse(new ByteArrayInputStream(profile.replace("10.79.34.2/", "10.79.34.3/")
                .getBytes(StandardCharsets.UTF_8)))));
    }

    @Test
    public void panelsDateIsDayMonthYear() {
        // The default zone is set to UTC so the date depends only on the seconds: 365 days is
        // 01.01.1971, and one second less is 31.12.1970.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("01.01.1971", Panels.date(365L * 86_400L));
        assertEquals("31.12.1970", Panels.date(365L * 86_400L - 1L));
    }
}
