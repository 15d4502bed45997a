/*
 * Runs AppVpnService the way the system would. MainActivity's startVpn and stopVpn only record
 * service intents, and the test builds the service from them and feeds it commands. Outcomes are
 * read from STATE broadcasts, polled from the shadow application, and from boolean flags in
 * AppSettings preferences. The tests check connecting (rule merging, server exclusion, redacted
 * logging), a server name that does not resolve, and redactSecrets alone. The @After step drains
 * the service's executor and the main looper, so one test's broadcasts do not reach the next.
 */
package ir.aldezo.client.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import ir.aldezo.client.MainActivity;
import ir.tapsell.plus.AppSettings;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/**
 * Replaces VpnService.Builder.establish with the shadow below for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppVpnServiceTest.ShadowVpnBuilder.class)
public class AppVpnServiceTest {
    /** Robolectric's host has no tun device: establish hands back a plain file's descriptor. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // Each call makes a new empty temporary file, deleted when the JVM exits, and returns
            // a read-only descriptor to it in place of a tun interface.
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    private static final String FIXED_RULES = "[{\"ip_cidr\":[\"10.0.0.0/8\"],\"outbound\":\"direct\"}]";
    private MainActivity activity;
    private Application app;
    private AppVpnService service;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.getApplication();
    }

    /** Lets the service's queued tasks end and their broadcasts arrive before the next test starts. */
    @After
    public void settle() throws Exception {
        if (service != null) {
            // shutdown lets tasks already queued run, and the await gives them up to 15 seconds to
            // finish.
            service.executor.shutdown();
            service.executor.awaitTermination(15, TimeUnit.SECONDS);
        }
        // Runs whatever the service's tasks posted to the main thread, including broadcast
        // delivery, before the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String config(String server) {
        // The server text is placed into the JSON unescaped, so it must be a plain host name or
        // address. The config has a tun inbound, one hysteria2 outbound on port 4433 and a single
        // dns rule.
        return "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\"],\"mtu\":1400}],"
                + "\"outbounds\":[{\"type\":\"hysteria2\",\"server\":\"" + server + "\",\"server_port\":4433,\"password\":\"pw\"}],"
                + "\"route\":{\"rules\":[{\"protocol\":\"dns\",\"outbound\":\"proxy\"}]}}";
    }

    /** Creates the service that the app's intent started, as Android does, and runs the command. */
    private ServiceController<AppVpnService> runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<AppVpnService> controller =
                Robolectric.buildService(AppVpnService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        return controller;
    }

    private Intent awaitState() throws Exception {
        // Polls every 20 ms for up to 15 seconds, then fails the test.
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent intent : sent) {
                if ("ir.aldezo.client.vpn.STATE".equals(intent.getAction())) {
                    // The first matching broadcast is removed and returned right away, so
                    // iteration never continues over the changed list.
                    sent.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no state broadcast");
    }

    private boolean flag(String key) {
        // A key that was never written reads as false.
        return AppSettings.prefs(app).getBoolean(key, false);
    }

    @Test
    public void connectJoinsFixedRulesExcludesServerAndStopDisconnects() throws Exception {
        // A server literal that stays on this machine and that the VPN builder accepts (it refuses
        // loopback addresses).
        AppVpnService.startVpn(activity, config("0.0.0.0"), FIXED_RULES);
        runStartedService();
        assertEquals("connected", awaitState().getStringExtra("state"));
        assertTrue(flag("vpn_running"));
        assertTrue(flag("vpn_tunnel_running"));

        // The config handed to the core is the one logConfig writes, credentials redacted.
        String logged = null;
        // Only a log entry marked part=1/1 holds the whole config, and the substring from the
        // first '{' drops the text before the JSON. If several entries match, the last one wins.
        // If none matches, logged stays null and the JSONObject constructor fails the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GDP-VpnService")) {
            if (item.msg.contains(" part=1/1 ")) logged = item.msg.substring(item.msg.indexOf('{'));
        }
        JSONObject handed = new JSONObject(logged);
        JSONArray rules = handed.getJSONObject("route").getJSONArray("rules");
        // The fixed rule comes first and the config's dns rule second.
        assertEquals("direct", rules.getJSONObject(0).getString("outbound"));
        assertEquals("dns", rules.getJSONObject(1).getString("protocol"));
        assertEquals("0.0.0.0/32",
                handed.getJSONArray("inbounds").getJSONObject(0).getJSONArray("route_exclude_address").getString(0));
        // The intent carried the password, but the logged copy shows only that one was present.
        assertEquals("<redacted; present=true>", handed.getJSONArray("outbounds").getJSONObject(0).getString("password"));

        AppVpnService.stopVpn(activity);
        // stopVpn also records a service intent. It is delivered to the same service with start id
        // 2 instead of building a new one.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertEquals("disconnected", awaitState().getStringExtra("state"));
        // After stopping, the core field is cleared.
        assertNull(service.core);
        assertFalse(flag("vpn_running"));
    }

    @Test
    public void unresolvableServerEndsInError() throws Exception {
        // Names under .invalid never resolve. A null fixed-rules argument is accepted.
        AppVpnService.startVpn(activity, config("no-such-host.invalid"), null);
        runStartedService();
        Intent state = awaitState();
        assertEquals("error", state.getStringExtra("state"));
        // The failure reason is kept under vpn_error for the app to read.
        assertFalse(AppSettings.getString(app, "vpn_error", "").isEmpty());
        assertFalse(flag("vpn_running"));
    }

    @Test
    public void redactSecretsMasksCredentialsOnly() throws Exception {
        // Keys match whole, not by substring: auth is masked but authority is kept. An empty value
        // becomes <empty> instead of being marked present. Objects inside arrays are searched too,
        // as peers shows, and Pre-Shared-Key is masked despite its case and hyphens.
        JSONObject redacted = AppVpnService.redactSecrets(new JSONObject(
                "{\"password\":\"a\",\"private_key\":\"b\",\"auth\":\"c\",\"authority\":\"d\",\"token\":\"\","
                        + "\"peers\":[{\"Pre-Shared-Key\":\"e\"}]}"));
        assertEquals("<redacted; present=true>", redacted.getString("password"));
        assertEquals("<redacted; present=true>", redacted.getString("private_key"));
        assertEquals("<redacted; present=true>", redacted.getString("auth"));
        assertEquals("d", redacted.getString("authority"));
        assertEquals("<empty>", redacted.getString("token"));
        assertEquals("<redacted; present=true>", redacted.getJSONArray("peers").getJSONObject(0).getString("Pre-Shared-Key"));
    }
}
