/*
 * Size scales for data amounts: none, kilo, mega or giga.
 */
package it.valrevan.sstpvpnclient;

enum DataScale {
    None,
    Kilo,
    Mega,
    Giga
}
