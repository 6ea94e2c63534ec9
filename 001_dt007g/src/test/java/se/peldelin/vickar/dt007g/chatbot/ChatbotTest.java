/*
 * Checks end to end that the chat bot, run in this JVM through its main, goes online on a server
 * run as its own process, answers a private message, and logs out once a line reaches its standard
 * input. Standard input is swapped for a pipe before the bot thread starts, so the test decides
 * when the bot ends. The server process is ended last by typing a line into it.
 */
package se.peldelin.vickar.dt007g.chatbot;

import static org.junit.Assert.assertFalse;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

import se.peldelin.vickar.dt007g.chatclient.ChatClient;
import se.peldelin.vickar.dt007g.chatclient.Inbox;
import se.peldelin.vickar.dt007g.chatclient.Program;
import se.peldelin.vickar.dt007g.chatserver.MainServer;

/** The bot, started by its main from 001_dt007g, answering from bots/Alice/aiml. */
public class ChatbotTest {

    @Test
    public void privateMessageIsAnsweredFromTheAimlFiles() throws Exception {
        final Program server = new Program(MainServer.class);
        server.awaitOutput("enter anything to exit");
        final PipedOutputStream stdin = new PipedOutputStream();
        // This must happen before bot.start(), so that main sees the pipe and not the console.
        System.setIn(new PipedInputStream(stdin));
        final Thread bot = new Thread(() -> {
            try {
                Chatbot.main(new String[0]);
            } catch (final Exception e) {
                // Runnable cannot throw checked exceptions, so they are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
        bot.start();
        final Inbox inbox = new Inbox();
        final ChatClient ann = Inbox.login("ann", inbox);
        // Waits until the server announces SUPER, so the message goes out only once the bot is
        // online.
        inbox.expect("friend SUPER");
        ann.sendPrivateMessage("SUPER", "hello. What is your name?");
        inbox.expect("private SUPER: Hello! Nice to meet you. My name is Alice.");
        stdin.write('\n');
        stdin.flush();
        inbox.expect("logout SUPER");
        // The join is bounded so that a main that never returns fails the assertion instead of
        // hanging the build.
        bot.join(5000);
        assertFalse(bot.isAlive());
        ann.logout();
        server.type("\n");
        server.awaitEnd();
    }
}
