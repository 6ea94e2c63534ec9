package se.peldelin.vickar.dt007g.chatserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Class that is a server that returns a given string to all connections.
 */
public class DisplayServer extends Thread {

	/**
	 * ServerSocket used to listen to connections.
	 */
	ServerSocket ss;
	/**
	 * String that is written at the start of any HTTP response.
	 */
	String httpResourceStart = "HTTP/1.1 200 OK\nContent-Type: ";
	/**
	 * String that is written after the content type of any HTTP response.
	 */
	String httpResourceCont = "; charset=UTF-8\nConnection: close\nContent-Length: ";

	/**
	 * Default provider of the Display Server, all connections that does not specify a known source is given the string that it provides.
	 */
	private DisplayProvider defaultProvider;

	/**
	 * Stores all known sources provided by resource unique strings that can return a given string or page.
	 */
	private Map<String, DisplayResourceProvider> resourceProvider;

	/**
	 * @param port
	 * The port that this server should listen to for connections.
	 * @param provider
	 * Provider that this server should use to return a string to any connection.
	 */
	public DisplayServer(int port, DisplayProvider provider) {
		this.defaultProvider = provider;
		// Tries ports upward from the given one until a bind succeeds; if none up to 65535 can be
		// bound, ss stays null.
		while (port < 65536) {
			try {
				// port++ moves the next attempt on by one, e.g. 8080 busy leads to 8081.
				ss = new ServerSocket(port++);
				return;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Function that returns the port that this server listen to.
	 * @return
	 * The port that it is listening to
	 */
	public int getPort() {
		return ss.getLocalPort();
	}

	/**
	 * Function that returns a string describing this server.
	 * @return
	 * String describing server
	 */
	public String toString() {
		return "DisplayServer running on:" + ss.getLocalPort();
	}

	/**
	 * Function that stops this server.
	 */
	public void shutdown() {
		try {
			this.ss.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Thread run function that loops as long as the default provider says it should run. Listen to connections and sends given string.
	 */
	public void run() {
		// The provider is only checked between accepts; accept blocks, so shutdown closes ss to
		// wake it.
		while (defaultProvider.runDisplayServer()) {
			try {
				Socket s = ss.accept();
				// Each connection gets its own thread so a slow reader does not hold up accept.
				new HandleConnectionThread(s).start();
			} catch (SocketException e) {
				// The exception from closing ss in shutdown is expected, and the loop goes back to
				// check the provider.
				if (e.getMessage().contains("Socket closed"))
					continue;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 *Interface that specifies functions that indicates that classes can be default providers for a display server.
	 *
	 */
	public interface DisplayProvider {
		public boolean runDisplayServer();

		public void updateOutputString();

		public String getOutputString();
	}

	/**
	 * Interface that specifies functions that indicates that classes can function as a provider to a display server with the option to specify that they can provide different responses based on a resource.
	 *
	 */
	public interface DisplayResourceProvider extends DisplayProvider {
		public String getContentType();
		public String getOutputString(String[] data);
	}

	/**
	 * Class that handles the given and known responses on the network.
	 *
	 */
	private class HandleConnectionThread extends Thread {

		/**
		 * The socket that this Thread is handling.
		 */
		Socket s;

		/**
		 * @param s
		 * Socket that this Thread handles when it starts.
		 */
		public HandleConnectionThread(Socket s) {
			this.s = s;
		}

		/**
		 * Thread run function that reads the request line that specifies which resource to return and retrieves its output.
		 */
		public void run() {
			try {
				String outputString = "";

				BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
				String requestLine = br.readLine();

				// Only a request line of exactly three space-separated parts is routed, e.g. "GET
				// /x HTTP/1.1"; anything else gets the default page.
				if (requestLine == null || requestLine.split(" ").length != 3) {
					outputString = getDefaultOutput();
				} else {
					outputString = getResourceOutput(requestLine);
				}

				OutputStream os = s.getOutputStream();
				os.write(outputString.getBytes(StandardCharsets.UTF_8));

				os.flush();
				// Half a second after flushing gives the client time to read the response before
				// the socket closes.
				Thread.sleep(500);
				os.close();
				s.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// Closes the socket also when an exception skipped the close above; closing
					// twice is harmless.
					s.close();
				} catch (IOException e) {
				}
			}
		}

		/**
		 * 
		 * @param requestLine requestline as specified by HTTP
		 * @return returns the string of the correct resource from the request line
		 */
		private String getResourceOutput(String requestLine) {
			// Expecting: GET path_to_resource_or_file HTTP_version

			String[] splitRequest = requestLine.split(" ");
			String requestType = splitRequest[0];
			String requestResource = splitRequest[1];

			// Only GET and POST, in any case, are routed to resources.
			if (!requestType.equalsIgnoreCase("GET") && !requestType.equalsIgnoreCase("POST"))
				return getDefaultOutput();
			
			return getResourceString(requestResource);
		}

	}

	/**
	 * Function that returns the default value of the default provider and its content type.
	 * @return formatted string with output from default provider
	 */
	private String getDefaultOutput() {
		return getOutput(defaultProvider.getOutputString(), "text/html");
	}

	/**
	 * Function that formats the given content string and type according to HTTP
	 * @param content
	 * Content String to be returned
	 * @param contentType
	 * The content type of the resource returned
	 * @return
	 * Formated output string to be used with HTTP
	 */
	private String getOutput(String content, String contentType) {
		StringBuilder finalString = new StringBuilder();
		finalString.append(httpResourceStart).append(contentType).append(httpResourceCont)
				.append(content.getBytes(StandardCharsets.UTF_8).length)
				.append("\n\n").append(content);
		return finalString.toString();
	}

	/**
	 * Function that returns the correct output string depending on the requestResource.
	 * @param requestResource
	 * Resource that has been request by a client
	 * @return
	 * The string returned from the resource provider
	 */
	private String getResourceString(String requestResource) {
		String content = "", type = "text/plain";
		// Without a resource map every request gets a freshly updated default page.
		if (resourceProvider == null) {
			defaultProvider.updateOutputString();
			return getDefaultOutput();
		}
		// "/stats?a=1&b=2" gives resource "/stats" and parameters "a=1" and "b=2".
		String[] parameters = requestResource.split("\\?");
		// An unknown resource gets an empty text/plain body with Content-Length 0.
		if (resourceProvider.containsKey(parameters[0])) { // given requested resource is known
			DisplayResourceProvider displayResourceProvider = resourceProvider.get(parameters[0]);
			// Updated before reading, so every request sees current output.
			displayResourceProvider.updateOutputString();
			type = displayResourceProvider.getContentType(); // uses its output type
			if (parameters.length > 1)
				content = displayResourceProvider.getOutputString(parameters[1].split("&")); // send parameters
			else
				content = displayResourceProvider.getOutputString();
		}
		return getOutput(content, type); // uses requested content
	}

}
