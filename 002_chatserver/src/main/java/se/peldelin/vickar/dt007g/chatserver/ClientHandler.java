/*
 * Callbacks a Client uses for nickname registration and removal, delivery to one, all or
 * all-but-one client, file-log settings, error logging and statistics.
 */
package se.peldelin.vickar.dt007g.chatserver;

import se.peldelin.vickar.dt007g.chatserver.messages.Message;

/**
 * Interface used by the clients.
 */
public interface ClientHandler {
	public void shutdownClients();

	/**
	 * Client treats false as a taken nickname, sends a refusal and closes its socket.
	 */
	public boolean registerClient(String nickname, Client client);

	public void addToExecutor(Runnable client);

	public void unRegisterClient(String nickname);

	public boolean sendToAll(Message message);

	public boolean sendToAllExcept(String username, Message message);

	public void sendTo(String nickname, Message message);

	public String getLogFolder();

	public boolean getFileLog();

	public void logError(Client who, String s);

	public void recordStatistics(String type, int value);

	public void recordStatistics(String type, String value);
}
