/*
 * Stand-in for the AIML engine (org.alicebot.ab), which no registry here serves. It holds only what
 * the chat bot calls: it reads the categories (pattern, template) of a bot's AIML files.
 */
package org.alicebot.ab;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Bot {
  /** the categories of all AIML files, in file order: a pattern and its template */
  private final List<Pattern> patterns = new ArrayList<>();
  private final List<String> templates = new ArrayList<>();

  /**
   * Reads every *.aiml file in path/bots/name/aiml/.
   */
  public Bot(String name, String path) throws Exception {
    File folder = new File(path, "bots" + File.separator + name + File.separator + "aiml");
    File[] files = folder.listFiles((dir, file) -> file.endsWith(".aiml"));
    if (files == null) {
      throw new IOException("No AIML folder: " + folder);
    }
    Arrays.sort(files);
    for (File file : files) {
      NodeList categories = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
          .getElementsByTagName("category");
      for (int i = 0; i < categories.getLength(); i++) {
        Element category = (Element) categories.item(i);
        patterns.add(toRegex(text(category, "pattern")));
        // Templates are kept as plain text, whereas the AIML engine evaluates tags such as srai
        // inside them.
        templates.add(text(category, "template").trim());
      }
    }
  }

  private static String text(Element category, String tag) {
    return category.getElementsByTagName(tag).item(0).getTextContent();
  }

  /** Words in upper case without punctuation, separated by single spaces. */
  static String normalize(String sentence) {
    return sentence.toUpperCase().replaceAll("[^\\p{L}\\p{N}*\\s]", "").trim().replaceAll("\\s+", " ");
  }

  /** A pattern's words matched literally, each '*' matching one or more words. */
  private static Pattern toRegex(String pattern) {
    StringBuilder regex = new StringBuilder();
    for (String word : normalize(pattern).split(" ")) {
      regex.append(regex.length() == 0 ? "" : " ")
          .append(word.equals("*") ? "\\S+(?: \\S+)*" : Pattern.quote(word));
    }
    return Pattern.compile(regex.toString());
  }

  /** The template of the first category whose pattern matches the sentence, or "" if none does. */
  String respond(String sentence) {
    String input = normalize(sentence);
    for (int i = 0; i < patterns.size(); i++) {
      if (patterns.get(i).matcher(input).matches()) {
        return templates.get(i);
      }
    }
    return "";
  }
}
