/*
 * Stand-in for the AIML engine (org.alicebot.ab), which no registry here serves. It holds only what
 * the chat bot calls: a chat session that answers from its bot's categories.
 */
package org.alicebot.ab;

/**
 * Unlike the AIML engine's Chat, which uses past replies for that-matching, this stub keeps no
 * history.
 */
public class Chat {
  private final Bot bot;

  public Chat(Bot bot, String customerId) {
    this.bot = bot;
  }

  /** Answers each sentence of the input; the answers are joined by a space. */
  public String multisentenceRespond(String input) {
    StringBuilder reply = new StringBuilder();
    for (String sentence : input.split("[.!?]+")) {
      String answer = Bot.normalize(sentence).isEmpty() ? "" : bot.respond(sentence);
      if (!answer.isEmpty()) {
        reply.append(reply.length() == 0 ? "" : " ").append(answer);
      }
    }
    return reply.toString();
  }
}
