/*
 * A task on one of the app's services: kind 1 shuts the VPN service down, kind 7 is the connection
 * sharing accept loop.
 */
package ir.tapsell.plus;

import ir.aldezo.client.ConnectionSharingService;
import ir.aldezo.client.vpn.AppVpnService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class ServiceTask implements Runnable {
    public final Object service;
    public final int kind;

    public ServiceTask(Object service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                AppVpnService.shutdown((AppVpnService) service);
                return;
            case 7:
                acceptClients((ConnectionSharingService) service);
                return;
            default:
        }
    }

    /** The server socket's one second timeout only lets the loop see running turn false. */
    private static void acceptClients(ConnectionSharingService service) {
        while (service.running) {
            Socket client;
            try {
                client = service.serverSocket.accept();
            } catch (SocketTimeoutException timeout) {
                continue;
            } catch (IOException closed) {
                return;
            }
            service.executor.execute(() -> serve(service, client));
        }
    }

    /** The first byte tells SOCKS5 (version 5) from an HTTP request line. */
    private static void serve(ConnectionSharingService service, Socket client) {
        try (Socket socket = client) {
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int first = in.read();
            if (first == 5) service.handleSocks5(in, out);
            else if (first >= 0) service.handleHttpProxy(first, in, out);
        } catch (Exception ignored) {
        }
    }
}
