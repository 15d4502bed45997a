/*
 * End-to-end tests of the connection sharing proxy on port 8899. Setup turns the sharing switch
 * on, builds the service from the intent the switch sent, and serves a fixed body from a local
 * HTTP server. Teardown turns the switch off and delivers the resulting STOP intent to the same
 * service. Tests send raw bytes over real sockets to cover HTTP forwarding, CONNECT tunnels, 502
 * answers, SOCKS5 connects by domain, failure replies and release of the port.
 */
package ir.aldezo.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Switch;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSharingServiceTest {
    private HttpServer destination;
    private int port;
    private int closedPort;
    private MainActivity activity;
    private ServiceController<ConnectionSharingService> service;

    @Before
    public void start() throws Exception {
        destination = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        destination.createContext("/", exchange -> {
            byte[] body = "hello from destination".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        destination.start();
        port = destination.getAddress().getPort();
        // A port is bound and closed at once, so nothing is likely to listen on it. The failure
        // cases use it.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        // The sharing switch starts the service; Android then creates it with that intent.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Switch) activity.findViewById(R.id.sharingSwitch)).setChecked(true);
        // Takes the intent the switch sent and runs it through create and onStartCommand with
        // start id 1, as the system would.
        service = Robolectric.buildService(ConnectionSharingService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }

    @After
    public void stop() {
        ((Switch) activity.findViewById(R.id.sharingSwitch)).setChecked(false);
        // The switch turned off above sent the STOP intent, which is delivered to the running
        // service with start id 2.
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        destination.stop(0);
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private String request(String text) throws Exception {
        // Writes the raw request and reads until the proxy closes the connection, so every case
        // must end with the proxy closing.
        try (Socket client = new Socket("127.0.0.1", 8899)) {
            client.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
            return readAll(client.getInputStream());
        }
    }

    private String get(int to) {
        return "GET http://127.0.0.1:" + to + "/ HTTP/1.1\r\nHost: 127.0.0.1:" + to + "\r\n\r\n";
    }

    @Test
    public void httpForwardsTunnelsAndAnswers502() throws Exception {
        assertTrue(request(get(port)).endsWith("hello from destination"));
        // The tunneled GET is sent in the same write as CONNECT. Its Connection: close makes the
        // destination close, which ends the read.
        String tunnel = request("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\n\r\n"
                + "GET / HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
        assertTrue(tunnel.startsWith("HTTP/1.1 200 Connection Established\r\n\r\nHTTP/1.1 200"));
        assertTrue(tunnel.endsWith("hello from destination"));
        // Nothing listens on closedPort, so the proxy cannot connect and answers 502.
        assertTrue(request(get(closedPort)).startsWith("HTTP/1.1 502 Bad Gateway"));
    }

    private byte[] socksConnect(Socket client, byte[] address, int to) throws Exception {
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        // The bytes are a greeting (version 5, one method, no authentication), then a request
        // header (version 5, CONNECT, reserved 0). The address follows, then the port high byte
        // first; for example, 8080 is sent as 0x1F, 0x90.
        hello.write(new byte[] {5, 1, 0, 5, 1, 0});
        hello.write(address);
        hello.write(new byte[] {(byte) (to >> 8), (byte) to});
        client.getOutputStream().write(hello.toByteArray());
        // 12 bytes: 2 for the method choice and 10 for a connect reply that carries an IPv4
        // address and a port.
        byte[] replies = new byte[12];
        new DataInputStream(client.getInputStream()).readFully(replies);
        return replies;
    }

    @Test
    public void socks5ConnectsByDomainAndReportsFailure() throws Exception {
        byte[] domain = "localhost".getBytes(StandardCharsets.US_ASCII);
        byte[] byName = new byte[domain.length + 2];
        // Address type 3 is a domain name preceded by its length, here 9 for "localhost".
        byName[0] = 3;
        byName[1] = (byte) domain.length;
        System.arraycopy(domain, 0, byName, 2, domain.length);
        try (Socket client = new Socket("127.0.0.1", 8899)) {
            // Expected: no-auth chosen (5, 0), then success (5, 0, reserved 0), address type 1,
            // and an all-zero bound address and port.
            assertArrayEquals(new byte[] {5, 0, 5, 0, 0, 1, 0, 0, 0, 0, 0, 0}, socksConnect(client, byName, port));
            client.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertTrue(readAll(client.getInputStream()).endsWith("hello from destination"));
        }
        try (Socket client = new Socket("127.0.0.1", 8899)) {
            byte[] reply = socksConnect(client, new byte[] {1, 127, 0, 0, 1}, closedPort);
            assertEquals(5, reply[2]);
            assertNotEquals(0, reply[3]);
        }
    }

    @Test
    public void stopFreesThePort() throws Exception {
        // Stops the service, then binds 8899 on all addresses to show the port was released. Reuse
        // is allowed so a socket in TIME_WAIT does not fail the bind.
        stop();
        try (ServerSocket again = new ServerSocket()) {
            again.setReuseAddress(true);
            again.bind(new InetSocketAddress("0.0.0.0", 8899));
        }
        // Starts sharing again so the @After teardown has a running service to switch off.
        start();
    }
}
