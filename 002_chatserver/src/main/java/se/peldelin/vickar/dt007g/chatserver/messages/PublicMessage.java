/*
 * Carries a message to all users; the same "<PUBLIC><nickname><text>" form goes to and from the
 * server, so sendToServer reuses toString.
 */
package se.peldelin.vickar.dt007g.chatserver.messages;

public class PublicMessage extends Message {

  private String messagetext;

  public PublicMessage(String yournickname, String messagetext) {
    setNickname(yournickname);
    this.messagetext = messagetext;
  }

  public String getMessagetext() {
    return messagetext;
  }

  public void setMessagetext(String messagetext) {
    this.messagetext = messagetext;
  }

  @Override
  public String toString() {
    // Escaping keeps brackets in the text from ending the field early: "a<b" is sent as "a&lt;b".
    return "<PUBLIC>" + "<" + getNickname() + ">" + "<" + escape(getMessagetext()) + ">";
  }

  @Override
  public int getType() {
    return MESSAGE_TYPE_PUBLIC;
  }

  @Override
  public String sendToServer() {
    return toString();
  }

}
