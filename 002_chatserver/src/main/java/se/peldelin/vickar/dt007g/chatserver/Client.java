package se.peldelin.vickar.dt007g.chatserver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Scanner;

import se.peldelin.vickar.dt007g.chatserver.messages.FriendMessage;
import se.peldelin.vickar.dt007g.chatserver.messages.LogoutMessage;
import se.peldelin.vickar.dt007g.chatserver.messages.Message;
import se.peldelin.vickar.dt007g.chatserver.messages.ParseError;
import se.peldelin.vickar.dt007g.chatserver.messages.PrivateMessage;
import se.peldelin.vickar.dt007g.chatserver.messages.RegisterMessage;

/**
 * Class that handles a Client and its input and output.
 */
public class Client implements Runnable {
	/**
	 * Message that should never be sent, signals an error.
	 */
	private final static Message failed = new PrivateMessage("SERVER", "Unregistered User", "Server failed (>_<)'");
	/**
	 * The socket that connects to the client.
	 */
	private Socket socket;
	/**
	 * Clients nickname
	 */
	private String nickname;
	/**
	 * Clients full name
	 */
	private String fullName;
	/**
	 * Clents self declared image
	 */
	private String image;
	/**
	 * Clients self declared address
	 */
	private String ipaddress;
	/**
	 * Handler of the Client.
	 */
	private ClientHandler myHandler;
	/**
	 * Scanner used to scan the input from the client.
	 */
	Scanner myScanner;

	private File logFile;
	private BufferedWriter fileOut;
	private boolean fileLog;

	/**
	 * Constructor, initialises and login the client using the given handler and the
	 * given socket.
	 * 
	 * @param handler
	 *            handling/threaded class that manages clients
	 * @param newClient
	 *            socket that is connected to clients
	 */
	public Client(ClientHandler handler, Socket newClient) {
		myHandler = handler;
		this.socket = newClient;
		// The handler's setting is copied once; a later failure to open or write the log clears
		// only this client's copy.
		this.fileLog = myHandler.getFileLog();
		try {
			// Login runs inside the constructor, on the caller's thread, before this client is
			// ever handed to the executor.
			myScanner = Message.createScanner(socket.getInputStream());
			startClient();
		} catch (IOException e) {
			// failed login and closes socket, nothing more to do
		}
	}

	/**
	 * Function that opens the log file of the client with the given nickname if
	 * that is set up by the handler.
	 * 
	 * @param nick
	 *            the nick name of the log file
	 */
	private void openLogFile(String nick) {
		if (fileLog) {
			this.logFile = new File(myHandler.getLogFolder() + nick + ".log");
			try {
				// A log path outside the folder turns file logging off for this client only; the
				// connection itself goes on.
				if (!isInLogFolder(logFile)) {
					myHandler.logError(this, "Could not open logfile:" + logFile.toString());
					fileLog = false;
					return;
				}
				this.logFile.createNewFile();
				this.fileOut = new BufferedWriter(new FileWriter(logFile, true));
			} catch (FileNotFoundException e) {
				myHandler.logError(this, "Could not open logfile:" + logFile.toString());
				fileLog = false;
			} catch (IOException e) {
				e.printStackTrace();
				myHandler.logError(this, "Other error opening logfile:" + logFile.toString());
				fileLog = false;
			}
		}
	}

	/**
	 * Checks that the given file lies directly in the log folder of the handler.
	 * 
	 * @param file
	 *            the log file to check
	 * @return true if the file is placed in the log folder
	 * @throws IOException
	 *             if the paths cannot be resolved
	 */
	private boolean isInLogFolder(File file) throws IOException {
		// Appending a name and taking its parent mirrors how the log path is built from
		// getLogFolder() plus the nickname, so both sides resolve to the same folder whether or
		// not the folder string ends in a separator.
		File folder = new File(myHandler.getLogFolder() + "x").getAbsoluteFile().getParentFile();
		// The canonical form resolves "..", "." and links, so a nickname holding path parts that
		// lead out of the log folder makes this false.
		File parent = file.getCanonicalFile().getParentFile();
		return folder != null && parent != null && parent.equals(folder.getCanonicalFile());
	}

	/**
	 * Function to close the log file of the client.
	 */
	private void closeLogFile() {
		if (fileOut == null)
			return;
		try {
			fileOut.close();
		} catch (IOException e) {
			myHandler.logError(this, "Could not close logfile:" + logFile.toString());
		}
	}

	/**
	 * Function that handles the login of a client.
	 */
	private void startClient() {
		Message reply = failed;
		try {
			Message message = Message.parseMessage(myScanner);
			// Only a register message may start a session; anything else gets a reply and the
			// socket is closed.
			if (message != null && message.getType() == Message.MESSAGE_TYPE_REGISTER) {
				RegisterMessage loginMessage = (RegisterMessage) message;
				// Fields are filled before registerClient so the handler sees a complete client
				// when it stores it.
				setFullName(loginMessage.getFullName());
				setNickname(loginMessage.getNickname());
				setIpaddress(loginMessage.getIpaddress());
				setImage(loginMessage.getImage());
				if (myHandler.registerClient(loginMessage.getNickname(), this)) {
					// log writes nothing until startLog has opened the file.
					this.log("Client connected");
					reply = new PrivateMessage("SERVER", loginMessage.getNickname(),
							"Welcome online " + loginMessage.getFullName()
									+ ". You are accessing this server from " + socket.getInetAddress().toString()
									+ " and say you are from " + loginMessage.getIpaddress()
									+ ". Announcing your pressence in the public room now. ");
					this.sendMessage(reply);
					// run is only scheduled after a successful registration and the welcome reply.
					myHandler.addToExecutor(this);

				} else {
					reply = new PrivateMessage("SERVER", loginMessage.getNickname(), "Nickname"
							+ loginMessage.getNickname() + " is allready present, please register a unique name");
					this.sendMessage(reply);
					this.closeSocket();
				}
			} else if (message != null) {
				reply = new PrivateMessage("SERVER", "Unregistered User",
						"Please register before performing any other signalling");
				this.sendMessage(reply);
				this.closeSocket();
			} else if (socket.getInputStream().available() > 0) {
				byte[] buffer = new byte[64];
				int read = socket.getInputStream().read(buffer);
				reply = new PrivateMessage("SERVER", "Unregistered User",
						"Server failed to parse your message, this is not parsed: " + new String(buffer, 0, read));
				this.sendMessage(reply);
				this.closeSocket();
			} else { // no message and no pending input
				reply = new PrivateMessage("SERVER", "Unregistered User",
						"Server failed, ask teacher to check logs at: " + new Date().toString());
				this.sendMessage(reply);
				this.closeSocket();
			}
		} catch (IOException e) {
			this.closeSocket();
		} catch (ParseError e) {
			PrivateMessage message = new PrivateMessage("SERVER", "USER",
					"Failed client login due to: " + e.getMessage());
			this.sendMessage(message);
			closeSocket();
		}
	}

	/**
	 * Function that finally closes the socket.
	 */
	void closeSocket() {
		try {
			// Waits 50 ms after the last reply before closing; an interrupt just cuts the wait
			// short.
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		try {
			// If closing the socket throws, the scanner is left open.
			socket.close();
			myScanner.close();
		} catch (IOException e) {
			myHandler.logError(this, "Failed to close socket in Client, client not registered");
		}
	}

	/**
	 * Function to send a message to this client.
	 * 
	 * @param message
	 *            message to be sent
	 */
	public void sendMessage(Message message) {
		String msg = message.toString();
		log("Sending " + msg);
		byte[] data = msg.getBytes(Message.charset);
		// isOutputShutdown only reports shutdownOutput; writing to a closed socket instead throws
		// and is handled below.
		if (!socket.isOutputShutdown()) {
			try {
				socket.getOutputStream().write(data);
				socket.getOutputStream().flush();
			} catch (IOException e) {
				// A failed write ends the session: the client is unregistered and the socket
				// closed, which also ends the run loop.
				myHandler.unRegisterClient(getNickname());
				myScanner.close();
				try {
					socket.close();
				} catch (IOException e1) {
				}
			}
		}
		// Statistics count the encoded length even when nothing was written.
		myHandler.recordStatistics("DATA", data.length);
	}

	/**
	 * Function that returns the current nickname of the client.
	 * 
	 * @return nickname of client
	 */
	public String getNickname() {
		return nickname;
	}

	/**
	 * Function that returns the full name of the client.
	 * 
	 * @return full name of client
	 */
	public String getFullName() {
		return fullName;
	}

	/**
	 * Function that returns the declared ip address of the client.
	 * 
	 * @return ip address of client
	 */
	public String getIpaddress() {
		return ipaddress;
	}

	/**
	 * Function that returns the declared image of the client.
	 * 
	 * @return image of client
	 */
	public String getImage() {
		return image;
	}

	/**
	 * Setter of the clients nickname.
	 * 
	 * @param nickname
	 *            the nickname to set
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * Setter of the client's full name.
	 * 
	 * @param fullName
	 *            the full name to set
	 */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/**
	 * Setter of the client's image.
	 * 
	 * @param image
	 *            the image to set
	 */
	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * Setter of the client's declared ip address.
	 * 
	 * @param ipaddress
	 *            the ip address to set
	 */
	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	/**
	 * Function to notify users and to close any associated connections and data.
	 */
	public void shutdown() {
		PrivateMessage pMsg = new PrivateMessage("SERVER", this.getNickname(), "The server is shutting down");
		this.sendMessage(pMsg);
		try {
			// Gives the shutdown notice 200 ms before the socket is closed.
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
		try {
			this.socket.close();
			this.myScanner.close();
		} catch (IOException e) {
		}
		// run also closes the log when its loop ends; closing the writer a second time does
		// nothing.
		this.closeLogFile();
	}

	/**
	 * 
	 * Thread run function of the client that parses and handles all messages from
	 * the client.
	 */
	@Override
	public void run() {
		// The loop ends once the socket is closed by logout, a failed send, a read error or
		// shutdown.
		while (!socket.isClosed()) {
			try {
				Message message = Message.parseMessage(myScanner, true);
				// No message and no further input means the peer closed the connection without
				// logging out.
				if (message == null && !socket.isClosed() && !myScanner.hasNext())
					throw new IOException("Connection ended without LOGOUT");
				// No message while input remains is skipped and parsing retried.
				if (message == null)
					continue;
				this.log("Recieved message: " + message.toString());
				switch (message.getType()) {
				case Message.MESSAGE_TYPE_REGISTER:
					RegisterMessage rMsg = (RegisterMessage) message;
					// Re-registering can only update details under the same nickname, compared
					// without case; any other nickname is ignored without a reply.
					if (rMsg.getNickname().equalsIgnoreCase(this.getNickname())) {
						this.setFullName(rMsg.getFullName());
						this.setImage(rMsg.getImage());
						this.setIpaddress(rMsg.getIpaddress());
						PrivateMessage reply = new PrivateMessage("SERVER", this.getNickname(),
								"Server updated with new information");
						sendMessage(reply);
						myHandler.sendToAllExcept(this.getNickname(), new FriendMessage(this.getNickname(),
								this.getFullName(), this.getIpaddress(), this.getImage()));
					}
					break;
				case Message.MESSAGE_TYPE_PUBLIC: // sent in the name of this client
					// The sender is overwritten with this client's nickname so a client cannot
					// post as someone else.
					message.setNickname(this.getNickname());
					myHandler.sendToAllExcept(this.getNickname(), message);
					break;
				case Message.MESSAGE_TYPE_FRIEND: // only sent by the server
					PrivateMessage reply = new PrivateMessage("SERVER", this.getNickname(),
							"The chat server should never recieve this type of message from a client");
					this.sendMessage(reply);
					break;
				case Message.MESSAGE_TYPE_PRIVATE:
					PrivateMessage pMsg = (PrivateMessage) message;
					// Same as for public messages: the sender is always this client.
					pMsg.setNickname(this.getNickname());
					myHandler.sendTo(pMsg.getFriendnickname(), pMsg);
					break;
				case Message.MESSAGE_TYPE_LOGOUT:
					LogoutMessage msg = (LogoutMessage) message;
					// Logging out another nickname still disconnects this client, after a reply.
					if (msg.getNickname().equalsIgnoreCase(this.getNickname())) {
						myHandler.unRegisterClient(this.getNickname());
						myScanner.close();
						socket.close();
					} else {
						PrivateMessage goodbye = new PrivateMessage("SERVER", this.getNickname(),
								"You are not allowed to log out someone else. GOOD BYE!");
						this.sendMessage(goodbye);
						myHandler.unRegisterClient(this.getNickname());
						myScanner.close();
						socket.close();
					}
					break;
				}
			} catch (ParseError e) {
				PrivateMessage reply = new PrivateMessage("SERVER", this.getNickname(),
						"Server message parse error: " + e.getMessage());
				// A parse error keeps the connection open; only IOException ends it.
				this.sendMessage(reply); // message was bad so continue
			} catch (IOException e) {
				this.closeSocket();
				myHandler.unRegisterClient(this.getNickname());
			}
		}
		this.closeLogFile();
	}

	/**
	 * Function that returns the canonical host name of this client's socket address.
	 * 
	 * @return canonical host name of the connected client
	 */
	public String getSocketInetAddress() {
		return socket.getInetAddress().getCanonicalHostName();
	}

	/**
	 * Function that writes the given string to the log file.
	 * 
	 * @param text text that should be put into the log file.
	 */
	public synchronized void log(String text) {
		// Writes only when logging is enabled and startLog has opened the file.
		if (fileLog && this.fileOut != null) {
			try {
				this.fileOut.write(MainServer.PerThreadLogFormatter.getDateFormatter().format(new Date()) + ":" + text);
				this.fileOut.newLine();
				this.fileOut.flush();
			} catch (IOException e) {
				// After one failed write, logging stops for this client.
				fileLog = false;
				System.err.println("Error in writing logfile:" + this.logFile.toString());
			}
		}
	}

	/**
	 * Starts the logfile of the client if file logging is enabled.
	 * 
	 * @param nick
	 * Nickname of the logfile
	 */
	public void startLog(String nick) {
		openLogFile(nick);
	}

	/**
	 * Returns a simple representation of this client as a string.
	 */
	public String toString() {
		return "Nickname: " + nickname + " Full Name: " + fullName + ", image: " + image;
	}

}
