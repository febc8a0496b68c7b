/*
 * Profile bytes from every caller accumulate in one static buffer.
 */
package profile;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** Keeps the profile bytes written to it in memory. */
public final class ProfileSink {
    public static final ByteArrayOutputStream store = new ByteArrayOutputStream();

    public static void write(ByteBuffer buffer) {
        // Copies only the bytes from position to limit and leaves the buffer drained, so a second
        // call on it adds nothing.
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        store.write(bytes, 0, bytes.length);
    }
}
