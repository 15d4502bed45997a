/*
 * Runs the app's VPN as an Android foreground VpnService: the static helpers send START or STOP
 * intents, and onStartCommand puts up the foreground notification, resets the stored status keys
 * and hands the work to a single-thread executor, so start and stop tasks run one after another.
 * Before a tunnel config is used, pinEndpoints resolves Hysteria and WireGuard server hostnames
 * over the physical, non-VPN networks and adds each resulting IP as a host-route exclusion on
 * every tun inbound, keeping the tunnel's own server traffic outside the tunnel. Status leaves the
 * service through AppSettings calls keyed by names such as vpn_running and through a package-scoped
 * ACTION_STATE broadcast. stopWithError, shutdown and onDestroy each reset those keys and set the
 * stopped field. redactSecrets and redactArray copy a JSON config with its credential values
 * masked, so logConfig can write the config out in chunks.
 */
package ir.aldezo.client.vpn;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import ir.aldezo.client.MainActivity;
import ir.aldezo.client.R;
import ir.tapsell.plus.AppSettings;
import ir.tapsell.plus.NetworkScoreComparator;
import ir.tapsell.plus.ServiceTask;
import ir.tapsell.plus.ServiceTaskWithArguments;
import ir.tapsell.plus.TunnelCore;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppVpnService extends VpnService {
    private static final String TAG = "GDP-VpnService";
    private static final String CHANNEL_ID = "gdp_connection";
    public static final int NOTIFICATION_ID = 4831;
    private static final String ACTION_START = "ir.aldezo.client.vpn.START";
    private static final String ACTION_STOP = "ir.aldezo.client.vpn.STOP";
    /**
     * Package-private action of the status broadcast sent by broadcastState; receivers filter on
     * this string.
     */
    static final String ACTION_STATE = "ir.aldezo.client.vpn.STATE";

    public static final int RESERVED_FLAGS = 0;

    /**
     * A single worker thread runs queued tasks in submission order, so a STOP or revoke task
     * queued after a START task runs only once that task has finished or been interrupted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Random random = new Random();
    /**
     * Volatile because it is written on the main thread (onStartCommand, onDestroy) and read or
     * written from executor tasks through stopWithError and shutdown. onStartCommand clears it for
     * each new START.
     */
    public volatile boolean stopped = false;
    /**
     * Released with stop() and then set to null in both shutdown and onDestroy; each copies it to a
     * local first, so a second null check is not needed.
     */
    public TunnelCore core;

    /**
     * A null fixedRules is sent as the JSON text "[]" so the service always receives a parseable
     * array.
     */
    public static void startVpn(MainActivity activity, String config, String fixedRules) {
        Context app = activity.getApplicationContext();
        Intent intent = new Intent(app, AppVpnService.class)
                .setAction(ACTION_START)
                .putExtra("config_json", config)
                .putExtra("fixed_rules_json", fixedRules == null ? "[]" : fixedRules);
        // On Android O and later a service started with startForegroundService must call
        // startForeground soon after starting, and onStartCommand does that before it branches on
        // the action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(app, intent);
        else app.startService(intent);
    }

    /**
     * STOP also goes through startForegroundService on O and later, which is why onStartCommand
     * posts a foreground notification on the stop path as well.
     */
    public static void stopVpn(MainActivity activity) {
        Context app = activity.getApplicationContext();
        Intent intent = new Intent(app, AppVpnService.class).setAction(ACTION_STOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(app, intent);
        else app.startService(intent);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system redelivers a start, is handled like STOP, so the
        // service never reconnects on its own.
        String action = intent == null ? ACTION_STOP : intent.getAction();
        // Unknown actions return before startForeground, so they change no state and show no
        // notification.
        if (!ACTION_START.equals(action) && !ACTION_STOP.equals(action)) return START_NOT_STICKY;
        // The notification is built with canStop false, so it has no stop button while connecting
        // or disconnecting.
        startForeground(NOTIFICATION_ID, buildNotification(ACTION_STOP.equals(action) ? "در حال قطع اتصال" : "در حال آماده\u200cسازی اتصال", false));
        if (ACTION_STOP.equals(action)) {
            // The stop work is queued on the same executor as the start task, so it runs after any
            // start task already queued.
            executor.execute(new ServiceTask(this, 1));
            return START_NOT_STICKY;
        }
        String configJson = intent.getStringExtra("config_json");
        String fixedRulesJson = intent.getStringExtra("fixed_rules_json");
        // Reset the persisted session state before the new connection attempt starts.
        AppSettings.putJsonArray(this, "detected_game_packages", new JSONArray());
        AppSettings.putBoolean(this, "game_only_routing", false);
        AppSettings.putBoolean(this, "vpn_running", false);
        AppSettings.putBoolean(this, "vpn_tunnel_running", false);
        AppSettings.putBoolean(this, "vpn_initial_probe", true);
        AppSettings.putInt(this, -1, "core_latency_ms");
        AppSettings.putString(this, "vpn_error", "");
        // Clears the flag that an earlier stop may have set, so the next stopWithError can again
        // stop the service.
        stopped = false;
        // The fixed-rules JSON is passed before the config JSON; either may be null if the intent
        // lacked the extra.
        executor.execute(new ServiceTaskWithArguments(this, 1, fixedRulesJson, configJson));
        return START_NOT_STICKY;
    }

    /**
     * The system calls onRevoke when VPN permission is withdrawn, for example when another VPN app
     * takes over. The same task as the STOP path is queued before the superclass handling runs.
     */
    @Override public final void onRevoke() {
        executor.execute(new ServiceTask(this, 1));
        super.onRevoke();
    }

    /**
     * Works in three passes over the parsed config. First it rewrites hostnames to resolved IPs
     * and collects those IPs. Next it checks that no non-empty Hysteria server or WireGuard peer
     * address is still a hostname. Last it adds each collected IP to every tun inbound's
     * route_exclude_address. Any resolution failure propagates as an IllegalStateException from
     * resolveEndpointHost.
     */
    public final String pinEndpoints(String config) throws JSONException {
        JSONObject cfg = new JSONObject(config);
        LinkedHashSet<String> endpointIps = new LinkedHashSet<>();
        JSONArray outbounds = cfg.optJSONArray("outbounds");
        if (outbounds != null) for (int i = 0; i < outbounds.length(); i++) {
            JSONObject o = outbounds.optJSONObject(i);
            if (o == null) continue;
            String type = o.optString("type", "");
            if ("hysteria2".equalsIgnoreCase(type) || "hysteria".equalsIgnoreCase(type)) {
                String server = o.optString("server", "");
                // An empty result means the value was blank or already an IP literal, so the
                // original value is kept and, if it is an IP, still collected for exclusion.
                String underlayIp = resolveEndpointHost(server);
                if (!underlayIp.isEmpty()) server = underlayIp;
                if (!underlayIp.isEmpty()) o.put("server", underlayIp);
                // LinkedHashSet keeps first-seen order and drops duplicates, so two outbounds on
                // the same server give one exclusion.
                if (isIpAddress(server)) endpointIps.add(server);
            }
        }
        JSONArray endpoints = cfg.optJSONArray("endpoints");
        if (endpoints != null) for (int i = 0; i < endpoints.length(); i++) {
            JSONObject e = endpoints.optJSONObject(i);
            if (e == null || !"wireguard".equalsIgnoreCase(e.optString("type", ""))) continue;
            JSONArray peers = e.optJSONArray("peers");
            if (peers == null) continue;
            for (int p = 0; p < peers.length(); p++) {
                JSONObject peer = peers.optJSONObject(p);
                if (peer == null) continue;
                String address = peer.optString("address", "");
                String underlayIp = resolveEndpointHost(address);
                if (!underlayIp.isEmpty()) address = underlayIp;
                if (!underlayIp.isEmpty()) peer.put("address", underlayIp);
                if (isIpAddress(address)) endpointIps.add(address);
            }
        }

        // Validation pass: any Hysteria server that is still not an IP literal aborts the whole
        // config rather than letting a hostname reach the tunnel. Empty servers are allowed.
        if (outbounds != null) for (int i = 0; i < outbounds.length(); i++) {
            JSONObject o = outbounds.optJSONObject(i);
            if (o == null) continue;
            String type = o.optString("type", "");
            if ("hysteria".equalsIgnoreCase(type) || "hysteria2".equalsIgnoreCase(type)) {
                String server = o.optString("server", "");
                if (!server.isEmpty() && !isIpAddress(server)) {
                    throw new IllegalStateException("Hysteria endpoint hostname was not pinned to an underlay IP: " + server);
                }
            }
        }
        if (endpoints != null) for (int i = 0; i < endpoints.length(); i++) {
            JSONObject e = endpoints.optJSONObject(i);
            if (e == null || !"wireguard".equalsIgnoreCase(e.optString("type", ""))) continue;
            JSONArray peers = e.optJSONArray("peers");
            if (peers == null) continue;
            for (int p = 0; p < peers.length(); p++) {
                JSONObject peer = peers.optJSONObject(p);
                if (peer == null) continue;
                String address = peer.optString("address", "");
                if (!address.isEmpty() && !isIpAddress(address)) {
                    throw new IllegalStateException("WireGuard endpoint hostname was not pinned to an underlay IP: " + address);
                }
            }
        }

        JSONArray inbounds = cfg.optJSONArray("inbounds");
        if (inbounds != null) for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound == null || !"tun".equalsIgnoreCase(inbound.optString("type", ""))) continue;
            JSONArray exclusions = inbound.optJSONArray("route_exclude_address");
            if (exclusions == null) exclusions = new JSONArray();
            for (String endpointIp : endpointIps) {
                String exclusion = endpointIp + (endpointIp.indexOf(':') >= 0 ? "/128" : "/32");
                boolean exists = false;
                // Linear scan against the existing entries, so an exclusion already present in the
                // config is not added twice; the log line below is still written for it.
                for (int e = 0; e < exclusions.length(); e++) if (exclusion.equals(exclusions.optString(e))) { exists = true; break; }
                if (!exists) exclusions.put(exclusion);
                Log.i(TAG, "Endpoint excluded from TUN routes: " + exclusion);
            }
            // Writes the array back, which is needed when the inbound had no route_exclude_address
            // and a new array was created.
            inbound.put("route_exclude_address", exclusions);
        }
        return cfg.toString();
    }

    public static boolean isIpAddress(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        if (value.matches("^[0-9]{1,3}(\\.[0-9]{1,3}){3}$")) {
            String[] parts = value.split("\\.");
            if (parts.length != 4) {
                return false;
            }
            try {
                for (String part : parts) {
                    int octet = Integer.parseInt(part);
                    if (octet < 0 || octet > 255) {
                        return false;
                    }
                }
                return true;
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        // This is a character-set check, not full IPv6 parsing, and it is case-insensitive through
        // (?i).
        return value.indexOf(':') >= 0 && value.matches("(?i)^[0-9a-f:.%]+$");
    }

    /**
     * Never throws: parse or redaction errors are caught, and only the exception class name is
     * logged, so no config text reaches the log through an exception message.
     */
    public static void logConfig(String label, String config) {
        try {
            // Credential-bearing keys are redacted recursively; the rest of the
            // configuration is logged in full, split into chunks.
            String visible = redactSecrets(new JSONObject(config == null ? "{}" : config)).toString();
            Log.i(TAG, label + " bytes=" + visible.length() + " (credential values redacted)");
            int size = 2_200;
            // Ceiling division gives the chunk count: 5000 characters give (5000 + 2199) / 2200 =
            // 3 parts, covering offsets 0–2200, 2200–4400 and 4400–5000. The serialized text is at
            // least "{}", so parts is never below one.
            int parts = Math.max(1, (visible.length() + size - 1) / size);
            for (int offset = 0, part = 1; offset < visible.length(); offset += size, part++) {
                int end = Math.min(visible.length(), offset + size);
                Log.i(TAG, label + " part=" + part + "/" + parts + " " + visible.substring(offset, end));
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to log sanitized connection config: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Builds a new object rather than editing the source, so the config still passed to the tunnel
     * keeps its real credentials.
     */
    public static JSONObject redactSecrets(JSONObject source) throws JSONException {
        JSONObject redacted = new JSONObject();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.opt(key);
            // Keys are lowercased and hyphens become underscores, so Private-Key matches
            // private_key. The first three names and pre_shared_key match as substrings, such as
            // server_password, while the rest match only whole keys, so auth is masked but
            // authority is not.
            String normalized = key == null ? "" : key.toLowerCase(Locale.ROOT).replace("-", "_");
            if (normalized.contains("password")
                    || normalized.contains("private_key")
                    || normalized.contains("privatekey")
                    || normalized.contains("pre_shared_key")
                    || normalized.equals("psk")
                    || normalized.equals("secret")
                    || normalized.equals("token")
                    || normalized.equals("authorization")
                    || normalized.equals("auth")
                    || normalized.equals("auth_str")
                    || normalized.equals("userpass")) {
                // A matching key is replaced whole even if its value is an object or array, with
                // no recursion. Null, JSON null and empty values read <empty>, so the log still
                // shows whether a credential was supplied.
                redacted.put(key, value == null || value == JSONObject.NULL
                        || String.valueOf(value).isEmpty() ? "<empty>" : "<redacted; present=true>");
            } else if (value instanceof JSONObject) {
                redacted.put(key, redactSecrets((JSONObject) value));
            } else if (value instanceof JSONArray) {
                redacted.put(key, redactArray((JSONArray) value));
            } else {
                redacted.put(key, value == null ? JSONObject.NULL : value);
            }
        }
        return redacted;
    }

    /**
     * Arrays have no keys of their own; only objects nested inside them can hold masked fields, so
     * elements are recursed into and scalars are copied.
     */
    public static JSONArray redactArray(JSONArray source) throws JSONException {
        JSONArray redacted = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            Object value = source.opt(i);
            if (value instanceof JSONObject) redacted.put(redactSecrets((JSONObject) value));
            else if (value instanceof JSONArray) redacted.put(redactArray((JSONArray) value));
            else redacted.put(value == null ? JSONObject.NULL : value);
        }
        return redacted;
    }

    /**
     * Resolves an endpoint host over the physical (non-VPN) networks, best
     * scored first, preferring an IPv4 answer. Returns an empty string for
     * blank hosts and literal IPs, and throws when no network resolves it.
     */
    public final String resolveEndpointHost(String host) {
        if (host == null || host.trim().isEmpty()) {
            return "";
        }
        String resolvedHost = host.trim();
        if (isIpAddress(resolvedHost)) {
            return "";
        }
        // Resolution must not go through the VPN being built, so it is done per physical network
        // rather than with the default resolver.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) {
            throw new IllegalStateException("ConnectivityManager is unavailable for endpoint DNS bootstrap");
        }
        List<Network> candidates = new ArrayList<>();
        // Candidate networks: non-VPN networks with internet capability.
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities;
            try {
                capabilities = manager.getNetworkCapabilities(network);
            } catch (Exception ignored) {
                continue;
            }
            // The same test scoreNetwork uses to give -1000: VPN transports and networks without
            // internet capability are never queried.
            if (capabilities == null
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                continue;
            }
            candidates.add(network);
        }
        // Candidates are ordered by NetworkScoreComparator before querying; the first network that
        // returns any address decides the result.
        Collections.sort(candidates, new NetworkScoreComparator(this, manager));
        UnknownHostException lastLookupError = null;
        for (Network network : candidates) {
            try {
                // Network.getAllByName resolves through that network's own DNS servers rather than
                // the process default.
                InetAddress[] addresses = network.getAllByName(resolvedHost);
                for (InetAddress address : addresses) {
                    // The first IPv4 answer wins even if IPv6 answers come earlier; if the answer
                    // has only IPv6, the first entry is used.
                    if (address instanceof Inet4Address) {
                        String result = address.getHostAddress();
                        Log.i(TAG, "Underlay DNS bootstrap succeeded: host=" + resolvedHost
                                + ", ip=" + result + ", network=" + network);
                        return result;
                    }
                }
                if (addresses.length > 0) {
                    String result = addresses[0].getHostAddress();
                    Log.i(TAG, "Underlay DNS bootstrap succeeded: host=" + resolvedHost
                            + ", ip=" + result + ", network=" + network);
                    return result;
                }
            } catch (UnknownHostException e) {
                lastLookupError = e;
                Log.w(TAG, "Endpoint DNS lookup failed on physical network "
                        + network + " for " + resolvedHost, e);
            } catch (Exception e) {
                Log.w(TAG, "Could not query endpoint DNS on physical network "
                        + network + " for " + resolvedHost, e);
            }
        }
        Log.e(TAG, "Underlay DNS bootstrap failed for endpoint " + resolvedHost
                + "; physicalNetworks=" + candidates.size(), lastLookupError);
        throw new IllegalStateException("پیش از ایجاد تونل، دامنه\u0654 سرور از شبکه\u0654 اصلی قابل resolve نیست: " + resolvedHost, lastLookupError);
    }

    /**
     * setPackage limits delivery to receivers in this app. A null error is sent as an empty
     * message, and -1 is used as the latency whenever no connection is up.
     */
    public final void broadcastState(int latencyMs, String state, String error) {
        Intent intent = new Intent(ACTION_STATE)
                .setPackage(getPackageName())
                .putExtra("state", state)
                .putExtra("message", error == null ? "" : error)
                .putExtra("latency_ms", latencyMs);
        sendBroadcast(intent);
    }

    /**
     * A null error reports state disconnected; any non-null error, even blank, reports error, but
     * only a non-blank error is stored under vpn_error. The stopped check makes stopForeground and
     * stopSelf run once per connection attempt.
     */
    public final void stopWithError(String error) {
        AppSettings.putBoolean(this, "vpn_running", false);
        AppSettings.putBoolean(this, "vpn_tunnel_running", false);
        AppSettings.putBoolean(this, "vpn_initial_probe", false);
        AppSettings.putInt(this, -1, "core_latency_ms");
        if (error != null && !error.trim().isEmpty()) {
            AppSettings.putString(this, "vpn_error", error);
        }
        broadcastState(-1, error == null ? "disconnected" : "error", error == null ? "" : error);
        if (!stopped) {
            stopped = true;
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Unlike stopWithError, this always stops the foreground state and the service and has no
     * once-only guard. Setting stopped first lets other code see the shutdown while core is being
     * released.
     */
    public static void shutdown(AppVpnService service) {
        service.stopped = true;
        AppSettings.putBoolean(service, "vpn_running", false);
        AppSettings.putBoolean(service, "vpn_tunnel_running", false);
        AppSettings.putBoolean(service, "vpn_initial_probe", false);
        AppSettings.putInt(service, -1, "core_latency_ms");
        TunnelCore current = service.core;
        if (current != null) { current.stop(); service.core = null; }
        service.broadcastState(-1, "disconnected", "");
        service.stopForeground(true);
        service.stopSelf();
    }

    // Ranks validated networks first, then ethernet, Wi-Fi and cellular; -1000 marks an unusable network.
    public static int scoreNetwork(AppVpnService service, Network n, ConnectivityManager cm) {
        try {
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            if (c == null || c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return -1_000;
            int score = c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 100 : 0;
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) score += 30;
            else if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) score += 20;
            else if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) score += 10;
            return score;
        } catch (Exception ignored) { return -1_000; }
    }

    public final Notification buildNotification(String status, boolean canStop) {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later, and the
        // request code 10 differs from the stop action's 11, so the two PendingIntents do not
        // replace each other.
        PendingIntent open = PendingIntent.getActivity(this, 10, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_game)
                .setContentTitle("GameDNS+  ·  GAMING LINK")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentText(status)
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setOngoing(canStop || !stopped).setCategory(NotificationCompat.CATEGORY_SERVICE).setPriority(NotificationCompat.PRIORITY_LOW)
                .setColor(getColor(R.color.gdp_red));
        // The stop button sends ACTION_STOP straight to this service, reaching onStartCommand just
        // as stopVpn does.
        if (canStop) b.addAction(0, "قطع اتصال", PendingIntent.getService(this, 11, new Intent(this, AppVpnService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b.build();
    }

    /**
     * Releases core before shutdownNow, which interrupts the running task and drops queued ones; a
     * queued stop task may therefore never run, which is why the status keys are reset here as
     * well.
     */
    @Override public final void onDestroy() {
        stopped = true;
        TunnelCore current = core;
        if (current != null) { current.stop(); core = null; }
        executor.shutdownNow();
        AppSettings.putBoolean(this, "vpn_running", false);
        AppSettings.putBoolean(this, "vpn_tunnel_running", false);
        AppSettings.putBoolean(this, "vpn_initial_probe", false);
        AppSettings.putInt(this, -1, "core_latency_ms");
        super.onDestroy();
    }
}
