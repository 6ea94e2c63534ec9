/*
 * Holds one user's details as the server announces them to clients: nickname, full name, IP
 * address and image. toString builds the bracketed FRIEND text, and sendToServer throws, since
 * this message only travels from server to client.
 */
package se.peldelin.vickar.dt007g.chatserver.messages;

public class FriendMessage extends Message {

  private String fullName;
  private String ipaddress;
  private String image;

  public FriendMessage(String nickname, String fullName, String ipaddress, String image) {
    setNickname(nickname);
    setFullName(fullName);
    setIpaddress(ipaddress);
    setImage(image);
  }

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  public String getIpaddress() {
    return ipaddress;
  }

  public void setIpaddress(String ipaddress) {
    this.ipaddress = ipaddress;
  }

  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }

  @Override
  public String toString() {
    // Fields are written unescaped, in the order parseFriendMessage reads them back, e.g.
    // "<FRIEND><anna><Anna A><host><a.png>".
    return "<FRIEND>" + "<" + getNickname() + ">" + "<" + getFullName() + ">" + "<"
        + getIpaddress() + ">" + "<" + getImage() + ">";
  }

  @Override
  public int getType() {
    return MESSAGE_TYPE_FRIEND;
  }

  @Override
  public String sendToServer() {
    throw new UnsupportedOperationException("Message is never sent to server");
  }

}
