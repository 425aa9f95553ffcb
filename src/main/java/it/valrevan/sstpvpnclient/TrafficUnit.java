package it.valrevan.sstpvpnclient;

/**
 * ordinal() values follow declaration order; reordering changes them.
 */
public enum TrafficUnit {
    BytesSec,
    BitsSec,
    Bytes,
}
