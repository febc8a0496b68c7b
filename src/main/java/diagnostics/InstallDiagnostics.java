/*
 * Receives install result codes with an attached object, plus a compressed-profile diagnostic.
 */
package diagnostics;

public interface InstallDiagnostics {
    void reportResult(int code, Object o);

    void logDiagnosticCompressed();
}
