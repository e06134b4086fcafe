/*
 * Repeat setting whose next() cycles OFF to QUEUE to ONE and back to OFF.
 */
package dev.ob8y.overtune.client.music.model;

public enum RepeatMode {
    OFF,
    QUEUE,
    ONE;

    public RepeatMode next() {
        return switch (this) {
            case OFF -> QUEUE;
            case QUEUE -> ONE;
            case ONE -> OFF;
        };
    }
}
