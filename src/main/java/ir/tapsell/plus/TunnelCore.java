/*
 * The tunnel core: start establishes the VPN interface from the config's tun inbound and hands it
 * with the config to the tunnel engine; probeLatency is the engine's first probe latency; stop
 * stops both.
 */
package ir.tapsell.plus;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import engine.TunnelEngine;

import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * start must run before probeLatency or stop. tun is kept so stop can close the interface once the
 * engine is stopped.
 */
public final class TunnelCore {
    public final VpnService service;
    public final TunnelEngine engine = new TunnelEngine();
    public ParcelFileDescriptor tun;

    public TunnelCore(VpnService service) {
        this.service = service;
    }

    public void start(String config) throws Exception {
        JSONObject cfg = new JSONObject(config);
        JSONObject inbound = null;
        JSONArray inbounds = cfg.optJSONArray("inbounds");
        // Picks the first inbound whose type is "tun", ignoring case; the loop ends once one is
        // found.
        if (inbounds != null) for (int i = 0; i < inbounds.length() && inbound == null; i++) {
            JSONObject candidate = inbounds.optJSONObject(i);
            if (candidate != null && "tun".equalsIgnoreCase(candidate.optString("type", ""))) inbound = candidate;
        }
        if (inbound == null) throw new IllegalStateException("The config has no tun inbound");
        // The MTU defaults to 1500 when the inbound does not give one.
        VpnService.Builder builder = service.new Builder()
                .setSession("GameDNS+")
                .setMtu(inbound.optInt("mtu", 1500));
        JSONArray addresses = prefixes(inbound, "address", "172.19.0.1/30");
        for (int i = 0; i < addresses.length(); i++) {
            // Each entry must be "address/length". An entry without a slash throws
            // ArrayIndexOutOfBoundsException, which the starting task catches.
            String[] prefix = addresses.getString(i).split("/");
            builder.addAddress(InetAddress.getByName(prefix[0]), Integer.parseInt(prefix[1]));
        }
        JSONArray routes = prefixes(inbound, "route_address", "0.0.0.0/0");
        for (int i = 0; i < routes.length(); i++) {
            String[] prefix = routes.getString(i).split("/");
            builder.addRoute(InetAddress.getByName(prefix[0]), Integer.parseInt(prefix[1]));
        }
        // No fallback here, so a missing key means nothing is excluded.
        JSONArray excluded = prefixes(inbound, "route_exclude_address", null);
        for (int i = 0; i < excluded.length(); i++) {
            String[] prefix = excluded.getString(i).split("/");
            builder.excludeRoute(new IpPrefix(InetAddress.getByName(prefix[0]), Integer.parseInt(prefix[1])));
        }
        // establish returns null when the app has no VPN consent, for example after another VPN
        // took over.
        tun = builder.establish();
        if (tun == null) throw new IllegalStateException("The VPN interface could not be established");
        // The engine gets the full config text together with the interface's file descriptor.
        engine.start(config, tun.getFileDescriptor());
    }

    /** A prefix list that the inbound gives as one string or as an array. */
    private static JSONArray prefixes(JSONObject inbound, String key, String fallback) {
        JSONArray list = inbound.optJSONArray(key);
        if (list != null) return list;
        String single = inbound.optString(key, fallback == null ? "" : fallback);
        return single.isEmpty() ? new JSONArray() : new JSONArray().put(single);
    }

    public int probeLatency() {
        return engine.probe();
    }

    public void stop() {
        engine.stop();
        try {
            // tun is null when start failed before establish. The engine is stopped first, and
            // close errors are ignored.
            if (tun != null) tun.close();
        } catch (Exception ignored) {
        }
    }
}
