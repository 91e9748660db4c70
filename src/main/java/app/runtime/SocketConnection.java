/*
 * Wraps one TCP link, either dialed out as a client or accepted once as a server, and exposes its
 * data streams. state tracks the link: 0 is idle after construction or disconnect, 4 is opening, 1
 * is open, 2 is a failed open, and 3 means a check found the socket not connected. open always
 * calls disconnect first, so one object can be reused. lastError keeps the first message until
 * null clears it.
 */
package app.runtime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketConnection {
    public int state = 0;
    public String lastError = null;
    public ServerSocket serverSocket = null;
    public Socket socket = null;
    public DataInputStream input = null;
    public DataOutputStream output = null;

    public SocketConnection() {
        this.state = 0;
        setError(null);
        this.serverSocket = null;
        this.socket = null;
        this.input = null;
        this.output = null;
    }

    /**
     * acceptTimeout bounds the client connect or the server accept, and readTimeout becomes the
     * read timeout on the data socket. A mode other than 'c' or 's' returns false with state 0 and
     * no error.
     */
    public boolean open(String host, int port, char mode, int acceptTimeout, int readTimeout) {
        disconnect();
        switch (mode) {
            case 'c':
                this.state = 4;
                try {
                    InetAddress serverAddr = InetAddress.getByName(host);
                    InetSocketAddress sockaddr = new InetSocketAddress(serverAddr, port);
                    this.socket = new Socket();
                    // A timeout of 0 makes the connect wait with no limit.
                    this.socket.connect(sockaddr, acceptTimeout);
                    this.socket.setSoTimeout(readTimeout);
                    this.input = new DataInputStream(this.socket.getInputStream());
                    this.output = new DataOutputStream(this.socket.getOutputStream());
                    break;
                } catch (Exception e) {
                    setError(e.toString());
                    this.state = 2;
                    return false;
                }
            case 's':
                this.state = 4;
                try {
                    // Binds the port on all local addresses and stays in serverSocket until the
                    // next disconnect. accept is called once, so each open serves a single client.
                    this.serverSocket = new ServerSocket(port);
                    this.serverSocket.setSoTimeout(acceptTimeout);
                } catch (Exception e) {
                    setError(e.toString());
                    this.state = 2;
                    return false;
                }
                try {
                    // Blocks until a client connects or acceptTimeout runs out. Running out
                    // throws, which records the error and sets state 2.
                    this.socket = this.serverSocket.accept();
                    this.socket.setSoTimeout(readTimeout);
                    this.input = new DataInputStream(this.socket.getInputStream());
                    this.output = new DataOutputStream(this.socket.getOutputStream());
                    break;
                } catch (Exception e) {
                    setError(e.toString());
                    this.state = 2;
                    return false;
                }
            default:
                return false;
        }
        this.state = 1;
        return true;
    }

    public boolean isConnected() {
        // Only a link in state 1 counts. A missing or unconnected socket moves state to 3, so
        // later checks fail on the first test.
        if (this.state != 1) {
            return false;
        }
        if (this.socket == null || !this.socket.isConnected()) {
            this.state = 3;
            return false;
        }
        return true;
    }

    public void disconnect() {
        // Close failures are recorded but do not stop the rest of the reset, which always ends in
        // state 0.
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (Exception e) {
                setError(e.toString());
            }
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception e) {
                setError(e.toString());
            }
        }
        this.serverSocket = null;
        this.socket = null;
        this.input = null;
        this.output = null;
        this.state = 0;
    }

    public final void setError(String e) {
        // The first error wins: later messages are dropped until a null clears it, as the
        // constructor does.
        if (this.lastError == null || e == null) {
            this.lastError = e;
        }
    }
}
