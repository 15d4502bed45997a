/*
 * A task on one of the app's services: kind 1 starts the VPN tunnel from a config, kind 3 copies
 * one direction of a shared connection.
 */
package ir.tapsell.plus;

import ir.aldezo.client.ConnectionSharingService;
import ir.aldezo.client.vpn.AppVpnService;

import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service and arguments are stored untyped and cast by kind. Passing the wrong types for a
 * kind throws ClassCastException when the task runs.
 */
public final class ServiceTaskWithArguments implements Runnable {
    public final Object service;
    public final int kind;
    public final Object first;
    public final Object second;

    public ServiceTaskWithArguments(Object service, int kind, Object first, Object second) {
        this.service = service;
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                // The first argument is taken as the fixed rules JSON and the second as the
                // config.
                start((AppVpnService) service, (String) first, (String) second);
                return;
            case 3:
                try {
                    // Copies until end of stream or an error. The error thrown when either socket
                    // closes is expected and ignored.
                    ConnectionSharingService.copyStream((InputStream) first, (OutputStream) second);
                } catch (Exception closed) {
                }
                return;
            default:
        }
    }

    private static void start(AppVpnService service, String fixedRulesJson, String configJson) {
        // A stop that lands before this task runs prevents the start.
        if (service.stopped) return;
        try {
            // A null config becomes "", which fails to parse and ends in stopWithError.
            JSONObject config = new JSONObject(configJson == null ? "" : configJson);
            JSONObject route = config.optJSONObject("route");
            if (route == null) {
                route = new JSONObject();
                config.put("route", route);
            }
            // The fixed rules come ahead of the config's own, so they match first.
            JSONArray rules = new JSONArray(fixedRulesJson == null ? "[]" : fixedRulesJson);
            JSONArray own = route.optJSONArray("rules");
            // For example, fixed rules [A] with the config's own [B, C] become [A, B, C].
            if (own != null) for (int i = 0; i < own.length(); i++) rules.put(own.get(i));
            route.put("rules", rules);
            // The pinned config, not the merged one, is what gets logged and started.
            String pinned = service.pinEndpoints(config.toString());
            AppVpnService.logConfig("Connection config", pinned);
            TunnelCore core = new TunnelCore(service);
            // The core is stored before start, so the service holds it even when start throws.
            service.core = core;
            core.start(pinned);
            int latency = core.probeLatency();
            // These flags are written only after the core starts and the probe returns.
            AppSettings.putBoolean(service, "vpn_running", true);
            AppSettings.putBoolean(service, "vpn_tunnel_running", true);
            AppSettings.putInt(service, latency, "core_latency_ms");
            AppSettings.putBoolean(service, "vpn_initial_probe", false);
            service.broadcastState(latency, "connected", "");
            service.startForeground(AppVpnService.NOTIFICATION_ID, service.buildNotification("متصل", true));
        } catch (Exception e) {
            // Every failure, bad JSON included, ends here with the message or, when there is none,
            // the exception text.
            service.stopWithError(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }
}
