package se.peldelin.vickar.dt007g.chatserver;

import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/** Runs {@link MainServer#main} with a standard input that the test types into. */
final class TestServer {
    private final PipedOutputStream stdin = new PipedOutputStream();
    private final Thread main;

    TestServer() throws IOException {
        // System.in is global to the JVM. It must be replaced before main starts reading, and it
        // affects every other reader of standard input in this process.
        System.setIn(new PipedInputStream(stdin));
        main = new Thread(() -> MainServer.main(new String[0]));
        main.start();
    }

    /** Types a line on standard input; main must return within 5 s. */
    void stop() throws Exception {
        // One line on standard input makes main shut the server down.
        stdin.write('\n');
        stdin.flush();
        main.join(5000);
        assertFalse("main did not return", main.isAlive());
    }
}
