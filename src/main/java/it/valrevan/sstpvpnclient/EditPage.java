package it.valrevan.sstpvpnclient;

/**
 * Shared contract for an edit page: a flag set while the page is the one shown, plus a validity check.
 */
public interface EditPage {
    boolean isActive();
    void setActive(boolean value);
    boolean isValid();
}
