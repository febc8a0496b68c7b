/*
 * Holds the callback of a call still awaiting its result.
 */
package calls;

import channel.ResultCallback;

public final class PendingCall {
    public final ResultCallback callback;

    public PendingCall(ResultCallback callback) {
        this.callback = callback;
    }
}
