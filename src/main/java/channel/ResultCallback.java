/*
 * Receives an outcome: a value on success, or an error code, message and details.
 */
package channel;

public interface ResultCallback {
    void onSuccess(Object result);

    void onError(String errorCode, String message, Object details);
}
