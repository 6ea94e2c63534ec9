/*
 * Carries a direct message between two users, with the sender in the inherited nickname.
 * sendToServer writes sender, recipient and text, while toString writes only the nickname and
 * text, the shorter layout a client parses with asServer false.
 */
package se.peldelin.vickar.dt007g.chatserver.messages;

public class PrivateMessage extends Message {

  private String friendnickname;
  private String messagetext;

  public PrivateMessage(String nickname, String friendnickname, String messagetext) {
    setFriendnickname(friendnickname);
    setMessagetext(messagetext);
    setNickname(nickname);
  }

  public String getFriendnickname() {
    return friendnickname;
  }

  public void setFriendnickname(String friendnickname) {
    this.friendnickname = friendnickname;
  }

  public String getMessagetext() {
    return messagetext;
  }

  public void setMessagetext(String messagetext) {
    this.messagetext = messagetext;
  }

  @Override
  public String toString() {
    // The text is escaped so that brackets inside it cannot split the field.
    return "<PRIVATE><" + getNickname() + "><" + escape(getMessagetext()) + ">";
  }

  @Override
  public int getType() {
    return MESSAGE_TYPE_PRIVATE;
  }

  @Override
  public String sendToServer() {
    // The message sent TO the server
    return "<PRIVATE>" + "<" + getNickname() + ">" + "<" + getFriendnickname() + ">" + "<"
        + escape(getMessagetext()) + ">";
  }

}
