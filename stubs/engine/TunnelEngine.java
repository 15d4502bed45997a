/*
 * Stand-in for the tunnel engine that carries the VPN's packets (outside code that no registry
 * serves). It takes the config and the tun descriptor, checks that the config has an outbound,
 * reads the descriptor until stopped and carries no traffic. Its probe is the time to open a TCP
 * connection to the first outbound's server and port, or -1 when that fails.
 */
package engine;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunnelEngine {
    private volatile boolean running;
    private JSONObject firstOutbound;

    public void start(String config, FileDescriptor tun) throws Exception {
        JSONArray outbounds = new JSONObject(config).optJSONArray("outbounds");
        firstOutbound = outbounds == null ? null : outbounds.optJSONObject(0);
        if (firstOutbound == null) throw new IllegalArgumentException("The config has no outbound");
        running = true;
        Thread reader = new Thread(() -> {
            byte[] packet = new byte[65536];
            // The descriptor stays the core's to close.
            FileInputStream in = new FileInputStream(tun);
            try {
                while (running && in.read(packet) >= 0) {
                    // Packets are dropped: the stand-in carries no traffic.
                }
            } catch (Exception closed) {
            }
        }, "tunnel-engine");
        reader.setDaemon(true);
        reader.start();
    }

    public int probe() {
        long begin = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(firstOutbound.optString("server"), firstOutbound.optInt("server_port")), 3000);
            return (int) ((System.nanoTime() - begin) / 1_000_000);
        } catch (Exception e) {
            return -1;
        }
    }

    public void stop() {
        running = false;
    }
}
