/*
 * Declares an empty Logger class with no fields or methods.
 */
package se.peldelin.vickar.dt007g.chatserver;

public class Logger {
}
