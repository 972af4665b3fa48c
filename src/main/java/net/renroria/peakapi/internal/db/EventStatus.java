package net.renroria.peakapi.internal.db;

/**
 * State of a queued event, stored as an int in the events table.
 */
public enum EventStatus {
    CREATED(0), INPROGRESS(1), FAILED(2);

    private final int value;

    EventStatus(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }

    /**
     * Null for a value that names no status.
     */
    public static EventStatus fromInt(int value) {
        for (EventStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return null;
    }
}
