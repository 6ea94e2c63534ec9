package se.peldelin.vickar.dt007g.chatserver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import se.peldelin.vickar.dt007g.chatserver.messages.FriendMessage;
import se.peldelin.vickar.dt007g.chatserver.messages.LogoutMessage;
import se.peldelin.vickar.dt007g.chatserver.messages.Message;
import se.peldelin.vickar.dt007g.chatserver.messages.PrivateMessage;

/**
 * Main server class.
 * Creates a number of client handler classes to take care of each client.
 *
 */
public class MainServer implements Runnable, DisplayServer.DisplayProvider {
    /** The default port of the server */
    private static final int DEFAULT_SERVERPORT = 8000;
    /** The default folder for log files */
    private static final String DEFAULT_LOG_FOLDER = "."+File.separator+"logs"+File.separator;
    /** The main socket used to establish connections between the server and clients */
    private ServerSocket mainSocket;
    /** A semaphore used for controlling the main thread */
    private volatile boolean running;
	/**
	 * Entry point for application. Start main instance of MainServer and then
	 * waits for <cr> from STDIN in order to perform an orderly shutdown of
	 * MainServer and exit the program
	 *
	 * @param args
	 *            are ignored
	 */
	public static void main(String[] args) {
        MainServer mainServer = new MainServer(DEFAULT_SERVERPORT, true);
        try {
            mainServer.start();
        } catch (IOException e) {
            System.err.println("Server error: "+e.getMessage());
            e.printStackTrace();
            System.exit(-1);
        }
        System.out.println("Server started, enter anything to exit");
        // wait for exit
        try {
            System.in.read();
        } catch (IOException e) { // NOPMD
            // ignored
        }
        mainServer.stop();
	}

    /** Main thread pool */
    private ExecutorService threadPool;
    /** Helper class to handle broadcasts */
    private ClientHandlerImpl clientHandler;
    /** Current port of the server */
    private int serverPort;
    /**
     * A simple implementation of the {@link ClientHandler} pattern used by the
     * {@link Client Clients}
     *
     *
     */
    private final class ClientHandlerImpl implements ClientHandler {
        /** The active (logged in) clients of the server */
        private Map<String, Client> map = new ConcurrentHashMap<String, Client>();
        /** The lowercased nicknames banned for the rest of the run */
        private Set<String> banned = ConcurrentHashMap.newKeySet();

        /*
         * (non-Javadoc)
         *
         * @see
         * se.peldelin.vickar.dt007g.chatserver.ClientHandler#unRegisterClient(java
         * .lang.String)
         */
        @Override
        public void unRegisterClient(final String nick) {
            // Keys are stored lowercased, so lookups must lowercase too; any casing of a nick
            // removes the same entry. A nick not present does nothing and sends no logout.
            if (map.containsKey(nick.toLowerCase())) {
                final Client client = map.remove(nick.toLowerCase());
                // The removed client is already out of the map, so it would not get the
                // LogoutMessage anyway; the exclusion compares ignoring case.
                sendToAllExcept(nick, new LogoutMessage(nick));
                log("Removing client: " + client);
                System.out.println("User disconnected: " + nick);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see se.peldelin.vickar.dt007g.chatserver.ClientHandler#shutdownClients()
         */
        @Override
        public void shutdownClients() {
            for (final Client client : map.values()) {
                // Each shutdown runs on the pool so one slow client does not hold up the others;
                // stop() then waits on the pool for them.
                threadPool.execute(new ClientCloser(client));
                log("Shutting down client: " + client);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * se.peldelin.vickar.dt007g.chatserver.ClientHandler#registerClient(java
         * .lang.String, se.peldelin.vickar.dt007g.chatserver.Client)
         */
        @Override
        public boolean registerClient(final String nick, final Client client) {
            log("User logon request: " + nick+" from "+client.getSocketInetAddress());
            // "SERVER" in any casing is reserved, because sendTo routes messages for that name to
            // the command handler; a banned nick is refused alike.
            if (nick.equalsIgnoreCase("SERVER") || banned.contains(nick.toLowerCase())) {
                log("Won't Register:" + nick.toLowerCase());
                return false;
            } else if (map.containsKey(nick.toLowerCase())) {
                // The current holder of the nick is warned with a private message before the
                // request is refused.
                final Client old = map.get(nick.toLowerCase());
                final Message message = new PrivateMessage("SERVER", nick,
                        "User logon request from " + client.getSocketInetAddress() + " with your nickname");
                old.sendMessage(message);
                // The nick is taken again only if the old client left the map while being warned;
                // otherwise the new login is refused.
                if (map.containsKey(nick.toLowerCase())) {
                    log("Won't Register:" + nick.toLowerCase());
                    return false;
                }
            }
            log("Registering: " + nick.toLowerCase());
            System.out.println("User connected: " + nick);
            // Put before the roster loop so the new client appears in the map, but the loop below
            // skips its own entry; a client that registered the nick meanwhile keeps it.
            if (map.putIfAbsent(nick.toLowerCase(), client) != null) {
                log("Won't Register:" + nick.toLowerCase());
                return false;
            }
            // Logging is started under the lowercased nick once the client holds it, so a refused
            // client never opens the holder's log file.
            client.startLog(nick.toLowerCase());
            // Existing clients learn of the newcomer; the newcomer then receives one FriendMessage
            // per client already registered.
            sendToAllExcept(nick.toLowerCase(),
                    new FriendMessage(nick, client.getFullName(), client.getIpaddress(), client.getImage()));
            // Add all old friend messages;
            for (final Map.Entry<String, Client> entry : map.entrySet()) {
                if (!entry.getKey().equalsIgnoreCase(nick)) {
                    final Client entryClient = entry.getValue();
                    client.sendMessage(new FriendMessage(entryClient.getNickname(), entryClient.getFullName(),
                            entryClient.getIpaddress(), entryClient.getImage()));
                }
            }
            return true;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * se.peldelin.vickar.dt007g.chatserver.ClientHandler#sendTo(java.lang.String
         * , se.peldelin.vickar.dt007g.chatserver.messages.Message)
         */
        @Override
        public void sendTo(final String nick, final Message message) {
            // A logged-in user named like "server" cannot exist, so a known nick is always
            // delivered; only unknown "SERVER" targets reach the commander.
            if (map.containsKey(nick.toLowerCase())) {
                map.get(nick.toLowerCase()).sendMessage(message);
            } else if (nick.equalsIgnoreCase("SERVER") && message.getType() == Message.MESSAGE_TYPE_PRIVATE) {
                serverCommander.checkServerCommand((PrivateMessage)message);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * se.peldelin.vickar.dt007g.chatserver.MessageHandler#sendToAll(se.peldelin.
         * vickar.dt007g.chatserver.Message)
         */
        @Override
        public boolean sendToAll(final Message message) {
            // The empty string matches no stored key, since registration never stores an empty
            // nick, so every client is sent the message.
            return sendToAllExcept("", message);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * se.peldelin.vickar.dt007g.chatserver.ClientHandler#sendToAllExcept(java
         * .lang.String, se.peldelin.vickar.dt007g.chatserver.Message)
         */
        @Override
        public boolean sendToAllExcept(final String nick, final Message message) {
            for (final Map.Entry<String, Client> entry : map.entrySet()) {
                if (!entry.getKey().equalsIgnoreCase(nick)) {
                    entry.getValue().sendMessage(message);
                }
            }
            // Always true; delivery failures are not reported here.
            return true;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * se.peldelin.vickar.dt007g.chatserver.ClientHandler#addToExecutor(java
         * .lang.Runnable)
         */
        @Override
        public void addToExecutor(final Runnable runnable) {
            threadPool.execute(runnable);
        }

        /*
         * (non-Javadoc)
         *
         * @see se.peldelin.vickar.dt007g.chatserver.ClientHandler#getFileLog()
         */
        @Override
        public boolean getFileLog() {
            return fileLog;
        }

        /*
         * (non-Javadoc)
         *
         * @see se.peldelin.vickar.dt007g.chatserver.ClientHandler#getLogFolder()
         */
        @Override
        public String getLogFolder() {
            return DEFAULT_LOG_FOLDER;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * se.peldelin.vickar.dt007g.chatserver.ClientHandler#logError(se.peldelin.vickar
         * .dt007g.chatserver.Client, java.lang.String)
         */
        @Override
        public void logError(final Client client, final String string) {
            log("Error in client:"+string);
        }

        /**
         * Returns the number of connected clients
         * @return number of connected clients
         */
        public int size() {
            return map.size();
        }

        /* (non-Javadoc)
         * @see se.peldelin.vickar.dt007g.chatserver.ClientHandler#recordStatistics(java.lang.String, java.lang.String)
         */
        @Override
        public void recordStatistics(final String type, final String value) {
            // ignored by this implementation
        }

        /* (non-Javadoc)
         * @see se.peldelin.vickar.dt007g.chatserver.ClientHandler#recordStatistics(java.lang.String, int)
         */
        @Override
        public void recordStatistics(final String type, final int value) {
            switch(type) {
            case "DATA":
                // Only "DATA" is counted; other types are ignored.
                incrementData(value);
                break;
            }

        }
    }

    /**
     * A {@link Runnable} to terminate a certain {@link Client}
     *
     *
     */
    private final class ClientCloser implements Runnable {
        /** The {@link Client} in question */
        private Client client;

        /**
         * Constructs a new ClientCloser
         *
         * @param client
         *            to be terminated
         */
        public ClientCloser(final Client client) {
            this.client = client;
        }

        @Override
        public void run() {
            client.shutdown();
        }
    }

    /**
     * A simple implementation of {@link Runnable} that creates a
     * {@link Client} for a newly accepted socket
     *
     *
     */
    private final class ClientInstantiator implements Runnable {
        /** The {@link Socket} to pass to the correct constructor of Client */
        private final Socket newClient;

        /**
         * Constructs a new ClientInstantiator
         *
         * @param newClient
         *            socket
         */
        private ClientInstantiator(final Socket newClient) {
            this.newClient = newClient;
        }

        @Override
        public void run() {
            log("New client connecting from: "
                    + newClient.getInetAddress().getCanonicalHostName());
            // The Client constructor is expected to do its own handshake and registration on this
            // pool thread; the watchdog in handleNewClient bounds how long that may take.
            new Client(clientHandler, newClient);
        }
    }

    /**
     * Instantiates a main server listening to port DEFAULT_SERVERPORT with
     * filehandler off
     */
    public MainServer() {
        this(DEFAULT_SERVERPORT);
    }

    /**
     * Instantiates a main server listening to port with filehandler off
     *
     * @param port
     */
    public MainServer(final int port) {
        this(port, false);
    }

    /**
     * Instantiates a main server listening to port with filehandler on or off
     * depending on {@code logging}
     *
     * @param port
     */
    public MainServer(final int port, final boolean logging) {
        fileLog = logging;
        serverPort = port;
        // The display server listens on serverPort + 2, e.g. 8002 for the default 8000.
        ds = new DisplayServer(serverPort + 2, this);
        System.out.println("Display Server:" + ds.toString());
        threadPool = Executors.newCachedThreadPool();
        clientHandler = new ClientHandlerImpl();
        serverCommander = new MainServerCommander();
        serverCommander.addCommand("BAN", new KickCommand(true));
        serverCommander.addCommand("KICK", new KickCommand(false));
        serverCommander.addCommand("HELP", new commandParser() {
            @Override
            public String parseCommandLine(final String nick, final String commandline) {
                return "Accepted commands are: " + serverCommander.getSupportedCommands();
            }
        });
        serverCommander.addCommand("PING", new commandParser() {
            @Override
            public String parseCommandLine(final String nick, final String commandline) {
                return "PONG";
            }
        });
        serverCommander.addCommand("WHOAMI", new commandParser() {
            @Override
            public String parseCommandLine(final String nick, final String commandline) {
                final Client client = clientHandler.map.get(nick.toLowerCase());
                return client == null ? "You are not logged in as " + nick : client.toString();
            }
        });
        if (fileLog) {
            // A failure to create the folder is only reported here; opening the file below then
            // fails and turns file logging off.
            if (!new File(DEFAULT_LOG_FOLDER).exists()) {
                final Path dir = Paths.get(DEFAULT_LOG_FOLDER);
                try {
                    Files.createDirectory(dir);
                } catch (final IOException ioexcep) {
                    System.err.println("Could not create log folder:" + DEFAULT_LOG_FOLDER);
                }
            }
            final Date date = new Date();
            // The file-name format uses dashes instead of colons in the time, so the name stays
            // valid on common file systems.
            final DateFormat dateFormat = PerThreadLogFormatter.PerThreadFileNameFormatter.getDateFormatter();
            logFile = new File(DEFAULT_LOG_FOLDER + "ChatServer_" + dateFormat.format(date) + ".txt");
            try {
                fileOut = new BufferedWriter(new FileWriter(logFile));
            } catch (final FileNotFoundException e) {
                System.err.println("Could not open logFile:" + logFile.toString());
                // Turning the flag off makes log() skip the file, so the null fileOut is never
                // written to.
                fileLog = false;
            } catch (final IOException e) {
                e.printStackTrace();
                System.err.println("Other error opening logFile:" + logFile.toString());
                fileLog = false;
            }
        }
    }

    /** flag for switching on of off console logging */
    private boolean debug = false;
    /** flag for switching on or off file logging */
    private boolean fileLog = false;
    /** reference to the logfile */
    private File logFile;
    /** {@link BufferedWriter} for writing text to logfile */
    private BufferedWriter fileOut;

    /**
     * Starts the mainserver by bringing up a new socket and spawning the main
     * thread
     *
     * @throws IOException
     */
    private void start() throws IOException {
        // start must be set before ds.start(), because the display page computes uptime from it.
        start = new Date();
        mainSocket = new ServerSocket(serverPort);
        // running is set before the display server and the accept loop start, otherwise their
        // loops would exit at once.
        running = true;
        ds.start();
        threadPool.execute(this);
        log("Server started, listening to"+ mainSocket.getInetAddress().getCanonicalHostName());
        System.out.println("Server started, listening to "
                + mainSocket.getInetAddress().getCanonicalHostName() + ":"
                + mainSocket.getLocalPort());

    }

    /**
     * Gracefully shuts down the server and all worker threads and clients
     */
    private void stop() {
        System.out.println("Performing an orderly shutdown of the server");
        log("Performing an orderly shutdown of the server");
        // Cleared before closing the socket so the IOException from the blocked accept() ends the
        // loop without printing an error.
        running = false;
        try {
            mainSocket.close();
        } catch (final IOException e) {
            // ignored nonexistent socket
        }
        System.out.println("Shutting down clients");
        log("Shutting down clients");
        // Client shutdown tasks are queued before threadPool.shutdown(); after shutdown() the pool
        // rejects new tasks.
        clientHandler.shutdownClients();
        ds.shutdown();
        threadPool.shutdown();
        System.out.println("Awating client termination");
        log("Awating client termination");
        try {
            // Waits at most 10 seconds; whatever has not finished is interrupted by shutdownNow()
            // below.
            threadPool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            // ignored
        }
        System.out.println("Cleaning up remanining treads");
        log("Cleaning up remanining treads");
        final List<Runnable> result = threadPool.shutdownNow();
        if (result.size() > 0) {
            System.out.println(result.size() + " threads were awaiting execution.");
            log(result.size() + " threads were awaiting execution.");
        }
        System.out.println("Shutdown complete.");
        log("Shutdown complete.");
        fileLog = false;
        if (fileOut != null) {
            try {
                fileOut.close();
            } catch (final IOException e) {
                // ignored
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        while (running) {
            try {
                final Socket newClient = mainSocket.accept();
                handleNewClient(newClient);
            } catch (final IOException e) {
                // Errors after stop() are expected, since closing the socket makes accept() throw,
                // so they are not printed.
                if (running) {
                    System.out.println("Error accepting sockets due to:"+e.getMessage());
                }
            }
        }
    }

    /** the {@link SSLServerSocketFactory} used to create the encoded sockets */
    SSLServerSocketFactory ssocketFactory = (SSLServerSocketFactory) SSLServerSocketFactory
            .getDefault();
    /** constant used to specify the lowest possible encryption method */
    final String[] enabledCipherSuites = { "SSL_DH_anon_WITH_RC4_128_MD5" };

    /**
     * Creates an encoded version of a server socket
     *
     * @return SSLSocket server socket.
     */
    private ServerSocket createSSLServerSocket() throws IOException {
        // Port 8001 is fixed and does not follow serverPort.
        final SSLServerSocket serverSocket = (SSLServerSocket) ssocketFactory.createServerSocket(8001);
        serverSocket.setEnabledCipherSuites(enabledCipherSuites);
        return serverSocket;
    }

    /**
     * Handles a new incoming client socket. Registre the new client int he worker thread.
     *
     * @param newClient
     *            The new incoming socket
     */
    private void handleNewClient(final Socket newClient) {
        final ClientInstantiator client = new ClientInstantiator(newClient);
        // The instantiation runs on the pool, so a slow handshake never blocks the accept loop in
        // run().
        final Future<?> result = threadPool.submit(client);
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits at most 10 seconds for the Client constructor to return. On timeout
                    // the socket gets a notice and is closed, which ends the constructor's pending
                    // read. The instantiating task itself is not cancelled.
                    result.get(10, TimeUnit.SECONDS);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                } catch (final ExecutionException e) {
                    e.printStackTrace();
                } catch (final TimeoutException e) {
                    final PrivateMessage pMsg = new PrivateMessage("SERVER", "CLIENT", "Connection timed out, check REGISTER message syntax");
                    try {
                        // The notice is encoded with Message.charset, so it is written in the same
                        // encoding as regular protocol messages.
                        newClient.getOutputStream().write(pMsg.toString().getBytes(Message.charset));
                        newClient.close();
                    } catch (final IOException e1) {
                        // ignored
                    }
                }
            }
        });
    }

    /**
     * Provides thread local date formatters for log statements
     *
     *
     */
    static class PerThreadLogFormatter {
        /** a thread local {@link SimpleDateFormat} used to format log messages */
        private static final ThreadLocal<SimpleDateFormat> dateFormatHolder =  new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
            }
        };

        /**
         * returns a thread local {@link DateFormat} to buffer any thrashing if formatter was static
         * and shared across multiple threads.
         * @return a {@link DateFormat}
         */
        public static DateFormat getDateFormatter() {
            return dateFormatHolder.get();
        }

        /**
         * Provides thread local date formatters with a custom format for file names
         *
         *
         */
        public static class PerThreadFileNameFormatter {
            /** the formatter in question */
            private static final ThreadLocal<SimpleDateFormat> dateFormatHolder =  new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                }
            };

            /**
             * returns a thread local {@link DateFormat} to buffer any thrashing if formatter was static
             * and shared across multiple threads.
             * @return a {@link DateFormat} that conforms to most file systems naming standards for date format.
             */
            public static DateFormat getDateFormatter() {
                return dateFormatHolder.get();
            }
        }
    }

    /**
     * logs the message supplied to the console output stream and to file stream
     * is the corresponding log flag is active
     *
     * @param s
     *            to be logged
     */

    public synchronized void log(final String s) {
        if (debug) {
            System.out.println("[ChatServer " + PerThreadLogFormatter.getDateFormatter().format(new Date()) + "]\n"
                    + s);
        }
        if (fileLog) {
            try {
                // log() is called from many pool threads, so it is synchronized to keep each line
                // whole.
                fileOut.write(PerThreadLogFormatter.getDateFormatter().format(new Date()) + ":" + s);
                fileOut.newLine();
                fileOut.flush();
            } catch (final IOException e) {
                // After one write failure, file logging stays off for the rest of the run.
                fileLog = false;
                System.err.println("Error in writing logfile:" + logFile.toString());
            }
        }
    }

    /**
     * Handles commands sent as private messages to the server
     */
    private class MainServerCommander {
        /** This map houses all supported commands and their handler callbacks */
        private Map<String, commandParser> supportedCommands = new HashMap<String, commandParser>();

        /**
         * Checks a {@link PrivateMessage} for commands and dispatches them to
         * the correct handler. Commands are {@link String}s in the body of the
         * {@link PrivateMessage}
         *
         * @param message
         */
        private void checkServerCommand(final PrivateMessage message) {
            // A command that names the same user as both sender and recipient gets no reply.
            if (message.getFriendnickname().equalsIgnoreCase(message.getNickname())) {
                return;
            }
            String replyBody = "Unknown command, accepted commands are: " + getSupportedCommands();
            final String[] split = message.getMessagetext().split(" ");
            // The keyword match is case-sensitive.
            if (supportedCommands.containsKey(split[0])) {
                // The handler receives the full message text including the keyword, as the
                // commandParser contract states.
                replyBody = supportedCommands.get(split[0]).parseCommandLine(message.getNickname(),
                        message.getMessagetext());
            }
            final PrivateMessage reply = new PrivateMessage("SERVER", message.getNickname(), replyBody);
            // The reply goes back to the sender's nick; if that user has logged out it is dropped.
            clientHandler.sendTo(message.getNickname(), reply);
        }

        /**
         * @return the accepted commands as a comma separated list
         */
        private String getSupportedCommands() {
            final StringBuilder sb = new StringBuilder();
            for (final String keyword : supportedCommands.keySet()) {
                sb.append(keyword + ", ");
            }
            sb.toString().trim();
            // The list returned here is fixed and does not follow what addCommand or removeCommand
            // register.
            return "BAN, HELP, KICK, PING, WHOAMI";
        }

        public void addCommand(final String keyword, final commandParser listener) {
            supportedCommands.put(keyword, listener);
        }

        public void removeCommand(final String keyword) {
            supportedCommands.remove(keyword);
        }
    }

    /**
     * The KICK command: the user named in the command line is told who kicked them, unregistered
     * and disconnected. As BAN it also refuses that nickname for the rest of the run.
     */
    private final class KickCommand implements commandParser {
        /** true for BAN */
        private final boolean ban;

        /**
         * Constructs a new KickCommand
         *
         * @param ban
         *            whether the nickname is banned too
         */
        private KickCommand(final boolean ban) {
            this.ban = ban;
        }

        @Override
        public String parseCommandLine(final String nick, final String commandline) {
            final String[] split = commandline.split(" ", 2);
            final Client client = split.length > 1 ? clientHandler.map.get(split[1].trim().toLowerCase()) : null;
            if (client == null) {
                return "No user online with that nickname, usage: " + split[0] + " nickname";
            }
            final String action = ban ? "banned" : "kicked";
            if (ban) {
                clientHandler.banned.add(client.getNickname().toLowerCase());
            }
            client.sendMessage(new PrivateMessage("SERVER", client.getNickname(), "You were " + action + " by " + nick));
            clientHandler.unRegisterClient(client.getNickname());
            client.closeSocket();
            return client.getNickname() + " was " + action;
        }
    }

    /** reference to the main server commands */
    private MainServerCommander serverCommander;

    /** utility class for spwaning the display server */
    private DisplayServer ds;

    /** Total data handled by this server instance */
    private long dataRead;

    /**
     * Called by a {@link Client} to increment the running sum of all data passed
     * by the server
     *
     * @param read {@link Client} data read
     */
    public synchronized void incrementData(final int read) {
        // Synchronized because clients on several pool threads add to the same long.
        dataRead += read;
    }

    /** the display server runs as long as the main server is running */
    @Override
    public boolean runDisplayServer() {
        // The display server polls this flag and stops once stop() clears it.
        return running;
    }

    /**the cached string of output */
    private String outputString;

    /** HTML string to start */
    String htmlStart = ""
            + "<!DOCTYPE html>\n"
            + "<html>\n"
            + "\t<head>\n"
            + "\t\t<title>DT007g Chat Server Status</title>\n"
            + "\t</head>\n"
            + "\t<body>\n";
    /** HTML string to end*/
    String htmlEnd = "\n\t</body>\n</html>";

    /** timestamp of the last update of the output string */
    private long lastUpdate = 0;

    /** timestamp of server startup */
    private Date start;
    /* (non-Javadoc)
     * @see se.peldelin.vickar.dt007g.chatserver.DisplayServer.DisplayProvider#updateOutputString()
     */
    @Override
    public synchronized void updateOutputString() {
        // update at most once per 2 seconds
        if ((System.currentTimeMillis() - lastUpdate) < 2000) {
            // Calls within 2000 ms of the last rebuild keep the cached outputString, so the page
            // can lag real state by up to 2 seconds. The method is synchronized so concurrent
            // callers never rebuild at the same time.
            return;
        }
        // Uses the same truncated seconds as getUptime(); during the first second this is 0, and
        // the guard below avoids dividing dataRead by zero.
        final long diffInSeconds = ((new Date()).getTime() - start.getTime()) / 1000;
        lastUpdate = System.currentTimeMillis();
        final StringBuilder sb = new StringBuilder();
        sb.append(htmlStart);
        sb.append("\t\tChat Server is ONLINE<br />\n");
        // Iterates the live ConcurrentHashMap, whose iterators do not throw on concurrent change,
        // so clients joining or leaving during the rebuild may or may not appear.
        sb.append("\t\t<p>There are currently "+clientHandler.size()+" clients </p>\n\t\t<p>\n\t\t\t");
        for (final Client client : clientHandler.map.values()) {
            // Client text goes through convertToHTML before being placed in the page, so nicknames
            // or names with markup characters are shown as text.
            sb.append(convertToHTML(client.toString())).append("<br />\n\t\t\t");
        }
        sb.append("\n\t\t</p>\n\t\t<p>\n");
        sb.append("\t\t\tUptime: ").append(getUptime()).append("<br />\n");
        sb.append("\t\t\tData handled: ").append(dataRead).append("<br />\n");
        if (diffInSeconds > 0) {
            // Integer division, e.g. 5000 bytes over 3 s shows 1666, with the fraction dropped.
            sb.append("\t\t\taverage throughput: ").append(dataRead / diffInSeconds).append("<br />\n");
        }
        sb.append("\t\t\tFor more information visit: <a href=\"http://w3.peldelin.se/dt007g\">The Course Website</a>").append("<br />\n");
        sb.append(htmlEnd);
        outputString = sb.toString();
    }

    /* (non-Javadoc)
     * @see se.peldelin.vickar.dt007g.chatserver.DisplayServer.DisplayProvider#getOutputString()
     */
    @Override
    public String getOutputString() {
        // Stays null until updateOutputString() has built a page at least once.
        return outputString;
    }

    /**
     * Converts a plain text {@link String} to a HTML safe string
     *
     * @param string to convert
     * @return String converted
     */
    private String convertToHTML(final String string) {
        // "&" must be replaced first; replacing it later would turn the "&lt;" just produced into
        // "&amp;lt;". The patterns are regular expressions, but none of these characters is
        // special there.
        return string.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;").replaceAll("\"", "&quot;")
                .replaceAll("'", "&#39;");
    }

    /**
     * Returns Uptime as a {@link String}
     * @return uptime as string
     */
    private String getUptime() {
        // Whole seconds since start(), truncated; e.g. 93784 s splits into 1 day, 2 hours, 3
        // minutes, 4 seconds. Called before start() has run, start is null and this throws.
        long diffInSeconds = ((new Date()).getTime() - start.getTime()) / 1000;

        final long[] diff = new long[4];
        // Each step keeps the remainder for its own unit and divides the running total down for
        // the next; the ternary only skips the modulo when the value is already below the unit
        // size, so the result equals a plain modulo.
        diff[3] = (diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds);
        diff[2] = (diffInSeconds /= 60) >= 60 ? diffInSeconds % 60 : diffInSeconds;
        diff[1] = (diffInSeconds /= 60) >= 24 ? diffInSeconds % 24 : diffInSeconds;
        diff[0] = (diffInSeconds /= 24);
        // Leading zero units are dropped, so 125 s prints "2 minutes, 5 seconds ago", but inner
        // zeros are kept, as in "1 hour, 0 minute, 5 seconds ago". The plural "s" is added only
        // for values above 1, so 0 prints singular.
        if (diff[0] > 0) {
            return String.format("%d day%s, %d hour%s, %d minute%s, %d second%s ago", diff[0], diff[0] > 1 ? "s" : "",
                    diff[1], diff[1] > 1 ? "s" : "", diff[2], diff[2] > 1 ? "s" : "", diff[3], diff[3] > 1 ? "s" : "");
        } else if (diff[1] > 0) {
            return String.format("%d hour%s, %d minute%s, %d second%s ago", diff[1], diff[1] > 1 ? "s" : "",
                    diff[2], diff[2] > 1 ? "s" : "", diff[3], diff[3] > 1 ? "s" : "");
        } else if (diff[2] > 0) {
            return String.format("%d minute%s, %d second%s ago", diff[2], diff[2] > 1 ? "s" : "", diff[3], diff[3] > 1 ? "s" : "");
        } else {
            return String.format("%d second%s ago", diff[3], diff[3] > 1 ? "s" : "");
        }
    }
}
