package se.peldelin.vickar.dt007g.chatserver.messages;

/**
 * Registration sent by a client; the server never sends it back, so toString gives the form sent
 * to the server.
 */
public class RegisterMessage extends Message {

  private String fullName;
  private String ipaddress;
  private String image;

  @Override
  public String toString() {
    return sendToServer();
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

  public RegisterMessage(String nickname, String fullName, String ipaddress, String image) {
    setFullName(fullName);
    setImage(image);
    setIpaddress(ipaddress);
    setNickname(nickname);
  }

  @Override
  public int getType() {
    return MESSAGE_TYPE_REGISTER;
  }

  @Override
  public String sendToServer() {
    // The message sent TO the server
    return "<REGISTER>" + "<" + getNickname() + ">" + "<" + getFullName() + ">" + "<"
        + getIpaddress() + ">" + "<" + getImage() + ">";
  }

}
