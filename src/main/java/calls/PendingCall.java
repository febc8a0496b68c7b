package calls;

public final class PendingCall {
    public final Object callback;

    public PendingCall(Object callback) {
        this.callback = callback;
    }
}
