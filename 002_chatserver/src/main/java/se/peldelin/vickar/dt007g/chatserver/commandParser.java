package se.peldelin.vickar.dt007g.chatserver;

/**
 * Callback used to dispatch server commands to their respective handlers
 *
 *
 */
public interface commandParser {
    /** {@link commandParser} contract to provide a minimalistic binding functionality.
     * @param nick the nickname of the sender of the command
     * @param commandline the full COMMAND including arguments; please note that the first one in the argvector will be the command as well
     * @return the reply to send back to the sender
     */
    public String parseCommandLine(String nick, String commandline);
}
