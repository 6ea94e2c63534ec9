/*
 * Interface with no methods; ChatClient only stores an instance of it.
 */
package se.peldelin.vickar.dt007g.chatclient;

public interface ChatClientErrorListener {

}
