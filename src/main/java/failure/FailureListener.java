/*
 * Callback for reporting an exception raised while installing a module.
 */
package failure;

public interface FailureListener {
    void logModuleInstallFailure(Exception e);
}
