/*
 * Writes profile bytes from a buffer, shaped by the given output options.
 */
package profile;

import output.OutputOptions;

import java.nio.ByteBuffer;

public interface ProfileWriter {
    void writeProfile(ByteBuffer buffer, OutputOptions options);
}
