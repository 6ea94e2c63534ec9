package se.peldelin.vickar.dt007g.chatclient;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

/** A MessageHandler that keeps what arrives, one line an event. */
public final class Inbox implements MessageHandler {
    private final List<String> events = new ArrayList<>();

    /** A ChatClient logged in with this inbox; returns when the welcome has arrived. */
    public static ChatClient login(final String nick, final Inbox inbox) throws InterruptedException {
        final ChatClient client = new ChatClient(nick, "Full " + nick, nick + ".png");
        client.setMessageHandler(inbox);
        assertTrue(client.getLatestError(), client.login());
        // Returning only after the welcome keeps later expectations from racing the login.
        inbox.expect("private SERVER: Welcome online");
        return client;
    }

    /** Waits at most 5 s for an event that starts with the text, and takes it; the others stay. */
    public synchronized void expect(final String start) throws InterruptedException {
        final long end = System.currentTimeMillis() + 5000;
        // removeIf takes every event that starts with the text, so two equal events are both used
        // up by one expect.
        while (!events.removeIf(event -> event.startsWith(start))) {
            final long left = end - System.currentTimeMillis();
            // The deadline is checked before each wait, because wait(0) would wait with no limit.
            assertTrue("No event: " + start + " in " + events, left > 0);
            // wait releases the monitor so that add, called on the client's receiving thread, can
            // append; the loop checks again after every wake-up.
            wait(left);
        }
    }

    /**
     * notifyAll wakes an expect waiting on this same monitor.
     */
    private synchronized void add(final String event) {
        events.add(event);
        notifyAll();
    }

    @Override
    public void newFriend(final String nickname, final String fullName, final String ipaddress, final String image) {
        add("friend " + nickname);
    }

    @Override
    public void logout(final String nickname) {
        add("logout " + nickname);
    }

    @Override
    public void newPrivateMessage(final String nickname, final String messagetext) {
        add("private " + nickname + ": " + messagetext);
    }

    @Override
    public void newPublicMessage(final String nickname, final String messagetext) {
        add("public " + nickname + ": " + messagetext);
    }
}
