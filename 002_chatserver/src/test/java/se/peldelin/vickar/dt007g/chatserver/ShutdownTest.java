package se.peldelin.vickar.dt007g.chatserver;

import org.junit.Test;

/** The orderly shutdown of a server started by its main. */
public class ShutdownTest {

    @Test
    public void shutdownClosesIdleUsersAndMainReturns() throws Exception {
        // User always connects to port 8000, so this server must not run at the same time as
        // MainServerTest's.
        final TestServer server = new TestServer();
        final User gus = User.login("gus");
        server.stop();
        gus.expect("<PRIVATE><SERVER><The server is shutting down>");
        gus.expectClosed();
    }
}
