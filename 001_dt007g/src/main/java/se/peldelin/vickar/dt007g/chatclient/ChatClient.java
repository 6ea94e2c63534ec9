/*
 * Console chat client that connects over TCP, registers with a RegisterMessage and then starts a
 * background "Message receiver" thread that parses incoming messages and passes them to the
 * MessageHandler by type. Outgoing public and private messages are serialized by the message
 * classes and written straight to the socket. login must come before any send or logout, since it
 * creates the socket they use. logout sets loggedOut so the receiver can tell a deliberate close
 * from one made by the server. main reads console lines and routes them by prefix.
 */
package se.peldelin.vickar.dt007g.chatclient;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Scanner;

import se.peldelin.vickar.dt007g.chatserver.messages.FriendMessage;
import se.peldelin.vickar.dt007g.chatserver.messages.LogoutMessage;
import se.peldelin.vickar.dt007g.chatserver.messages.Message;
import se.peldelin.vickar.dt007g.chatserver.messages.ParseError;
import se.peldelin.vickar.dt007g.chatserver.messages.PrivateMessage;
import se.peldelin.vickar.dt007g.chatserver.messages.PublicMessage;
import se.peldelin.vickar.dt007g.chatserver.messages.RegisterMessage;

public class ChatClient implements Runnable {
  /**
   * Static and non-final, so they can be changed before login to reach another server.
   */
  public static String SERVER_IP = "127.0.0.1";
  public static int SERVER_PORT = 8000;
  private String nick;
  private String name;
  private String image;
  private String ipaddress;
  private Socket socket;
  private MessageHandler messageHandler;
  private ChatClientErrorListener errorListener;
  private String lastError;
  private Thread thread;
  private Scanner myScanner;
  /**
   * Volatile because logout writes it on the caller's thread while run reads it on the receiver
   * thread.
   */
  private volatile boolean loggedOut;
  
  public ChatClient(String nick, String name, String image) {
      setNick(nick);
      setName(name);
      setImage(image);
  }
  
  public static void main(String[] args) {
    Scanner sc = new Scanner(System.in);
    System.out.println("Enter nickname:");
    String nick = sc.nextLine();
    System.out.println("Enter full name:");
    String name = sc.nextLine();
    String image = "N/A";
    
    ChatClient client = new ChatClient(nick, name, image);
    client.setErrorListener(null);

    client.setMessageHandler(new MessageHandler() {
      
      @Override
      public void newPublicMessage(String nickname, String messagetext) {
        System.out.println(nickname+": "+messagetext);
      }
      
      @Override
      public void newPrivateMessage(String nickname, String messagetext) {
        System.out.println("From "+nickname+": "+messagetext);
      }
      
      @Override
      public void newFriend(String nickname, String fullName, String ipaddress, String image) {
        System.out.println("User joined: "+nickname);
      }
      
      @Override
      public void logout(String nickname) {
        System.out.println("User left: "+nickname);        
      }
    });
    
    if( !client.login()){
      System.err.println(client.getLatestError());
      return;
    }
    String in;
    do{
      in = sc.nextLine();
      // Quoted form allows nicknames with spaces: for @"Bob Smith" hi the closing quote is at
      // index 11, so the target is "Bob Smith" and the text " hi" is trimmed to "hi".
      if(in.startsWith("@\"") && in.indexOf('\"', 2) > 0){
        String to = in.substring(2, in.indexOf('\"', 2));
        String message = in.substring(in.indexOf('\"', 2)+1);
        client.sendPrivateMessage(to, message.trim());
      }
      else if(in.startsWith("@")){
        // Without a space the whole rest is the nickname: "@Bob hi" sends "hi" to Bob, while
        // "@Bob" gives empty text, which sendPrivateMessage drops.
        int space = in.indexOf(' ') < 0 ? in.length() : in.indexOf(' ');
        String to = in.substring(1, space);
        String message = in.substring(space);
        client.sendPrivateMessage(to, message.trim());
      }
      else if(in.contentEquals("QUIT")){
        client.logout();
      }
      else{
        client.sendPublicMessage(in);
      }
    }while(client.isConnected());
    
  }
  
  public void sendPublicMessage(String in) {
    // Empty text is dropped without contacting the server.
    if(in.isEmpty())return;
    PublicMessage pm = new PublicMessage(getNick(), in);
    sendMessage(pm.sendToServer());
  }

  public void sendPrivateMessage(String to, String message) {
    if(message.isEmpty())return;
    PrivateMessage pm = new PrivateMessage(getNick(), to, message);
    sendMessage(pm.sendToServer());
  }

  public boolean isConnected() {
    // Socket.isClosed reports only a close made on this side, so this turns false after logout or
    // a failed write, not merely because the server went away.
    return !socket.isClosed();
  }

  public String getLatestError() {
    return lastError;
  }

  public boolean login() {
    try {
      socket = new Socket(SERVER_IP, SERVER_PORT);
      // Sends the local address used on this connection, not the ipaddress field.
      Message msg = new RegisterMessage(getNick(), getName(), socket.getLocalAddress().getHostAddress(), getImage());
      sendMessage(msg.sendToServer());
      // The receiver starts only after the register message is written, so run reads the server's
      // first reply.
      startMainThread();
      return true;
    } catch (UnknownHostException e) {
      error(e.getMessage());
      e.printStackTrace();
    } catch (IOException e) {
      error(e.getMessage());
      e.printStackTrace();
    }
    // Reached only after an exception, whose text is kept for getLatestError.
    return false;
  }

  private void startMainThread() {
    thread = new Thread(this, "Message receiver");
    thread.start();    
  }

  public void logout() {
    // Set first so that when the closed socket ends the stream, the receiver treats the null parse
    // as expected rather than as a server close.
    loggedOut = true;
    LogoutMessage lm = new LogoutMessage(getNick());
    sendMessage(lm.sendToServer());
    try {
      socket.close();
      // myScanner is created in run on the receiver thread.
      myScanner.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  private void error(String message) {
    lastError = message;
  }

  private void sendMessage(String message) {
    System.out.println("Sending "+message);
    try {
      // Encoded with the shared Message.charset so client and server agree on bytes.
      socket.getOutputStream().write(message.getBytes(Message.charset));
    } catch (IOException e) {
      // Closing the socket makes isConnected false, which ends both the console loop in main and
      // the receiver loop.
      error("Server connection error");
      try {
        socket.close();
      } catch (IOException e1) {
      }
    }
  }

  private void setErrorListener(ChatClientErrorListener listener) {
    this.errorListener = listener;
  }

  public String getNick() {
    return nick;
  }

  public void setNick(String nick) {
    this.nick = nick;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public String getIpaddress() {
    return ipaddress;
  }

  public void setIpaddress(String ipaddress) {
    this.ipaddress = ipaddress;
  }

  public MessageHandler getMessageHandler() {
    return messageHandler;
  }

  public void setMessageHandler(MessageHandler messageHandler) {
    this.messageHandler = messageHandler;
  }

  @Override
  public void run() {
    myScanner = null;
    try {
      // Built here on the receiver thread; if the input stream can't be obtained the whole process
      // exits with status -2.
      myScanner = Message.createScanner(socket.getInputStream());
    } catch (IOException e1) {
      e1.printStackTrace();
      System.exit(-2);
    }
    while(isConnected()){
      try {
        Message message = Message.parseMessage(myScanner);
        // A null result with no further input and no logout means the server closed the stream;
        // the IOException exits the process with status -3. A null while input remains is skipped.
        if(message == null && !loggedOut && !myScanner.hasNext())
          throw new IOException("Connection closed by server");
        if(message == null)continue;
        switch(message.getType()){
        case Message.MESSAGE_TYPE_PUBLIC:
          PublicMessage pm = (PublicMessage) message;
          // Each case checks for a handler, so messages are discarded when none has been set.
          if(messageHandler != null)
            messageHandler.newPublicMessage(pm.getNickname(), pm.getMessagetext());
          break;
        case Message.MESSAGE_TYPE_PRIVATE:
          PrivateMessage pMsg = (PrivateMessage) message;
          if(messageHandler != null)
            messageHandler.newPrivateMessage(pMsg.getNickname(), pMsg.getMessagetext());
          break;
        case Message.MESSAGE_TYPE_FRIEND:
          FriendMessage fm = (FriendMessage)message;
          if(messageHandler != null)
            messageHandler.newFriend(fm.getNickname(),
                                     fm.getFullName(),
                                     fm.getIpaddress(),
                                     fm.getImage());
          break;
        case Message.MESSAGE_TYPE_LOGOUT:
          LogoutMessage msg = (LogoutMessage) message;
          if(messageHandler != null)
            messageHandler.logout(msg.getNickname());
          break;
        case Message.MESSAGE_TYPE_REGISTER:
          // Register messages from the server are ignored.
          break;
        }
      } catch (ParseError e) {
        // A malformed message is reported and reading continues with the next one.
        System.err.println(e.getMessage());
      } catch (IOException e) {
        e.printStackTrace();
        System.exit(-3);
      }
    }
  }
}
