/*
 * Runs a foreground service that listens on all interfaces at port 8899 and forwards client
 * connections, either as an HTTP proxy (plain requests and CONNECT tunnels) or as a SOCKS5 proxy
 * with no authentication. onStartCommand shows the ongoing notification, opens the server socket
 * once per running period and starts a daemon accept thread. The STOP action and onDestroy both
 * call stopServer, which clears running, closes the socket and stops the pool. The "share_running"
 * setting mirrors whether the listener is up, and tunnels go through relay, which pumps each
 * direction on its own thread.
 */
package ir.aldezo.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import ir.tapsell.plus.AppSettings;
import ir.tapsell.plus.QuietChannels;
import ir.tapsell.plus.ServiceTask;
import ir.tapsell.plus.ServiceTaskWithArguments;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** سرور پروکسی محلی (HTTP و SOCKS5) در پورت 8899. */
public final class ConnectionSharingService extends Service {

    /**
     * Created in onStartCommand and closed in stopServer; closing it makes any pending accept on
     * it fail.
     */
    public ServerSocket serverSocket;
    public ExecutorService executor;
    /**
     * Volatile so that a change made by stopServer is seen at once by other threads that read it.
     */
    public volatile boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, so older versions build the notification
        // without registering one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class)
                    .createNotificationChannel(QuietChannels.sharing());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action tears everything down and returns START_NOT_STICKY so the system does
        // not recreate the service.
        if (intent != null && "ir.aldezo.client.share.STOP".equals(intent.getAction())) {
            stopServer();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        Notification n = new NotificationCompat.Builder(this, "gdp_share")
                .setSmallIcon(R.drawable.ic_stat_game)
                .setContentTitle("GameDNS+ \u00b7 Proxy")
                .setContentText("\u067e\u0631\u0648\u06a9\u0633\u06cc \u0645\u062d\u0644\u06cc \u0641\u0639\u0627\u0644 \u0627\u0633\u062a \u00b7 \u067e\u0648\u0631\u062a 8899")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        // startForeground runs on every start command, even while the server is already up, so the
        // notification is refreshed but no second socket is opened.
        startForeground(4891, n);
        // The running flag makes repeated start commands idempotent; only the first one after a
        // stop binds the port.
        if (!running) {
            running = true;
            executor = Executors.newCachedThreadPool();
            try {
                serverSocket = new ServerSocket();
                // Address reuse lets the port be bound again right after a stop while old
                // connections linger in TIME_WAIT.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress("0.0.0.0", 8899));
                // The one-second timeout makes accept throw a timeout periodically instead of
                // blocking forever.
                serverSocket.setSoTimeout(1000);
                Thread t = new Thread(new ServiceTask(this, 7), "GDP-Proxy-Accept");
                t.setDaemon(true);
                t.start();
                AppSettings.putBoolean(this, "share_running", true);
            } catch (Exception e) {
                running = false;
                AppSettings.putBoolean(this, "share_running", false);
                stopForeground(true);
                stopSelf();
            }
        }
        return START_STICKY;
    }

    public void stopServer() {
        // Cleared before the socket closes, so any thread checking running sees the stop first.
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Exception ignored) {}
        // shutdownNow interrupts running tasks and drops queued ones.
        if (executor != null) executor.shutdownNow();
        AppSettings.putBoolean(this, "share_running", false);
    }

    // کپی بیت‌به‌بیت جریان.
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // Flushing after every chunk keeps relayed data from waiting in buffers; the loop ends
        // only at end of stream, and I/O errors reach the caller.
        while ((n = in.read(buf)) != -1) { out.write(buf, 0, n); out.flush(); }
    }

    // پروکسی HTTP: درخواست CONNECT تونل می‌شود، بقیه به سرور مقصد فرستاده می‌شوند.
    public void handleHttpProxy(int first, BufferedInputStream in, OutputStream out) throws IOException {
        // first is a byte the caller already took from the stream, so it is written back as the
        // start of the request line.
        ByteArrayOutputStream reqLineBuffer = new ByteArrayOutputStream();
        reqLineBuffer.write(first);
        readLine(in, reqLineBuffer);
        String reqLine = reqLineBuffer.toString("ISO-8859-1");
        List<String> headers = new ArrayList<>();
        int total = 0;
        while (true) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            readLine(in, line);
            String row = line.toString("ISO-8859-1");
            // The limit counts characters across all header lines. For example, 40 lines of 1000
            // characters reach 40000 and abort with an exception before anything is forwarded.
            total += row.length();
            if (total > 32768) throw new IOException("headers too large");
            // The blank line ends the headers, and any body bytes stay unread in the stream for
            // the forwarding step.
            if (row.equals("\r\n") || row.equals("\n")) break;
            int c = row.indexOf(':');
            // Proxy credentials are dropped here, so they are never sent to the destination or
            // through a tunnel.
            if (c > 0 && row.substring(0, c).trim().equalsIgnoreCase("Proxy-Authorization")) continue;
            headers.add(row);
        }
        String[] parts = reqLine.trim().split(" ");
        // A request line with fewer than two tokens is ignored and the client gets no reply.
        if (parts.length < 2) return;
        String method = parts[0];
        String target = parts[1];
        if ("CONNECT".equalsIgnoreCase(method)) {
            // Splits at the first colon only, so "example.com:8443" gives port 8443 and a bare
            // host falls back to 443.
            String[] hp = target.split(":", 2);
            String host = hp[0];
            try (Socket remote = new Socket()) {
                int port = hp.length > 1 ? Integer.parseInt(hp[1]) : 443;
                remote.connect(new InetSocketAddress(host, port), 12000);
                // The 200 reply is sent only after the remote connect succeeds, so a failed
                // connect reaches the client as 502 instead.
                writeAscii(out, "HTTP/1.1 200 Connection Established\r\n\r\n");
                relay(in, out, remote.getInputStream(), remote.getOutputStream());
            } catch (Exception e) {
                writeAscii(out, "HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\nContent-Length: 0\r\n\r\n");
            }
            return;
        }
        try {
            // A target that is not an absolute URL, such as "/", fails to parse and falls through
            // to the 502 reply.
            URL u = new URL(target);
            String host = u.getHost();
            // Without an explicit port, the scheme's default is used, for example 80 for http.
            int port = u.getPort() > 0 ? u.getPort() : u.getDefaultPort();
            try (Socket remote = new Socket()) {
                remote.connect(new InetSocketAddress(host, port), 12000);
                remote.setSoTimeout(20_000);
                OutputStream ro = remote.getOutputStream();
                // The request line is rebuilt with just the path and query, since origin servers
                // expect that form rather than the full URL.
                writeAscii(ro, method + " " + (u.getFile().isEmpty() ? "/" : u.getFile()) + " HTTP/1.1\r\n");
                int contentLength = 0;
                for (String header : headers) {
                    int c = header.indexOf(':');
                    // Proxy-Connection is not forwarded, while Content-Length is both recorded and
                    // forwarded.
                    if (c > 0 && header.substring(0, c).trim().equalsIgnoreCase("Proxy-Connection")) continue;
                    if (c > 0 && header.substring(0, c).trim().equalsIgnoreCase("Content-Length")) {
                        try { contentLength = Integer.parseInt(header.substring(c + 1).trim()); } catch (Exception ignored) {}
                    }
                    writeAscii(ro, header);
                }
                // Forcing Connection: close makes the server end its response by closing, which is
                // what lets copyStream below finish.
                writeAscii(ro, "Connection: close\r\n\r\n");
                // The body copied is capped at 16 MiB, and negative or unparsable lengths count as
                // 0. A Content-Length of 20000 is read in pieces of at most 8192 bytes, for
                // example 8192, 8192 and 3616.
                int body = Math.max(0, Math.min(contentLength, 16777216));
                byte[] buf = new byte[8192];
                while (body > 0) {
                    int r = in.read(buf, 0, Math.min(buf.length, body));
                    // A client that ends early raises EOFException, which the outer catch turns
                    // into a 502.
                    if (r < 0) throw new EOFException();
                    ro.write(buf, 0, r);
                    body -= r;
                }
                ro.flush();
                copyStream(remote.getInputStream(), out);
            }
        } catch (Exception e) {
            writeAscii(out, "HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\nContent-Length: 0\r\n\r\n");
        }
    }

    // پروکسی SOCKS5 بدون احراز هویت، فقط فرمان CONNECT.
    public void handleSocks5(BufferedInputStream in, OutputStream out) throws IOException {
        // The greeting's version byte is not read here, so the stream is expected to start at the
        // method count.
        int methodCount = in.read();
        if (methodCount < 1) return;
        byte[] methods = readFully(in, methodCount);
        boolean anon = false;
        // Only method 0 (no authentication) is accepted; otherwise reply 255 tells the client no
        // method fits and the handler returns.
        for (byte m : methods) if ((m & 255) == 0) anon = true;
        out.write(new byte[] {5, anon ? 0 : (byte) 255});
        out.flush();
        if (!anon) return;
        int ver = in.read();
        int cmd = in.read();
        // Skips the reserved byte.
        in.read();
        int atyp = in.read();
        String host;
        if (atyp == 1) {
            byte[] a = readFully(in, 4);
            host = (a[0] & 255) + "." + (a[1] & 255) + "." + (a[2] & 255) + "." + (a[3] & 255);
        } else if (atyp == 3) {
            int len = in.read();
            // A domain address carries a one-byte length followed by that many name bytes.
            host = new String(readFully(in, len), StandardCharsets.UTF_8);
        } else if (atyp == 4) {
            host = InetAddress.getByAddress(readFully(in, 16)).getHostAddress();
        } else return;
        byte[] p = readFully(in, 2);
        // The port is big-endian, so bytes 0x01 0xBB give 443.
        int port = ((p[0] & 255) << 8) | (p[1] & 255);
        // Version and command are checked only after the whole request is read; anything other
        // than CONNECT returns without a reply.
        if (ver != 5 || cmd != 1) return;
        try (Socket remote = new Socket()) {
            remote.connect(new InetSocketAddress(host, port), 12000);
            // The success reply reports the bound address and port as zeros.
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            relay(in, out, remote.getInputStream(), remote.getOutputStream());
        } catch (Exception e) {
            // Reply code 1 is SOCKS5's general failure code.
            out.write(new byte[] {5, 1, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
        }
    }

    /**
     * Copies client to remote on a second thread and remote to client on this one. When the remote
     * side ends or fails, shutdownNow interrupts the other copier, and the caller's
     * try-with-resources then closes the remote socket.
     */
    public void relay(BufferedInputStream clientIn, OutputStream clientOut, InputStream remoteIn, OutputStream remoteOut) {
        ExecutorService pair = Executors.newFixedThreadPool(2);
        pair.submit(new ServiceTaskWithArguments(this, 3, clientIn, remoteOut));
        try {
            copyStream(remoteIn, clientOut);
        } catch (Exception ignored) {
        } finally {
            pair.shutdownNow();
        }
    }

    public static byte[] readFully(BufferedInputStream in, int len) throws IOException {
        byte[] b = new byte[len];
        int o = 0;
        // Loops because one read may return fewer bytes than asked; end of stream before len bytes
        // gives EOFException.
        while (o < len) { int r = in.read(b, o, len - o); if (r < 0) throw new EOFException(); o += r; }
        return b;
    }

    public static void readLine(BufferedInputStream in, ByteArrayOutputStream buf) throws IOException {
        int prev = -1;
        int count = 0;
        // Lines are capped at 8192 bytes, and a line ends only at a CR LF pair, which is kept in
        // buf.
        while (count < 8192) {
            int c = in.read();
            if (c < 0) throw new EOFException();
            buf.write(c);
            if (prev == '\r' && c == '\n') return;
            prev = c;
            count++;
        }
        throw new IOException("line too long");
    }

    public static void writeAscii(OutputStream out, String s) throws IOException {
        // ISO-8859-1 maps each char to exactly one byte, matching how the request lines were
        // decoded.
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    @Override
    public void onDestroy() {
        // Stops the server when the system destroys the service, so the port and threads are
        // released.
        stopServer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
