/*
 * Connects to the chat server as an ordinary client and answers each private message with a reply
 * from an org.alicebot.ab Bot. It keeps one Chat per sender nickname so each user's conversation
 * keeps its context, and drops that Chat when the user logs out. main logs in, waits for input on
 * the console, then logs out.
 */
package se.peldelin.vickar.dt007g.chatbot;

import java.util.HashMap;
import java.util.Map;

import org.alicebot.ab.Bot;
import org.alicebot.ab.Chat;

import se.peldelin.vickar.dt007g.chatclient.ChatClient;
import se.peldelin.vickar.dt007g.chatclient.MessageHandler;

public class Chatbot {
  private ChatClient client;
  private Bot bot;
  
  public static void main(String[] args) throws Exception{
    Chatbot bot = new Chatbot();
    bot.start();
    // Blocks the main thread until one byte, such as Enter, arrives on standard input; replies are
    // produced meanwhile on the client's receiver thread.
    System.in.read();
    bot.stop();
  }
  
  public Chatbot() throws Exception {

    String botname = "Alice";
    String path = "./";
    bot = new Bot(botname, path);
    // Keyed by sender nickname and used only from the handler callbacks, which ChatClient calls
    // from its single receiver thread.
    final Map <String, Chat> ongoingSessions = new HashMap<>();

    client = new ChatClient("SUPER", "Superbot", "N/A");
    
    client.setMessageHandler(new MessageHandler() {
      
      @Override
      public void newPublicMessage(String nickname, String messagetext) {
      }
      
      @Override
      public void newPrivateMessage(String nickname, String messagetext) {
        // Skips notices from the server's own "SERVER" sender, such as the welcome text after
        // login, so the bot does not answer them.
        if(nickname.equalsIgnoreCase("SERVER"))return;

        Chat chatSession;
        
        if(ongoingSessions.containsKey(nickname)){
          chatSession = ongoingSessions.get(nickname);
        }
        else{
          chatSession = new Chat(bot, nickname);
          ongoingSessions.put(nickname, chatSession);
        }
        client.sendPrivateMessage(nickname, chatSession.multisentenceRespond(messagetext));
      }
      
      @Override
      public void newFriend(String nickname, String fullName, String ipaddress, String image) {
      }
      
      @Override
      public void logout(String nickname) {
        // After removal, a returning user with the same nickname starts a fresh Chat.
        ongoingSessions.remove(nickname);
      }
    });


  }
  private void stop() {
    client.logout();
  }
  
  private void start() {
    client.login();
  }
}
