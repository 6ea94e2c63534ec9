/*
 * Carries a logout by nickname; the same "<LOGOUT><nickname>" text is used in both directions.
 */
package se.peldelin.vickar.dt007g.chatserver.messages;

public class LogoutMessage extends Message {

  public LogoutMessage(String nickname) {
    setNickname(nickname);
  }

  @Override
  public String toString() {
    return "<LOGOUT>" + "<" + getNickname() + ">";
  }

  @Override
  public int getType() {
    return MESSAGE_TYPE_LOGOUT;
  }

  @Override
  public String sendToServer() {
    return toString();
  }

}
