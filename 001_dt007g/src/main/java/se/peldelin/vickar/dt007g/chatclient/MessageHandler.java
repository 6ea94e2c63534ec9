/*
 * Callbacks through which ChatClient's receiver thread hands on each decoded server message, one
 * method per message kind.
 */
package se.peldelin.vickar.dt007g.chatclient;

public interface MessageHandler {
  public void newFriend(String nickname, String fullName, String ipaddress, String image);
  public void logout(String nickname);
  public void newPrivateMessage(String nickname, String messagetext);
  public void newPublicMessage(String nickname, String messagetext);
}
