/*
 * Maps a name to an integer index through one lookup method.
 */
package it.valrevan.sstpvpnclient;

public interface IndexLookup {

    int indexOfName(String name);
}
