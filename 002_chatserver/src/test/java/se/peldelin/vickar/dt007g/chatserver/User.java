package se.peldelin.vickar.dt007g.chatserver;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A user speaking the wire protocol to the server on port 8000. */
final class User {
    private final Socket socket;
    private final InputStream in;
    private final StringBuilder received = new StringBuilder();

    /** Connects, waiting for the server to listen, and sends the first message. */
    User(final String first) throws Exception {
        Socket connected = null;
        // The server's main runs on another thread and may not be listening yet. The loop makes up
        // to 52 attempts with 100 ms between them, about 5 s in all.
        for (int tries = 0; connected == null; tries++) {
            try {
                connected = new Socket("127.0.0.1", 8000);
            } catch (final ConnectException e) {
                if (tries > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        socket = connected;
        // The 12 s read timeout bounds expect and expectClosed; a read that times out throws and
        // fails the test.
        socket.setSoTimeout(12000);
        in = socket.getInputStream();
        send(first);
    }

    /** Registers nick with full name "Full nick", ip 10.0.0.1 and image nick.png, and waits for the welcome. */
    static User login(final String nick) throws Exception {
        final User user = new User("<REGISTER><" + nick + "><Full " + nick + "><10.0.0.1><" + nick + ".png>");
        user.expect("Welcome online");
        return user;
    }

    void send(final String message) throws IOException {
        // No delimiter is added, so a message ends where its last field's '>' does.
        socket.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads until text arrives; returns all received up to and including it. */
    String expect(final String text) throws IOException {
        final byte[] buffer = new byte[4096];
        // Several messages can arrive in one read, so the buffer is searched again after every
        // read.
        while (received.indexOf(text) < 0) {
            final int read = in.read(buffer);
            if (read < 0) {
                fail("Closed before \"" + text + "\", got: " + received);
            }
            received.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
        }
        // Text after the match stays in received for the next expect.
        final int end = received.indexOf(text) + text.length();
        final String before = received.substring(0, end);
        received.delete(0, end);
        return before;
    }

    /** Reads to the end of the stream, which must come within the read timeout. */
    void expectClosed() throws IOException {
        // Returns only at end of stream; a read timeout throws instead.
        while (in.read() >= 0) {
            // skip what is left
        }
    }

    /** Ends what the user sends, as a connection that closes. */
    void endInput() throws IOException {
        // This is a half close: the socket can still receive the server's reply.
        socket.shutdownOutput();
    }

    void close() throws IOException {
        socket.close();
    }
}
