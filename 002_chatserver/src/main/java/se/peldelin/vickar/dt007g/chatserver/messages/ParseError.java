/*
 * Checked exception thrown when a message field is missing while parsing protocol text.
 */
package se.peldelin.vickar.dt007g.chatserver.messages;

public class ParseError extends Exception {

  private static final long serialVersionUID = 2969253700713355481L;

  public ParseError(String string) {
    super(string);
  }

  public ParseError(String string, Throwable e) {
    super(string, e);
  }

}
