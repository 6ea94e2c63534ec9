/*
 * Runs a console client as its own process twice. The first time its server shuts down underneath
 * it, and the second time no server is running. The test checks what the client prints and the
 * exit code for each case.
 */
package se.peldelin.vickar.dt007g.chatclient;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.peldelin.vickar.dt007g.chatserver.MainServer;

/** The console client when the server closes the connection, and when none listens. */
public class ServerClosesTest {

    @Test
    public void clientEndsWhenTheServerShutsDownAndWhenNoneListens() throws Exception {
        final Program server = new Program(MainServer.class);
        server.awaitOutput("enter anything to exit");
        final Program console = new Program(ChatClient.class);
        console.type("gus\nGus\n");
        console.awaitOutput("From SERVER: Welcome online");
        // A line on the server's standard input shuts it down while the console is still
        // connected.
        server.type("\n");
        assertEquals(0, server.awaitEnd());
        console.awaitOutput("From SERVER: The server is shutting down");
        // When the server closes the connection, the console is expected to exit with 253, not 0.
        assertEquals(253, console.awaitEnd());
        // The server has ended, so this client's connection is refused, and it is expected to exit
        // with 0.
        final Program refused = new Program(ChatClient.class);
        refused.type("hal\nHal\n");
        refused.awaitOutput("Connection refused");
        assertEquals(0, refused.awaitEnd());
    }
}
