/*
 * Runs a TCP chat server. start opens a plain server socket on the given port, starts the display
 * server on port+2 and submits itself to a cached thread pool, where run accepts connections until
 * stop clears the running flag. Each accepted socket is turned into a Client by a pooled task, and
 * a watcher task closes the socket with a timeout notice if that task has not finished within 10
 * seconds. Clients call back into ClientHandlerImpl, which keeps a case-insensitive nickname map,
 * fans out friend and logout messages and routes messages addressed to SERVER into
 * MainServerCommander. Logging goes to a timestamped file when enabled, and a throttled HTML
 * status page is rebuilt from the client map, byte count and uptime.
 */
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
import java.util.concurrent.ConcurrentSkipListMap;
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
 * Main chat server class
 */
public class MainServer implements Runnable, DisplayServer.DisplayProvider {

	/**
	 * Also the base for the display server port, which the constructor sets to this value plus 2,
	 * so 8000 gives 8002.
	 */
	private static final int DEFAULT_SERVERPORT = 8000;
	/**
	 * Relative to the working directory, e.g. ./logs/ on Unix; log file names are appended
	 * directly, so the trailing separator is required.
	 */
	private static final String DEFAULT_LOG_FOLDER = "."+File.separator+"logs"+File.separator;
	/**
	 * Set true in start before the accept loop is submitted and false in stop before the socket is
	 * closed, so run ends and its interrupted accept is not reported as an error.
	 */
	private boolean running;
	private ServerSocket mainSocket;

	/**
	 * Starts on the default port with file logging on; a bind failure exits with status -1, and
	 * any byte or end of input on standard input triggers stop.
	 */
	public static void main(String[] args){
		MainServer mainServer = new MainServer(DEFAULT_SERVERPORT, true);
		try {
			mainServer.start();
		} catch (IOException e) {
			System.err.println("Server error: "+e.getMessage());
			e.printStackTrace();
			System.exit(-1);
		}

		System.out.println("Server started, enter anything to exit");
		try {
			System.in.read();
		} catch (IOException e) { }
		mainServer.stop();
	}

	// Logging stuff

	// debug must be false at run time
	private boolean debug = false;
	/**
	 * Taken from the constructor's logging flag and cleared for good if opening or writing the log
	 * file fails, after which log writes only to the console and only when debug is set.
	 */
	private boolean fileLog = false;

	private File logFile;
	/**
	 * Opened once in the constructor and used by log only while fileLog is true.
	 */
	private BufferedWriter fileOut;

	// stats stuff
	private Date start;

	/**
	 * Must be called once before the display server needs a status page, because getUptime and
	 * updateOutputString compute from start.
	 */
	private void start() throws IOException {
		start = new Date();
		mainSocket = new ServerSocket(serverPort);
		ds.start();
		// running must be true before the pool runs this object, otherwise the accept loop in run
		// would exit at once.
		running = true;
		threadPool.execute(this);
		log("Server started, listening to"
				+mainSocket.getInetAddress().getCanonicalHostName());
		System.out.println("Server started, listening to " +
				mainSocket.getInetAddress().getCanonicalHostName()+":"+
				mainSocket.getLocalPort());
	}

	/**
	 * Order matters: clearing running first silences the exception from accept when the socket
	 * closes, and client closers are queued before threadPool.shutdown because a shut-down pool
	 * rejects new tasks. After that it waits up to 10 seconds before interrupting what remains.
	 */
	private void stop() {
		System.out.println("Performing an orderly shutdown of the server");
		log("Performing an orderly shutdown of the server");
		running = false;
		try {
			mainSocket.close();
		} catch (IOException e) { }

		System.out.println("Shutting down clients");
		log("Shutting down clients");
		clientHandler.shutdownClients();
		ds.shutdown();
		threadPool.shutdown();
		System.out.println("Awating client termination");
		log("Awating client termination");
		try {
			threadPool.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) { }

		System.out.println("Cleaning up remanining treads");
		log("Cleaning up remanining treads");
		// shutdownNow interrupts still-running tasks and returns the queued ones that never
		// started.
		List<Runnable> result = threadPool.shutdownNow();
		if (result.size() > 0){
			System.out.println(result.size()+
					" threads were awaiting execution.");
			System.out.println(result.size()+
					" threads were awaiting execution.");
		}
		System.out.println("Shutdown complete.");
		log("Shutdown complete.");
	}

	// ssl stuff
	// factory instantiation magic
	SSLServerSocketFactory ssocketFactory =
			(SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
	/**
	 * Only this suite is enabled on the socket built by createSSLServerSocket.
	 */
	final String[] enabledCipherSuites = { "SSL_DH_anon_WITH_RC4_128_MD5" };

	private int serverPort;
	/**
	 * Cached pool shared by the accept loop, client instantiation, timeout watchers, tasks clients
	 * submit through addToExecutor and ClientCloser tasks; it adds a thread whenever no idle one
	 * is free.
	 */
	private ExecutorService threadPool;

	// protocol helpers
	private ClientHandlerImpl clientHandler;
	private MainServerCommander serverCommander;

	// display server
	private DisplayServer ds;

	/**
	 * Binds fixed port 8001 regardless of serverPort.
	 */
	private ServerSocket createSSLServerSocket() throws IOException {
		SSLServerSocket serverSocket = (SSLServerSocket)ssocketFactory.createServerSocket(8001);
		serverSocket.setEnabledCipherSuites(enabledCipherSuites);
		return serverSocket;
	}

	public MainServer(){
		this(DEFAULT_SERVERPORT);
	}

	public MainServer(int port){
		this(port, false);
	}

	/**
	 * Builds everything except sockets; nothing listens until start. With logging on, the file is
	 * named ChatServer_ plus the current time in yyyy-MM-dd HH-mm-ss form. If the folder cannot be
	 * created the error is only printed, and the FileWriter failure that follows then disables
	 * file logging.
	 */
	public MainServer(int port, boolean logging){
		this.fileLog = logging;
		this.serverPort = port;
		// The display server gets this object as its DisplayProvider, so it can read running and
		// the status page.
		ds = new DisplayServer(this.serverPort+2, this);
		System.out.println("Display Server:"+ds.toString());
		this.threadPool = Executors.newCachedThreadPool();
		clientHandler = new ClientHandlerImpl();
		serverCommander = new MainServerCommander();

		if(fileLog){
			if(!(new File(DEFAULT_LOG_FOLDER).exists())){
				Path dir = Paths.get(DEFAULT_LOG_FOLDER);
				try{
					Files.createDirectory(dir);
				} catch(IOException e) {
					System.err.println("Could not create log folder:"
							+DEFAULT_LOG_FOLDER);
				}
			}
			Date date = new Date();
			DateFormat dateFormat = PerThreadLogFormatter.PerThreadFileNameFormatter.getDateFormatter();
			logFile = new File(DEFAULT_LOG_FOLDER+"ChatServer_"+dateFormat.format(date)+".txt");
			try{
				this.fileOut = new BufferedWriter(new FileWriter(logFile));
			} catch (FileNotFoundException e) {
				System.err.println("Could not open logFile:"+logFile.toString());
				fileLog = false;
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("Other error opening logFile:"+logFile.toString());
				fileLog = false;
			}
		}
	}

	@Override
	public void run() {
		// Each connection is handed off at once, so a slow login does not hold up accepting the
		// next client.
		while(running){
			Socket newClient;
			try {
				newClient = mainSocket.accept();
				handleNewClient(newClient);
			} catch (IOException e) {
				if(this.running)
					System.out.println("Error accepting sockets due to:"
							+e.getMessage());
			}
		}

	}

	/**
	 * Uses two pool tasks: one builds the Client, the other waits on its Future for 10 seconds.
	 * Interrupts and exceptions from construction only print a stack trace and leave the socket
	 * open.
	 */
	private void handleNewClient(Socket newClient) {
		ClientInstantiator client = new ClientInstantiator(newClient);
		final Future<?> result = threadPool.submit(client);
		threadPool.execute(new Runnable(){

			@Override
			public void run() {
				try {
					result.get(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (TimeoutException e) {
					// On timeout the notice is encoded in Message.charset and written raw to the
					// socket before it is closed.
					PrivateMessage pMsg = new PrivateMessage("SERVER", "CLIENT", "Connection timed out, check message syntax");
					try {
						newClient.getOutputStream().write(pMsg.toString().getBytes(Message.charset));
						newClient.close();
					} catch (IOException e1) { }
				}
			}});
	}

	/**
	 * Runs the Client constructor on a pool thread; the new Client is not stored here, as only
	 * registerClient adds clients to the map.
	 */
	private final class ClientInstantiator implements Runnable {

		private final Socket newClient;

		private ClientInstantiator(Socket newClient) {
			this.newClient = newClient;
		}

		@Override
		public void run() {
			log("New client connecting from: "+
					newClient.getInetAddress().getCanonicalHostName());
			new Client(clientHandler,newClient);

		}

	}

	// class to provide callbacks for clients
	private final class ClientHandlerImpl implements ClientHandler {

		/**
		 * CASE_INSENSITIVE_ORDER makes Alice and alice the same key for containsKey, get and
		 * remove; the concurrent skip list lets the status page and shutdown iterate while client
		 * threads add and remove entries.
		 */
		private Map<String, Client> map = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);

		@Override
		public boolean registerClient(String nick, Client client) {
			log("User logon request: "+nick+" from "+client.getSocketInetAddress());
			// Nicknames are matched ignoring case, as sendToAllExcept and the friend loop below
			// compare them. "SERVER" in any case is reserved because sendTo routes it to the command
			// parser.
			if(!map.containsKey(nick) && !nick.equalsIgnoreCase("SERVER")){
				log("Registering: "+nick);
				System.out.println("User connected: "+nick);
				
				// Starts the per-client log before the client becomes visible to others.
				client.startLog(nick);
				
				map.put(nick, client);
				sendToAllExcept(nick,
						new FriendMessage(
								nick,
								client.getFullName(),
								client.getIpaddress(),
								client.getImage()
								)
						);
				//Send to our friend all our other friends
				for (Map.Entry<String, Client> entry : map.entrySet())
				{
				    // The newcomer is already in the map, so it is skipped here.
				    if(entry.getKey().equalsIgnoreCase(nick)) continue;
				    Client entryClient = entry.getValue();
					client.sendMessage(
							new FriendMessage(
								entryClient.getNickname(),
								entryClient.getFullName(),
								entryClient.getIpaddress(),
								entryClient.getImage()
								)
							);
				}
				return true;
			}
			log("Won't Register:"+nick);
			return false;
		}

		@Override
		public void unRegisterClient(String nick) {
			if(map.containsKey(nick)){
				Client client = map.remove(nick);
				sendToAllExcept(nick, new LogoutMessage(nick));
				log("Removing client: "+client);
				System.out.println("User disconnected: "+nick);
			}
		}

		@Override
		public void sendTo(String nick, Message message) {
			if(map.containsKey(nick)){
				map.get(nick).sendMessage(message);
			} else if(nick.equalsIgnoreCase("SERVER")) {
				// This is a server command, lets check it!
				if(message.getType() == Message.MESSAGE_TYPE_PRIVATE){
					//I mean I suppose we could handle the other types of messages, but hey why..
					serverCommander.checkServerCommand((PrivateMessage)message);
				}
			}
		}

		@Override
		public boolean sendToAll(Message message) {
			// An empty exclusion name matches only an empty key, so every client with a non-empty
			// nick is reached.
			return sendToAllExcept("",message);
		}

		@Override
		public boolean sendToAllExcept(String nick, Message message) {
			for (Map.Entry<String, Client> entry : map.entrySet()) {
				if(!entry.getKey().equalsIgnoreCase(nick))
					entry.getValue().sendMessage(message);
			}
			return true;
		}

		@Override
		public void addToExecutor(Runnable runnable) {
			// Client tasks run on the server's pool, so stop's shutdown and awaitTermination cover
			// them too.
			threadPool.execute(runnable);

		}

		@Override
		public boolean getFileLog() {
			return fileLog;
		}

		@Override
		public String getLogFolder() {
			return DEFAULT_LOG_FOLDER;
		}

		@Override
		public void shutdownClients() {
			for (Map.Entry<String, Client> entry : map.entrySet()) {
				threadPool.execute(new ClientCloser(entry.getValue()));
				log("Shutting down client: "+entry.getValue());
			}
		}

		@Override
		public void logError(Client client, String string) {
			log("Error in client:"+string);
		}

		public int size(){
			// Read by the status page for the client count.
			return map.size();
		}

		@Override
		public void recordStatistics(String type, int value) {
			// Only DATA is counted, added to dataRead through incrementData; other types are
			// ignored, as is every call to the String overload.
			switch(type){
			case "DATA"	:
				incrementData(value); break;

			}
		}

		@Override
		public void recordStatistics(String type, String value) {

		}
	}

	// Shuts down a single client
	private final class ClientCloser implements Runnable {

		private Client client;

		public ClientCloser(Client client) {
			this.client = client;
		}

		@Override
		public void run() {
			client.shutdown();
		}

	}

	/**
	 * Dispatches commands sent as private messages to SERVER; keywords sit in a HashMap, so they
	 * match case-sensitively.
	 */
	private class MainServerCommander {

		private Map<String, commandParser> supportedCommands;

		public MainServerCommander(){
			supportedCommands = new HashMap<>();
		}

		/**
		 * Messages whose two nicknames match ignoring case get no reply at all. The keyword is the
		 * first space-separated word and needs at least one more word: a lone HELP splits to
		 * length 1 and gets the unknown-command text, while KICK bob splits into KICK and bob and,
		 * if KICK has a parser, that parser gets the friend nickname and the whole text.
		 */
		private void checkServerCommand(PrivateMessage message) {
			if(message.getFriendnickname().equalsIgnoreCase(message.getNickname())){
				return; // don't allow talking to oneself
			}
			//Here we parse all commands to the server,
			//so as to not have to do string matching inside of every client.
			String replyBody = "Unknown command, accepted commands are: "+getSupportedCommands();
			String[] split = message.getMessagetext().split(" ");
			if(split.length > 1){
				if(supportedCommands.containsKey(split[0])){
					commandParser parser = supportedCommands.get(split[0]);
					replyBody = parser.parseCommandLine(message.getFriendnickname(), message.getMessagetext());
				}
			}
			// The reply goes to the message's friend nickname, with the message's own nickname as
			// its recipient field.
			PrivateMessage reply = new PrivateMessage("SERVER", message.getNickname(), replyBody);
			clientHandler.sendTo(message.getFriendnickname(), reply);
		}
		/*
		 * Helper to get the supported commands as a String
		 */
		private String getSupportedCommands(){
			// Returns a fixed list regardless of which parsers are registered.
			StringBuilder sb = new StringBuilder();
			for (String keyword : supportedCommands.keySet()) {
				sb.append(keyword+", ");
			}
			sb.toString().trim();
			return "BAN, HELP, KICK, PING, WHOAMI";
		}

		public void addCommand(String keyword, commandParser listener){
			// A keyword already present has its parser replaced.
			this.supportedCommands.put(keyword, listener);
		}
		/**
		 * This method removes a keyword and it's associated listener from the supported commands.
		 * @param keyword
		 */
		public void removeCommand(String keyword){
			this.supportedCommands.remove(keyword);
		}
	}

	/**
	 * This method try to log a message, if logging to file is enabled it will use that.
	 * @param string
	 */
	public void log(String string) {
		// Timestamps come from the per-thread formatter, so concurrent callers each use their own
		// SimpleDateFormat.
		if(debug){
			System.out.println("[ChatServer "+PerThreadLogFormatter.getDateFormatter().format(new Date())+"]\n"+string);
		}
		if(fileLog){
			// Each line is timestamp, colon and message, flushed at once so the file stays
			// current; after one write error fileLog stays false and later calls skip the file.
			try {
				fileOut.write(PerThreadLogFormatter.getDateFormatter().format(new Date()) + ":" + string);
				fileOut.newLine();
				fileOut.flush();
			} catch (IOException e) {
				//nuke logging to file, we don't know what's goin on now.
				fileLog = false;
				System.err.println("Error in writing logfile:"+logFile.toString());
			}
		}
	}
	
	/**
	 * Milliseconds of the last status rebuild; starting at 0 makes the first updateOutputString
	 * call rebuild.
	 */
	private long lastUpdate = 0;
	/**
	 * Sum of all DATA values reported by clients; updated and read under this object's monitor by
	 * the two synchronized methods.
	 */
	private long dataRead = 0;

	/**
	 * Increment the data count processed by the overall program
	 * @param value
	 */
	public synchronized void incrementData(int value){
		dataRead += value;
	}
	
	/**
	 * SimpleDateFormat is not thread-safe, so ThreadLocal gives each thread its own instance; the
	 * log pattern ends in milliseconds after a comma.
	 */
	static class PerThreadLogFormatter {
		private static final ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<SimpleDateFormat>() {
			@Override
			protected SimpleDateFormat initialValue() {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
			}
		};

		public static DateFormat getDateFormatter() {
			return dateFormatHolder.get();
		}

		/**
		 * Same per-thread scheme for log file names, using hyphens in the time and no
		 * milliseconds.
		 */
		public static class PerThreadFileNameFormatter {
			private static final ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<SimpleDateFormat>() {
				@Override
				protected SimpleDateFormat initialValue() {
					return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
				}
			};

			public static DateFormat getDateFormatter() {
				return dateFormatHolder.get();
			}
		}
	}

	
	
	/* 
	 * Display server specific methods
	 */

	@Override
	public boolean runDisplayServer() {
		// Hands the chat server's running flag to the display server.
		return this.running;
	}

	String htmlStart =
			"<!DOCTYPE html>\n"+
					"<html>\n"+
					"\t<head>\n"+
					"\t\t<title>DT007g Chat Server Status</title>\n"+
					"\t</head>\n"+
					"\t<body>\n";
	String htmlEnd =
			"\n\t</body>\n" +
					"</html>";

	/**
	 * Written under the lock by updateOutputString and read without it by getOutputString; null
	 * until the first rebuild.
	 */
	private String outputString; //global due to synchronized access pattern

	/**
	 * This method modifies a global String variable modifying a string
	 * optimized for HTML rendering of the current server and client status
	 */
	@Override
	synchronized public void updateOutputString() {

		// Calls within 2000 ms of the last rebuild return at once and keep the previous page.
		if((System.currentTimeMillis() - lastUpdate) < 2000) return;

		long diffInSeconds = (new Date().getTime() - start.getTime()) / 1000;

		lastUpdate = System.currentTimeMillis();

		StringBuilder sb = new StringBuilder();
		//Write to string by adding words repeatedly, and build an HTML string.
		sb.append(htmlStart);
		sb.append("\t\tChat Server is ONLINE<br />\n");
		sb.append("\t\t<p>There are currently "+clientHandler.size()+" clients </p>\n"
				+ "\t\t<p>\n" + "\t\t\t");
		// Iterates the concurrent client map directly while registerClient and unRegisterClient
		// may modify it from client threads.
		for (Client client : clientHandler.map.values()) {
			sb.append(convertToHTML(client.toString())).append("<br />\n" + "\t\t\t");
		}
		sb.append("\n\t\t</p>\n\t\t<p>\n");
		sb.append("\t\t\tUptime: "+getUptime()).append("<br />\n");
		sb.append("\t\t\tData handled: "+this.dataRead).append("<br />\n");

		// Average throughput is dataRead over whole seconds since start, e.g. 9000 after 30 s
		// shows 300; it is left out during the first second to avoid dividing by zero.
		if(diffInSeconds > 0)
			sb.append("\t\t\taverage throughput: "+(this.dataRead/diffInSeconds)).append("<br />\n");

		sb.append("\t\t\tFor more information visit: <a href=\"http://w3.peldelin.se/dt007g\">"
				+ "The Course Website</a>").append("<br />\n");

		sb.append(htmlEnd);
		outputString = sb.toString();
	}

	/**
	 * This method gets the currently set output html string
	 */
	@Override
	public String getOutputString() {
		return outputString;
	}

	/**
	 * This method converts a string to an html string.
	 * <br /><b>Note: </b> Only ampersands, angle brackets and quotes are translated.
	 * @param input
	 * @return
	 */
	private String convertToHTML(String input) {
		// Ampersands are replaced first; doing them later would escape the & inside the other
		// entities, turning < into &amp;lt;.
		return input.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;").replaceAll("\"", "&quot;")
				.replaceAll("'", "&#39;");
	}

	private String getUptime() {
		// Splits whole seconds by repeated division, reusing diffInSeconds as the running
		// quotient; e.g. 90061 gives 1 day, 1 hour, 1 minute, 1 second. For non-negative values
		// each ternary equals a plain modulo.
		long diffInSeconds = (new Date().getTime() - start.getTime()) / 1000;

		long[] diff = new long[4];
		diff[3] = (diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds); //seconds
		diff[2] = (diffInSeconds = (diffInSeconds / 60)) >= 60 ? diffInSeconds % 60 : diffInSeconds; //min
		diff[1] = (diffInSeconds = (diffInSeconds / 60)) >= 24 ? diffInSeconds % 24 : diffInSeconds; //hours
		diff[0] = (diffInSeconds = (diffInSeconds / 24)); //days

		// The largest non-zero unit picks the format, and only counts above 1 get a plural s.
		if(diff[0] > 0)
			return String.format("%d day%s, %d hour%s, %d minute%s, %d second%s ago",
					diff[0],(diff[0]>1 ? "s" : ""),
					diff[1],(diff[1]>1 ? "s" : ""),
					diff[2],(diff[2]>1 ? "s" : ""),
					diff[3],(diff[3]>1 ? "s" : ""));
		if(diff[1] > 0)
			return String.format("%d hour%s, %d minute%s, %d second%s ago",
					diff[1],(diff[1]>1 ? "s" : ""),
					diff[2],(diff[2]>1 ? "s" : ""),
					diff[3],(diff[3]>1 ? "s" : ""));
		if(diff[2] > 0)
			return String.format("%d minute%s, %d second%s ago",
					diff[2],(diff[2]>1 ? "s" : ""),
					diff[3],(diff[3]>1 ? "s" : ""));
		return String.format("%d second%s ago",
				diff[3],(diff[3]>1 ? "s" : ""));
	}

}
