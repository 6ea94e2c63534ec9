/*
 * Parses a text protocol in which each field is wrapped in angle brackets, turning it into typed
 * messages. A caller builds a Scanner with createScanner, then calls parseMessage. parseMessage
 * reads the leading keyword and hands the same scanner to a parser for that type, which consumes
 * the remaining fields in a fixed order. Every field is read through readToken, which turns an
 * exhausted scanner into an empty string so that each parser can raise a ParseError naming the
 * missing field. Subclasses supply the outgoing text through sendToServer and their numeric code
 * through getType.
 */
package se.peldelin.vickar.dt007g.chatserver.messages;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.NoSuchElementException;
import java.util.Scanner;

public abstract class Message {
	
	/**
	 * Codes returned by getType, one for each keyword that parseMessage recognises.
	 */
	public static final int MESSAGE_TYPE_REGISTER 	= 1;
	public static final int MESSAGE_TYPE_PUBLIC		= 2;
	public static final int MESSAGE_TYPE_FRIEND		= 3;
	public static final int MESSAGE_TYPE_PRIVATE	= 4;
	public static final int MESSAGE_TYPE_LOGOUT 	= 5;

	/**
	 * Any run of angle brackets counts as a single separator, so REGISTER><a><b> yields the tokens
	 * REGISTER, a and b.
	 */
	private static final String MESSAGE_REGEX_DELIMITER = "[<>]+";
	
	public static final Charset charset = Charset.forName("UTF8");
	
	private String nickname;
	
	/**
	 * Decodes the stream as UTF-8 so that names with multibyte characters survive; the scanner
	 * reads lazily, so each token is pulled from the stream only when a parser asks for it.
	 */
	public static Scanner createScanner(InputStream in) {
		// create input
		Scanner sc = new Scanner(new DataInputStream(in), charset.name());
		sc.useDelimiter(MESSAGE_REGEX_DELIMITER);
		return sc;
	}
	
	/**
	 * Variant for text already held in memory, where no charset is needed.
	 */
	public static Scanner createScanner(String in) {
		// create input
		Scanner sc = new Scanner(in);
		sc.useDelimiter(MESSAGE_REGEX_DELIMITER);
		return sc;
	}
	
	/**
	 * Client-side default, in which a PRIVATE message carries no sender nickname.
	 */
	public static Message parseMessage(Scanner sc) throws ParseError, IOException {
		return parseMessage(sc, false);
	}
	
	/**
	 * Returns null both for an unknown keyword and for empty input, because the empty string from
	 * readToken matches no case, so callers must check for null; asServer only changes how PRIVATE
	 * is read.
	 */
	public static Message parseMessage(Scanner sc, boolean asServer) throws ParseError, IOException {
		String text;

		text = readToken(sc);

		switch (text) {
			case "REGISTER":
				return parseRegisterMessage(sc);
			case "PUBLIC":
				return parsePublicMessage(sc);
			case "FRIEND":
				return parseFriendMessage(sc);
			case "PRIVATE":
				return parsePrivateMessage(sc, asServer);
			case "LOGOUT":
				return parseLogoutMessage(sc);
			default:
				return null;
		}
	}
	
	/**
	 * Read a token from the scanner and strips the ending tag if it exist
	 * @param sc The scanner to read from
	 * @return The string read from scanner, or an empty string if no next element could be found
	 */
	static String readToken(Scanner sc) throws ParseError {
		try {
			String text = sc.next();
			// Make sure we don't have an ending brachet with our text
			
			if(text.endsWith(">"))
				text = text.replace(">", "");
			
			return text;
		} catch (NoSuchElementException ex) {
			// A missing token becomes an empty string rather than an exception, so each caller's
			// empty check also serves as its end-of-input check.
			return "";
		}
	}
	
	public static Message parseRegisterMessage(Scanner sc) throws ParseError {
		String text;
		
		// A register message looks like this:
		// REGISTER> <NICKNAME> <FULLNAME> <IPADDRESS> <IMAGE>

		text = readToken(sc);
		// Skips the keyword if it is still unread, so this parser works both after parseMessage
		// has consumed REGISTER and on a fresh scanner.
		if (text.contentEquals("REGISTER"))
			text = readToken(sc);
		
		// Fields must arrive as nickname, full name, IP address, image; the first one missing
		// stops parsing with a ParseError.
		String nickname = text;
		if (nickname == "") {
			throw new ParseError("Couldn't read NICKNAME or it is missing the closing bracket \">\"");
		}

		text = readToken(sc);
		String fullName = text;
		if (fullName == "") {
			throw new ParseError("Couldn't read FULLNAME or it is missing the closing bracket \">\"");
		}

		text = readToken(sc);
		String ipaddress = text;
		if (ipaddress == "") {
			throw new ParseError("Couldn't read IPADDRESS or it is missing the closing bracket \">\"");
		}

		text = readToken(sc);
		String image = text;
		if (image == "") {
			throw new ParseError("Couldn't read IMAGE or it is missing the closing bracket \">\"");
		}
		
		return new RegisterMessage(nickname, fullName, ipaddress, image);
	}
	
	private static Message parseFriendMessage(Scanner sc) throws ParseError {
		String text;
		
		// A friend message looks like this:
		// FRIEND> <NICKNAME> <FULLNAME> <IPADDRESS> <IMAGE>

		text = readToken(sc);
		// Same field layout and checks as a register message; only the resulting type differs.
		if (text.contentEquals("FRIEND"))
			text = readToken(sc);
		
		String nickname = text;
		if (nickname == "") {
			throw new ParseError("Couldn't read NICKNAME or it is missing the closing bracket \">\"");
		}

		text = readToken(sc);
		String fullName = text;
		if (fullName == "") {
			throw new ParseError("Couldn't read FULLNAME or it is missing the closing bracket \">\"");
		}

		text = readToken(sc);
		String ipaddress = text;
		if (ipaddress == "") {
			throw new ParseError("Couldn't read IPADDRESS or it is missing the closing bracket \">\"");
		}

		text = readToken(sc);
		String image = text;
		if (image == "") {
			throw new ParseError("Couldn't read IMAGE or it is missing the closing bracket \">\"");
		}

		return new FriendMessage(nickname, fullName, ipaddress, image);
	}
	
	private static Message parseLogoutMessage(Scanner sc) throws ParseError {
		String text;

		// A logout message looks like this:
		// LOGOUT> <NICKNAME>
		
		text = readToken(sc);
		// Only a nickname follows the keyword, as in LOGOUT><alice>.
		if (text.contentEquals("LOGOUT"))
			text = readToken(sc);
		
		String nickname = text;
		if (nickname == "") {
			throw new ParseError("Couldn't read NICKNAME or it is missing the closing bracket \">\"");
		}
		
		return new LogoutMessage(nickname);
	}
	
	private static Message parsePrivateMessage(Scanner sc, boolean asServer) throws ParseError {
		String text;

		text = readToken(sc);
		if (text.contentEquals("PRIVATE"))
			text = readToken(sc);
		
		String yournickname = text;
		// On the server the sender comes first and the recipient second; otherwise the single
		// token fills both yournickname and friendnickname, so PRIVATE><bob><hi> gives bob for
		// both and hi as the text.
		if (asServer) {
			if (yournickname == "")	{
				throw new ParseError("Couldn't read YOURNICKNAME or it is missing the closing bracket \">\"");
			}
			text = readToken(sc);
		}
		String friendnickname = text;
		if (friendnickname == "") {
			throw new ParseError("Couldn't read FRIENDSNICKNAME or it is missing the closing bracket \">\"");
		}

		text = readToken(sc);
		String messagetext = text;
		if (messagetext == "")	{
			throw new ParseError("Couldn't read MESSAGE or it is missing the closing bracket \">\"");
		}
		
		return new PrivateMessage(yournickname, friendnickname, messagetext);
	}
	
	private static Message parsePublicMessage(Scanner sc) throws ParseError {
		String text;

		text = readToken(sc);
		if (text.contentEquals("PUBLIC"))
			text = readToken(sc);
		
		// PUBLIC><alice><hello> gives the nickname alice and the text hello.
		String yournickname = text;
		if (yournickname == "")	{
			throw new ParseError("Couldn't read YOURNICKNAME or it is missing the closing bracket \">\"");
		}

		text = readToken(sc);
		String messagetext = text;
		if (messagetext == "") {
			throw new ParseError("Couldn't read MESSAGE or it is missing the closing bracket \">\"");
		}
		
		return new PublicMessage(yournickname, messagetext);
	}
	
	// --- ABSTRACT METHODS ---

	public abstract String toString();

	/**
	 * Get the message as a string that is specially suited for sending to the server.
	 * @return a string representation of the message
	 */
	public abstract String sendToServer();
	
	/**
	 * Returns one of the MESSAGE_TYPE constants declared above.
	 */
	public abstract int getType();
	
	// --- GETTERS & SETTERS ---
	
	public String getNickname() {
		return nickname;
	}
	
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
