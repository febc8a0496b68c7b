/*
 * One queued BLE write: its payload split into chunks written in list order, whether writes expect
 * a response, and the callback told the outcome.
 */
package ble;

import channel.ResultCallback;

import java.util.ArrayList;

public final class WriteRequest {
    public final ArrayList<byte[]> chunks;
    public final boolean withResponse;
    public final ResultCallback callback;
    /** The chunk to write next; the caller advances it when a chunk's write completes. */
    public int index;

    public WriteRequest(ArrayList<byte[]> chunks, boolean withResponse, ResultCallback callback) {
        this.chunks = chunks;
        this.withResponse = withResponse;
        this.callback = callback;
    }
}
