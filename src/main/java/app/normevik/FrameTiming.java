/*
 * Mutable holder pairing a count with a timestamp, with no behaviour of its own.
 */
package app.normevik;

public final class FrameTiming {
    public int count;
    public long timestamp;
}
