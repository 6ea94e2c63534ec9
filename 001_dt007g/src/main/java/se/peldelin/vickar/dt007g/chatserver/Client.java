/*
 * Server-side session for one connected socket. The constructor reads the first message at once;
 * only a RegisterMessage whose nickname the ClientHandler accepts leads to a welcome reply and
 * hand-off to the handler's executor, which later calls run. run parses messages until the socket
 * closes, stamps this client's nickname on public and private messages before the handler relays
 * them, and handles logout and re-registration itself. Optional per-nickname log files are opened
 * through startLog, written by log, and closed when run ends or on shutdown.
 */
package se.peldelin.vickar.dt007g.chatserver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Scanner;

import se.peldelin.vickar.dt007g.chatserver.messages.FriendMessage;
import se.peldelin.vickar.dt007g.chatserver.messages.LogoutMessage;
import se.peldelin.vickar.dt007g.chatserver.messages.Message;
import se.peldelin.vickar.dt007g.chatserver.messages.ParseError;
import se.peldelin.vickar.dt007g.chatserver.messages.PrivateMessage;
import se.peldelin.vickar.dt007g.chatserver.messages.RegisterMessage;

public class Client implements Runnable {
  private ClientHandler myHandler;
  Scanner myScanner;
  private Socket socket;
  private String nickname;
  private String fullName;
  private String image;
  private String ipaddress;
  private File logFile;
  private BufferedWriter fileOut;
  /**
   * Copied from the handler, then turned off for this client alone when its log file can't be
   * opened or written.
   */
  private boolean fileLog;

  public Client(ClientHandler handler, Socket newClient) {
    myHandler = handler;
    socket = newClient;
    fileLog = myHandler.getFileLog();
    try {
      myScanner = Message.createScanner(socket.getInputStream());
      // Registration runs on the thread that constructs the Client, which waits here until the
      // first message arrives.
      startClient();
    } catch (IOException e) {
    }
  }

  private void openLogFile(String nick) {
    if(fileLog){
      // The nickname comes from the client, so the path is checked before any file is created.
      logFile = new File(myHandler.getLogFolder()+nick+".log");
      try {
        if(!isInLogFolder(logFile)){
          myHandler.logError(this, "Could not open logfile:"+logFile.toString());
          fileLog = false;
          return;
        }
        logFile.createNewFile();
        fileOut = new BufferedWriter(new FileWriter(logFile, true));
      } 
      catch (FileNotFoundException e) {
        myHandler.logError(this, "Could not open logfile:"+logFile.toString());
        fileLog = false;
      } 
      catch (IOException e) {
        e.printStackTrace();
        myHandler.logError(this, "Other error opening logfile:"+logFile.toString());
        fileLog = false;
      }
    }
  }
  
  private boolean isInLogFolder(File file) throws IOException {
    // The canonical parent of a name inside the log folder is the folder itself; for a nickname
    // such as "../x" the log file's canonical parent is another folder, so the check fails and
    // logging is turned off.
    File folder = new File(myHandler.getLogFolder()+"client.log").getCanonicalFile().getParentFile();
    File parent = file.getCanonicalFile().getParentFile();
    return folder != null && folder.equals(parent);
  }

  private void closeLogFile() {
    if(fileOut == null)return;
    try {
      fileOut.close();
    } 
    catch (IOException e) {
      myHandler.logError(this, "Could not close logfile:"+logFile.toString());
    }
  }

  private void startClient() {
    try {
      Message message = Message.parseMessage(myScanner);
      // Any first message other than a register message closes the socket without a reply.
      if (message != null && message.getType() == Message.MESSAGE_TYPE_REGISTER) {
        RegisterMessage loginMessage = (RegisterMessage) message;
        setFullName(loginMessage.getFullName());
        setNickname(loginMessage.getNickname());
        setIpaddress(loginMessage.getIpaddress());
        setImage(loginMessage.getImage());
        // On a false result the client is told the nickname is already present and is
        // disconnected.
        if (myHandler.registerClient(loginMessage.getNickname(), this)) {
          log("Client connected");
          
          PrivateMessage reply = new PrivateMessage("SERVER", loginMessage.getNickname(),
            "Welcome online "
              + loginMessage.getFullName()
              + ". You are accessing this server from "
              + socket.getInetAddress().toString()
              + " and say you are from "
              + loginMessage.getIpaddress()
              + ". Announcing your pressence in the public room now. ");
          sendMessage(reply);
          // Only after this hand-off does run start reading further messages.
          myHandler.addToExecutor(this);
        }
        else{
          PrivateMessage reply = new PrivateMessage("SERVER", loginMessage.getNickname(),
            "Nickname"+loginMessage.getNickname()+" is allready present, please register a unique name");
          sendMessage(reply);
          closeSocket();
        }

      }
      else {
        closeSocket();
      }
    } catch (IOException e) {
      closeSocket();
    }
    catch (ParseError error) {
    	// Addressed to "USER" because no nickname is known yet.
    	PrivateMessage message = new PrivateMessage("SERVER", "USER", "Failed client login due to: " + error.getMessage());
    	sendMessage(message);
        closeSocket();
	} 
  }

  private void closeSocket() {
    try {
      Thread.sleep(50);
    } catch (InterruptedException e) {
    }
    try {
      myScanner.close();
      socket.close();
    } catch (IOException e) {
      myHandler.logError(this, "Failed to close socket in Client, client not registered");
    }
  }

  public void sendMessage(Message message) {
    String msg = message.toString();
    // Logged before the write, so failed sends also appear in the log.
    log("Sending "+msg);
    byte[] data = msg.getBytes(Message.charset);
    // A failed write unregisters this nickname and closes the socket, which also ends the run
    // loop.
    if (!socket.isOutputShutdown()) {
      try {
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
      } catch (IOException e) {
        myHandler.unRegisterClient(getNickname());
        myScanner.close();
        try {
          socket.close();
        } catch (IOException e1) {
        }
      }
    }
    // Bytes are counted under "DATA" even when output was shut down or the write failed.
    myHandler.recordStatistics("DATA", data.length);
  }

  public String getNickname() {
    return nickname;
  }
  
  public String getFullName() {
    return fullName;
  }

  public String getIpaddress() {
    return ipaddress;
  }

  public String getImage() {
    return image;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public void setIpaddress(String ipaddress) {
    this.ipaddress = ipaddress;
  }

  public void shutdown() {
    // Closing the socket after the notice also ends this client's run loop.
    PrivateMessage pMsg = new PrivateMessage("SERVER", getNickname(), "The server is shutting down");
    sendMessage(pMsg);
    try {
      Thread.sleep(200);
    } catch (InterruptedException e) {
    }
    try {
        myScanner.close();
        socket.close();
    } catch (IOException e1) {
    }
    closeLogFile();
  }
  
  @Override
  public void run() {
    while (!socket.isClosed()) {
      try {
        Message message = Message.parseMessage(myScanner, true);
        // A null result is skipped and the loop checks the socket again.
        if(message == null)continue;
        log("Recieved message: "+message.toString());
        PrivateMessage reply;
        
        switch (message.getType()) {
        case Message.MESSAGE_TYPE_PUBLIC: // sent in the name of this client
          // Overwrites the sender with the registered nickname, so a client cannot post in another
          // user's name.
          message.setNickname(getNickname());
          myHandler.sendToAllExcept(getNickname(), message);
          break;
          
        case Message.MESSAGE_TYPE_PRIVATE:
          PrivateMessage pMsg = (PrivateMessage) message;
          pMsg.setNickname(getNickname());
          // Routed by the recipient nickname carried in the message.
          myHandler.sendTo(pMsg.getFriendnickname(), pMsg);
          break;
          
        case Message.MESSAGE_TYPE_FRIEND:
          reply = new PrivateMessage("SERVER", getNickname(),
                            "The chat server should never recieve this type of message from a client");
          sendMessage(reply);
          break;
          
        case Message.MESSAGE_TYPE_LOGOUT:
          LogoutMessage msg = (LogoutMessage)message;
          // A logout naming a different user is ignored; case is not compared.
          if(msg.getNickname().equalsIgnoreCase(getNickname())){
            myHandler.unRegisterClient(getNickname());
            myScanner.close();
            // Once closed, the loop ends and the log file is closed below.
            socket.close();
          }
          break;
          
        case Message.MESSAGE_TYPE_REGISTER:
          RegisterMessage rMsg = (RegisterMessage)message;
          // Updates only when the nickname matches, so the nickname itself never changes here; the
          // others then receive a FriendMessage with the new details.
          if(rMsg.getNickname().equalsIgnoreCase(getNickname())){
            setFullName(rMsg.getFullName());
            setImage(rMsg.getImage());
            setIpaddress(rMsg.getIpaddress());
            reply = new PrivateMessage("SERVER", getNickname(),
                "Server updated with new information");
            sendMessage(reply);
            myHandler.sendToAllExcept(getNickname(), 
                new FriendMessage(getNickname(), getFullName(), getIpaddress(), getImage()));
          }
          break;
        }
      } catch (ParseError e) {
        // A parse error is answered to the client and the session continues.
        PrivateMessage reply = new PrivateMessage("SERVER", getNickname(),
          "Server message parse error: "+e.getMessage());
        sendMessage(reply);
      } catch (IOException e) {
        // On a read failure the connection is closed and the nickname unregistered, which ends the
        // loop.
        closeSocket();
        myHandler.unRegisterClient(getNickname());
      }
    }
    closeLogFile();
  }

  public String getSocketInetAddress() {
    return socket.getInetAddress().getCanonicalHostName();
  }

  public void log(String string) {
    // Logging was requested but no file is open, for example before startLog or after a failed
    // open, so the line goes to stderr only as an error notice.
    if(fileLog && fileOut == null){
      System.err.println("Error in writing logfile:"+logFile);
    }
    else if(fileLog){
      try {
        // Each line is prefixed with the time from MainServer's per-thread formatter and flushed
        // at once.
        fileOut.write(MainServer.PerThreadLogFormatter.getDateFormatter().format(new Date())+":"+string);
        fileOut.newLine();
        fileOut.flush();
      } 
      catch (IOException e) {
        fileLog = false;
        // Program should not stop because of this error...
        System.err.println("Error in writing logfile:"+logFile.toString());
      }
    }
  }

  public void startLog(String nick) {
    openLogFile(nick);
  }

  public String toString() {
    return  "Nickname: "+nickname+
            " Full Name: "+fullName+
            ", image: "+image;
  }
}
