/*
 * Defines the chat protocol's wire format, where each message is a keyword followed by fields,
 * each wrapped in angle brackets, and turns text read through a Scanner back into message objects.
 * Callers create a Scanner with createScanner, which splits on runs of brackets, then call
 * parseMessage repeatedly. parseMessage reads the keyword and hands the same Scanner to a per-type
 * parser, which reads the remaining fields in order. Subclasses hold the fields and build outgoing
 * text through toString and sendToServer, escaping free text with escape.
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
   * Values returned by getType, one per message kind.
   */
  public static final int MESSAGE_TYPE_PARSEERROR = -1;
  public static final int MESSAGE_TYPE_REGISTER = 1;
  public static final int MESSAGE_TYPE_PUBLIC = 2;
  public static final int MESSAGE_TYPE_FRIEND = 3;
  public static final int MESSAGE_TYPE_PRIVATE = 4;
  public static final int MESSAGE_TYPE_LOGOUT = 5;
  /**
   * One or more brackets in a row form a single delimiter, so "<LOGOUT><anna>" yields the tokens
   * "LOGOUT" and "anna", with the "><" between them skipped as one.
   */
  private static final String MESSAGE_REGEX_DELIMITER = "[<>]+";


  /**
   * Given explicitly when decoding stream input, so reading does not depend on the platform
   * default charset.
   */
  public static final Charset charset = Charset.forName("UTF8");

  /**
   * The Scanner buffers ahead of what it returns, so all further reads of this stream should go
   * through it.
   */
  public static Scanner createScanner(InputStream in) {

    Scanner sc = new Scanner(new DataInputStream(in), charset.name());
    sc.useDelimiter(MESSAGE_REGEX_DELIMITER);
    return sc;
  }

  /**
   * Angle brackets delimit the fields, so a message text carries them as "&lt;" and "&gt;".
   */
  static String escape(String text) {
    return text.replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Reverses escape on received text; only PUBLIC and PRIVATE message text is unescaped, and other
   * fields are used as read.
   */
  static String unescape(String text) {
    return text.replace("&lt;", "<").replace("&gt;", ">");
  }

  /**
   * Same tokenizing, but over a string instead of a stream.
   */
  public static Scanner createScanner(String in) {
    Scanner sc = new Scanner(in);
    sc.useDelimiter(MESSAGE_REGEX_DELIMITER);
    return sc;
  }

  public static Message parseMessage(Scanner sc) throws ParseError, IOException {
    return parseMessage(sc, false);
  }

  /**
   * asServer selects the PRIVATE layout: a server reads sender, friend and text, while a client
   * reads one nickname and the text. Returns null at end of input and also for any unrecognised
   * keyword, so callers must check for null.
   */
  public static Message parseMessage(Scanner sc, boolean asServer)
      throws ParseError, IOException {

    String keyword = readToken(sc);

    switch (keyword) {
      case "REGISTER":
        return parseRegisterMessage(sc);
      case "PUBLIC":
        return parsePublicMessage(sc);
      case "FRIEND":
        return parseFriendMessage(sc);
      case "LOGOUT":
        return parseLogoutMessage(sc);
      case "PRIVATE":
        return parsePrivateMessage(sc, asServer);
      // readToken maps end of input to the empty string.
      case "":
        // EOF
        return null;
    }
    // Unknown keywords end up here, and their remaining fields stay unread in the Scanner.
    return null;
  }

  /**
   * Returns the next token, or "" when no token is left; the parsers treat "" as a missing field
   * and throw ParseError.
   */
  static String readToken(Scanner sc) throws ParseError {

    try {
      String text = sc.next();
      if (text.endsWith(">")) {
        // Removes the closing brackets, should only
        // be present at the end of a message.
        text = text.replace(">", "");
      }
      return text;
    } catch (NoSuchElementException e) {
      // Returns an empty string representing EOF
      return "";
    }

  }

  /**
   * Reads nickname, full name, IP address and image in that order; a ParseError names the first
   * one that is missing.
   */
  public static Message parseRegisterMessage(Scanner sc) throws ParseError {

    String text = readToken(sc);
    // Skips the keyword when it has not been consumed yet, so this method also works on a Scanner
    // positioned at the start of a message.
    if (text.contentEquals("REGISTER")) {
      text = readToken(sc);
    }
    String nickname = text;
    // readToken returns the literal "" at end of input, which is the case this check catches.
    if (nickname == "") {
      throw new ParseError("Couldn't read NICKNAME or it is missing the closing bracket \">\"");
    }
    String fullName = readToken(sc);
    if (fullName == "") {
      throw new ParseError("Couldn't read FULLNAME or it is missing the closing bracket \">\"");
    }
    String ipaddress = readToken(sc);
    if (ipaddress == "") {
      throw new ParseError("Couldn't read IPADDRESS or it is missing the closing bracket \">\"");
    }

    String image = readToken(sc);
    if (image == "") {
      throw new ParseError("Couldn't read IMAGE or it is missing the closing bracket \">\"");
    }

    return new RegisterMessage(nickname, fullName, ipaddress, image);
  }

  /**
   * Same four fields as REGISTER, read in the same order.
   */
  private static Message parseFriendMessage(Scanner sc) throws ParseError {
    String text = readToken(sc);
    if (text.contentEquals("FRIEND")) {
      text = readToken(sc);
    }
    String nickname = text;
    if (nickname == "") {
      throw new ParseError("Couldn't read NICKNAME or it is missing the closing bracket \">\"");
    }
    String fullName = readToken(sc);
    if (fullName == "") {
      throw new ParseError("Couldn't read FULLNAME or it is missing the closing bracket \">\"");
    }
    String ipaddress = readToken(sc);
    if (ipaddress == "") {
      throw new ParseError("Couldn't read IPADDRESS or it is missing the closing bracket \">\"");
    }

    String image = readToken(sc);
    if (image == "") {
      throw new ParseError("Couldn't read IMAGE or it is missing the closing bracket \">\"");
    }

    return new FriendMessage(nickname, fullName, ipaddress, image);
  }

  /**
   * The only field is the nickname; the keyword is skipped as in the other parsers.
   */
  private static Message parseLogoutMessage(Scanner sc) throws ParseError {
    String text = readToken(sc);
    if (text.contentEquals("LOGOUT")) {
      text = readToken(sc);
    }

    String nickname = text;
    if (nickname == "") {
      throw new ParseError("Couldn't read NICKNAME or it is missing the closing bracket \">\"");
    }
    return new LogoutMessage(nickname);
  }

  private static Message parsePrivateMessage(Scanner sc, boolean asServer)
      throws ParseError {
    // Only the server side reads the sender's nickname before the friend's nickname
    String text = readToken(sc);
    if (text.contentEquals("PRIVATE")) {
      text = readToken(sc);
    }
    String yournickname = text;
    if (asServer) {
      if (yournickname == "") {
        throw new ParseError("Couldn't read YOURNICKNAME or it is missing the closing bracket \">\"");
      }
      text = readToken(sc);
    }

    // Without asServer, the single nickname read above fills both nickname and friend nickname,
    // e.g. client input "<PRIVATE><anna><hi>" gives anna, anna, "hi", while server input
    // "<PRIVATE><anna><bob><hi>" gives anna, bob, "hi".
    String friendnickname = text;
    if (friendnickname == "") {
      throw new ParseError("Couldn't read FRIENDSNICKNAME or it is missing the closing bracket \">\"");
    }

    String messagetext = readToken(sc);
    if (messagetext == "") {
      throw new ParseError("Couldn't read MESSAGE or it is missing the closing bracket \">\"");
    }
    // Unescaping turns "&lt;" and "&gt;" written by escape back into brackets.
    return new PrivateMessage(yournickname, friendnickname, unescape(messagetext));
  }

  private static Message parsePublicMessage(Scanner sc) throws ParseError {
    String text = readToken(sc);
    if (text.contentEquals("PUBLIC")) {
      text = readToken(sc);
    }
    String yournickname = text;
    if (yournickname == "") {
      throw new ParseError("Couldn't read YOURNICKNAME or it is missing the closing bracket \">\"");
    }
    String messagetext = readToken(sc);

    if (messagetext == "") {
      throw new ParseError("Couldn't read MESSAGE or it is missing the closing bracket \">\"");
    }

    return new PublicMessage(yournickname, unescape(messagetext));
  }

  /**
   * Shared by every message type and set by each subclass constructor.
   */
  private String nickname;

  public String getNickname() {
    return this.nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  /**
   * One of the MESSAGE_TYPE_ constants, letting callers branch on the kind without instanceof.
   */
  public abstract int getType();

  /**
   * Text a client writes to the server; this can differ from toString, which gives the form the
   * server sends out.
   */
  public abstract String sendToServer();

  @Override
  public abstract String toString();

}
