/*
 * Holds two named int constants, 2131623940 and 2131623943, with no behaviour.
 */
package it.valrevan.common;

public final class Menus {
    public static final int file_picker = 2131623940;
    public static final int save_to = 2131623943;
}
