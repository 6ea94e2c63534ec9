/*
 * Exercises the chat server through its wire protocol of angle-bracketed fields. Sockets go to
 * port 8000 and the HTTP status page is on port 8002. One server runs per class, inside this JVM,
 * through TestServer, which feeds its main a piped standard input. Each User keeps unread bytes
 * between calls to expect, so a test can read the stream in order and check what came before a
 * given text. Log files are looked up under logs/ relative to the working directory.
 */
package se.peldelin.vickar.dt007g.chatserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server's jobs through a server started by its main. Each test uses nicknames of its own. */
public class MainServerTest {
    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void loginAnnouncesUsersBothWaysAndWritesLogs() throws Exception {
        final User ann = User.login("ann");
        final User bob = new User("<REGISTER><bob><Bob B><10.0.0.2><b.png>");
        // Everything up to bob's welcome is returned, so the contains check proves that ann's
        // FRIEND record reached bob before his welcome.
        assertTrue(bob.expect("<PRIVATE><SERVER><Welcome online Bob B").contains("<FRIEND><ann><Full ann><10.0.0.1><ann.png>"));
        ann.expect("<FRIEND><bob><Bob B><10.0.0.2><b.png>");
        assertTrue(new File("logs", "bob.log").isFile());
        // Besides each user's log, at least one server log whose name starts with ChatServer_ must
        // exist.
        assertTrue(new File("logs").list((dir, name) -> name.startsWith("ChatServer_")).length > 0);
    }

    @Test
    public void publicReachesOthersAndPrivateOnlyTheNamedUser() throws Exception {
        final User cat = User.login("cat");
        final User dan = User.login("dan");
        final User eli = User.login("eli");
        cat.send("<PUBLIC><cat><hello all>");
        dan.expect("<PUBLIC><cat><hello all>");
        eli.expect("<PUBLIC><cat><hello all>");
        // The recipient is written as DAN, so dan getting it shows that nicknames are matched
        // without regard to case.
        cat.send("<PRIVATE><cat><DAN><psst>");
        cat.send("<PUBLIC><cat><again>");
        dan.expect("<PRIVATE><cat><psst>");
        // The public message is sent after the private one, so all that eli receives up to "again"
        // must not hold the private text.
        assertFalse(eli.expect("<PUBLIC><cat><again>").contains("psst"));
        // Two messages arrive in one write, both with a false sender. The expectations show that
        // the server splits them and puts the connection's own nickname, eli, in place of the
        // false sender.
        eli.send("<PUBLIC><cat><not cat><PRIVATE><cat><dan><nor cat>");
        dan.expect("<PUBLIC><eli><not cat>");
        dan.expect("<PRIVATE><eli><nor cat>");
    }

    @Test
    public void takenNicknameIsRefusedAndTheHolderWarned() throws Exception {
        final User fox = User.login("fox");
        final User other = new User("<REGISTER><FOX><Other Fox><10.0.0.3><c.png>");
        // This is the server's reply text as sent, spelling included. FOX clashes with fox despite
        // the different case.
        other.expect("<PRIVATE><SERVER><NicknameFOX is allready present, please register a unique name>");
        other.expectClosed();
        fox.expect("<PRIVATE><SERVER><User logon request from");
    }

    @Test
    public void otherRefusedLoginsGetTheirReplyAndAreClosed() throws Exception {
        final String[][] cases = {
            {"<REGISTER><Server><S><1><s.png>", "<PRIVATE><SERVER><NicknameServer is allready present"},
            {"<REGISTER><gil><Gil><1>", "<PRIVATE><SERVER><Failed client login due to: Couldn't read IMAGE"},
            {"<PUBLIC><gil><hi>", "<PRIVATE><SERVER><Please register before performing any other signalling>"},
            {"<FOO><x>", "<PRIVATE><SERVER><Server failed"},
        };
        for (final String[] refused : cases) {
            final User user = new User(refused[0]);
            // Each refused case closes its sending side after the first message, then expects the
            // reply and then the end of the stream.
            user.endInput();
            user.expect(refused[1]);
            user.expectClosed();
        }
    }

    @Test
    public void secondRegisterUpdatesTheDetails() throws Exception {
        final User hal = User.login("hal");
        final User ida = User.login("ida");
        ida.send("<REGISTER><ida><Ida Jones><10.0.0.9><r.png>");
        // A second REGISTER on the same connection updates the user's details, and the others get
        // a fresh FRIEND record with them.
        ida.expect("<PRIVATE><SERVER><Server updated with new information>");
        hal.expect("<FRIEND><ida><Ida Jones><10.0.0.9><r.png>");
        ida.send("<PUBLIC><ida><still here>");
        hal.expect("<PUBLIC><ida><still here>");
    }

    @Test
    public void friendFromClientIsRefusedAndLogoutEndsTheSession() throws Exception {
        final User jan = User.login("jan");
        final User kim = User.login("kim");
        kim.send("<FRIEND><x><y><z><w>");
        // The refused FRIEND leaves the connection open, since kim can still log out afterwards.
        kim.expect("<PRIVATE><SERVER><The chat server should never recieve this type of message from a client>");
        kim.send("<LOGOUT><kim>");
        kim.expectClosed();
        jan.expect("<LOGOUT><kim>");
        // The path is made canonical so that it matches the link targets read from /proc/self/fd.
        // Polling 50 times at 100 ms gives the server about 5 s to close kim.log.
        final Path log = new File("logs", "kim.log").getCanonicalFile().toPath();
        for (int tries = 0; openFiles().contains(log); tries++) {
            assertTrue("kim.log still open", tries < 50);
            Thread.sleep(100);
        }
    }

    /** The files that this process holds open, as /proc/self/fd shows. */
    private static List<Path> openFiles() throws IOException {
        final List<Path> open = new ArrayList<>();
        // This only works where /proc exists, as on Linux.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (final Path fd : fds) {
                try {
                    // Each fd entry is a symbolic link to the open file. An fd closed between the
                    // listing and this read throws, and it is skipped.
                    open.add(Files.readSymbolicLink(fd));
                } catch (final IOException e) {
                    // closed meanwhile
                }
            }
        }
        return open;
    }

    @Test
    public void logoutOfSomeoneElseLogsOutTheSender() throws Exception {
        final User leo = User.login("leo");
        final User max = User.login("max");
        // Naming another user in LOGOUT logs out the sender, and leo stays online.
        max.send("<LOGOUT><leo>");
        max.expect("<PRIVATE><SERVER><You are not allowed to log out someone else. GOOD BYE!>");
        max.expectClosed();
        leo.expect("<LOGOUT><max>");
    }

    @Test
    public void droppedConnectionIsLoggedOut() throws Exception {
        final User ned = User.login("ned");
        final User ola = User.login("ola");
        // The socket closes without a LOGOUT, and the server must still announce the logout.
        ola.close();
        ned.expect("<LOGOUT><ola>");
    }

    @Test
    public void connectionWithoutRegisterTimesOut() throws Exception {
        // An empty first message sends nothing. The server's timeout must fire within User's 12 s
        // read timeout, or expect throws instead.
        final User silent = new User("");
        silent.expect("<PRIVATE><SERVER><Connection timed out, check REGISTER message syntax>");
        silent.expectClosed();
    }

    @Test
    public void statusPageListsUsersOnline() throws Exception {
        // Å and ö take two bytes each in UTF-8, so the page's byte length and character length
        // differ.
        new User("<REGISTER><pam><Pam Åström><10.0.0.1><pam.png>").expect("Welcome online");
        try (Socket http = new Socket("127.0.0.1", 8002)) {
            http.setSoTimeout(5000);
            http.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // This reads until the server closes the connection, with the 5 s timeout bounding the
            // wait.
            final byte[] response = http.getInputStream().readAllBytes();
            final String page = new String(response, StandardCharsets.UTF_8);
            assertTrue(page, page.startsWith("HTTP/1.1 200 OK"));
            // the header is ASCII, so the body starts at the same index in bytes and in chars
            assertTrue(page, page.contains("Content-Length: " + (response.length - page.indexOf("\n\n") - 2) + "\n"));
            assertTrue(page, page.contains("Nickname: pam Full Name: Pam Åström, image: pam.png"));
            assertTrue(page, page.contains("Uptime: "));
        }
    }

    @Test
    public void pingAnswersPong() throws Exception {
        final User quinn = User.login("quinn");
        // Commands are private messages addressed to SERVER.
        quinn.send("<PRIVATE><quinn><SERVER><PING>");
        quinn.expect("<PRIVATE><SERVER><PONG>");
    }

    @Test
    public void helpListsTheCommands() throws Exception {
        final User rob = User.login("rob");
        rob.send("<PRIVATE><rob><SERVER><HELP>");
        rob.expect("<PRIVATE><SERVER><Accepted commands are: BAN, HELP, KICK, PING, WHOAMI>");
    }

    @Test
    public void whoamiGivesTheSendersRecord() throws Exception {
        final User sam = User.login("sam");
        sam.send("<PRIVATE><sam><SERVER><WHOAMI>");
        sam.expect("<PRIVATE><SERVER><Nickname: sam Full Name: Full sam, image: sam.png>");
    }

    @Test
    public void kickDisconnectsTheUser() throws Exception {
        final User tom = User.login("tom");
        final User uma = User.login("Uma Lee");
        // The lower-case nickname, its space and the trailing space still match "Uma Lee".
        tom.send("<PRIVATE><tom><SERVER><KICK uma lee >");
        uma.expect("<PRIVATE><SERVER><You were kicked by tom>");
        uma.expectClosed();
        tom.expect("<LOGOUT><Uma Lee>");
        tom.expect("<PRIVATE><SERVER><Uma Lee was kicked>");
        // A kick does not bar the nickname, so the same name can log in again, unlike after a ban.
        User.login("Uma Lee");
    }

    @Test
    public void banRefusesTheNicknameAfterwards() throws Exception {
        final User val = User.login("val");
        final User wes = User.login("wes");
        val.send("<PRIVATE><val><SERVER><BAN wes>");
        wes.expect("<PRIVATE><SERVER><You were banned by val>");
        wes.expectClosed();
        val.expect("<PRIVATE><SERVER><wes was banned>");
        // The banned name is refused with the same reply as a taken one, whatever its case.
        final User again = new User("<REGISTER><WES><Wes><1><w.png>");
        again.expect("<PRIVATE><SERVER><NicknameWES is allready present");
        again.expectClosed();
    }

    @Test
    public void unknownCommandAndKickOfUnknownUserChangeNothing() throws Exception {
        final User xia = User.login("xia");
        // Lower-case "ping" is rejected, so command names are matched exactly.
        xia.send("<PRIVATE><xia><SERVER><ping>");
        xia.expect("<PRIVATE><SERVER><Unknown command, accepted commands are: BAN, HELP, KICK, PING, WHOAMI>");
        xia.send("<PRIVATE><xia><SERVER><KICK nobody>");
        xia.expect("<PRIVATE><SERVER><No user online with that nickname, usage: KICK nickname>");
    }
}
