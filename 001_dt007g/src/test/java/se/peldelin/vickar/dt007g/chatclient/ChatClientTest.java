/*
 * Tests the chat client against one server process that is shared by the whole class. The server
 * is ready once it prints its exit prompt, and it is stopped by typing a line into it. Clients are
 * driven either in this JVM, with an Inbox that records their events, or as separate console
 * processes fed through Program.type. The static port field is changed by one test and restored in
 * a finally block, so the other tests still reach the server.
 */
package se.peldelin.vickar.dt007g.chatclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.peldelin.vickar.dt007g.chatserver.MainServer;

/** The console client against a server process started by its main. */
public class ChatClientTest {
    private static Program server;

    @BeforeClass
    public static void start() throws Exception {
        server = new Program(MainServer.class);
        // Blocks until an output line holds the prompt, and fails if the process output ends
        // first.
        server.awaitOutput("enter anything to exit");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.type("\n");
        server.awaitEnd();
    }

    @Test
    public void publicAndPrivateMessagesReachTheOtherUser() throws Exception {
        final Inbox annInbox = new Inbox();
        final Inbox bobInbox = new Inbox();
        final ChatClient ann = Inbox.login("ann", annInbox);
        final ChatClient bob = Inbox.login("bob", bobInbox);
        // Ann logged in first, so she learns about bob through a friend event, which also shows
        // that bob is online before messages are sent.
        annInbox.expect("friend bob");
        ann.sendPublicMessage("hello all <3");
        bobInbox.expect("public ann: hello all <3");
        bob.sendPrivateMessage("ann", "psst >_<");
        annInbox.expect("private bob: psst >_<");
        bob.logout();
        annInbox.expect("logout bob");
        ann.logout();
    }

    @Test
    public void loginWithoutServerFails() throws Exception {
        final int port = ChatClient.SERVER_PORT;
        // Port 0 lets the system pick a free port. Closing the socket at once leaves nothing
        // listening there, so the login below has no server to reach.
        try (ServerSocket free = new ServerSocket(0)) {
            ChatClient.SERVER_PORT = free.getLocalPort();
        }
        try {
            final ChatClient client = new ChatClient("nobody", "No Body", "N/A");
            assertFalse(client.login());
            assertNotNull(client.getLatestError());
        } finally {
            // SERVER_PORT is static and shared, so it is restored even when an assertion fails.
            ChatClient.SERVER_PORT = port;
        }
    }

    @Test
    public void consolePrintsWhatArrivesAndSendsItsLines() throws Exception {
        final Inbox deeInbox = new Inbox();
        final ChatClient dee = Inbox.login("dee", deeInbox);
        final Program console = new Program(ChatClient.class);
        // The console reads the nickname and then the full name as its first two lines.
        console.type("cid\nCid Console\n");
        // Dee is already online, so the console reports her as joined.
        console.awaitOutput("User joined: dee");
        console.awaitOutput("From SERVER: Welcome online Cid Console");
        dee.sendPublicMessage("hi cid");
        console.awaitOutput("dee: hi cid");
        // Mixes two malformed private lines, a plain nickname, a quoted two-word message, an empty
        // line, a public line and QUIT. Inbox.expect takes only events that start with the given
        // text, so any other events are ignored. Only the well-formed messages and the logout are
        // checked, in the order they arrive.
        console.type("@dee\n@\"dee\n@dee one\n@\"dee\" two words\n\nthree\nQUIT\n");
        deeInbox.expect("private cid: one");
        deeInbox.expect("private cid: two words");
        deeInbox.expect("public cid: three");
        deeInbox.expect("logout cid");
        // QUIT must end the console with exit code 0.
        assertEquals(0, console.awaitEnd());
        dee.logout();
    }
}
