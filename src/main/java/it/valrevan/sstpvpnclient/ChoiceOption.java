package it.valrevan.sstpvpnclient;

/**
 * A label with its list of option strings; both stay null until assigned.
 */
public class ChoiceOption {
    public String[] options = null;
    public String label = null;
}
