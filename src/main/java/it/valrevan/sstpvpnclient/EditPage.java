package it.valrevan.sstpvpnclient;

/**
 * Shared contract for an edit page: a dirty flag the page keeps, plus a validity check.
 */
public interface EditPage {
    boolean isChanged();
    void setChanged(boolean value);
    boolean isValid();
}
