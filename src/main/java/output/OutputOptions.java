/*
 * Empty marker type passed as options when writing a profile.
 */
package output;

public interface OutputOptions {
}
