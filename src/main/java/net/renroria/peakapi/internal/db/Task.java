/*
 * Holds one events-table row as read. Only its id and value are exposed, and ServiceInvoker
 * requests the value as a URL.
 */
package net.renroria.peakapi.internal.db;

/**
 * One row of the events table.
 */
public class Task {
    private final long id;
    private final String type;
    private final String value;
    private final EventStatus status;
    private final int retry;

    public Task(long id, String type, String value, EventStatus status, int retry) {
        this.id = id;
        this.type = type;
        this.value = value;
        this.status = status;
        this.retry = retry;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
