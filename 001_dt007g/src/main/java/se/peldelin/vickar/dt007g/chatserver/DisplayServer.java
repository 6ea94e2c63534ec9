/*
 * Small HTTP server on its own thread that answers every connection with one HTML page taken from
 * a DisplayProvider. The provider decides whether the accept loop keeps running. Each connection
 * is served on its own thread, which refreshes the provider's text and then writes headers and
 * body before closing.
 */
package se.peldelin.vickar.dt007g.chatserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class DisplayServer extends Thread {

  ServerSocket ss;
  /**
   * Ends with the Content-Length header name; the length and the blank line are appended for each
   * response.
   */
  String httpStart = "HTTP/1.1 200 OK\nContent-Type: text/html; charset=UTF-8\nConnection: close\nContent-Length: ";
  private DisplayProvider provider;
  
  public interface DisplayProvider{
    public void updateOutputString();

    public String getOutputString();

    public boolean runDisplayServer();
  }
  

  public DisplayServer(int port, DisplayProvider provider) {
    this.provider = provider;
    // Loop through suitable ports to find a free one.
    while (port < 0x10000)
      try {
        // Tries the given port first and counts upward, keeping the first that binds: with 8080
        // busy and 8081 free, 8081 is used.
        ss = new ServerSocket(port++);
        return;
      } catch (Exception e) {
      }
  }

  public int getPort() {
    return ss.getLocalPort();
  }
  
  public String toString(){
    return "DisplayServer running on:" + ss.getLocalPort();
  }

  public void shutdown() {
    try {
      ss.close();
    } catch (IOException e) {
    }
  }

  public void run() {
    while (provider.runDisplayServer()) {
      try {
        Socket s = ss.accept();
        Thread t = new HandleConnectionThread(s);
        t.start();
      } catch (SocketException e) {
        // Closing ss from shutdown makes a blocked accept throw; that case is not printed and the
        // loop checks runDisplayServer again.
        if(e.getMessage().contains("socket closed"))continue;
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private class HandleConnectionThread extends Thread {
    Socket s;

    public HandleConnectionThread(Socket s) {
      this.s = s;
    }

    public void run() {
      try {
        provider.updateOutputString();
        StringBuilder finalString = new StringBuilder().append(httpStart)
          .append(provider.getOutputString().getBytes(StandardCharsets.UTF_8).length).append("\n\n")
          .append(provider.getOutputString());
        OutputStream os = s.getOutputStream();
        os.write(finalString.toString().getBytes(StandardCharsets.UTF_8));
        os.flush();
        Thread.sleep(500);
        os.close();
        s.close();

      }catch (Exception e) {
        e.printStackTrace();
      }
      finally {
        try {
          s.close();
        } catch (IOException e) {
        }
      }
    }
  }
}
