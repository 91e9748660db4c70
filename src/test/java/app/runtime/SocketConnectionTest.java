/*
 * Tests SocketConnection over loopback as server ('s') and client ('c'). A server's open blocks
 * until a client connects, so it runs on its own thread, and the test polls serverSocket to learn
 * that listening has begun. The states seen are 4 while listening, 1 when connected, 2 after a
 * failure and 0 after disconnect or an unknown mode.
 */
package app.runtime;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

public class SocketConnectionTest {
    /**
     * Binding port 0 lets the system pick a free port; the socket is closed at once so that the
     * connection under test can use that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test(timeout = 20000)
    public void serverAcceptsClientAndDataFlowsBothWays() throws Exception {
        int port = freePort();
        SocketConnection server = new SocketConnection();
        boolean[] opened = new boolean[1];
        // The one-element array lets the lambda hand open's result back to the test thread.
        Thread t = new Thread(() -> opened[0] = server.open(null, port, 's', 10000, 5000));
        t.start();
        while (server.serverSocket == null) {
            Thread.sleep(10);
        }
        assertEquals(4, server.state);

        SocketConnection client = new SocketConnection();
        assertTrue(client.open("127.0.0.1", port, 'c', 5000, 5000));
        // Waits for the server's open to return after it accepts the client.
        t.join(10000);
        assertTrue(opened[0]);
        assertEquals(1, server.state);
        assertTrue(client.isConnected());

        client.output.writeUTF("ping");
        client.output.flush();
        assertEquals("ping", server.input.readUTF());
        server.output.writeInt(42);
        server.output.flush();
        assertEquals(42, client.input.readInt());

        client.disconnect();
        server.disconnect();
        assertEquals(0, client.state);
        assertNull(client.input);
        assertFalse(client.isConnected());
        assertNull(server.serverSocket);
        assertNull(client.lastError);
    }

    @Test(timeout = 20000)
    public void failuresKeepTheFirstError() throws Exception {
        int port = freePort();
        SocketConnection c = new SocketConnection();
        // Nothing listens on the port, so the connection is refused: state becomes 2 and lastError
        // names ConnectException.
        assertFalse(c.open("127.0.0.1", port, 'c', 2000, 1000));
        assertEquals(2, c.state);
        assertFalse(c.isConnected());
        assertEquals(2, c.state);
        String refused = c.lastError;
        assertTrue(refused, refused.contains("ConnectException"));

        // A server on port 0 that gets no client fails, but the first error is kept; only after
        // setError(null) is the timeout recorded.
        assertFalse(c.open(null, 0, 's', 100, 100));
        assertEquals(2, c.state);
        assertEquals(refused, c.lastError);

        c.setError(null);
        assertFalse(c.open(null, 0, 's', 100, 100));
        assertTrue(c.lastError, c.lastError.contains("SocketTimeoutException"));

        // 'x' is neither mode, so open fails while state stays 0 and no server socket is left.
        assertFalse(c.open("127.0.0.1", port, 'x', 100, 100));
        assertEquals(0, c.state);
        assertNull(c.serverSocket);
    }
}
