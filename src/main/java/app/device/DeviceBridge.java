/*
 * Provides one class that backs many small service interfaces: a clock, an identity mapper,
 * permission checks, a dependency-holder factory, camcorder-profile lookups, install-result
 * logging, profile writing, collection creation and list serialization. Static methods run a
 * serial BLE write pipeline whose state lives in static BleManager fields. dispatchNext promotes
 * the next queued WriteRequest when none is current, and writeChunk writes that request's chunk at
 * its current index. Every completion or failure clears the current request and calls dispatchNext
 * so the queue keeps moving. disconnect fails every outstanding request and resets the shared
 * state.
 */
package app.device;

import quirks.QuirkSet;

import inject.ComponentSource;

import access.AccessChecks;

import ble.BleManager;
import ble.WriteRequest;

import calls.PendingCall;

import channel.ResultCallback;

import output.OutputOptions;

import profile.ProfileSink;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.media.CamcorderProfile;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import androidx.camera.camera2.internal.compat.quirk.UseTorchAsFlashQuirk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * No instance method reads instance state except createCollection, which reads kind.
 */
final public class DeviceBridge implements
        time.TimeSource,
        collect.CollectionFactory,
        inject.InstanceFactory,
        failure.FailureListener,
        camera.CamcorderProfileSource,
        mapping.Mapper,
        diagnostics.InstallDiagnostics,
        access.AccessCheck,
        profile.ProfileWriter {

    public static DeviceBridge primary;
    public static DeviceBridge secondary;

    /**
     * Every constructor sets it once, and only createCollection reads it.
     */
    public final int kind;

    public DeviceBridge(int kind) {
        this.kind = kind;
    }

    public DeviceBridge(int kind, Object extra) {
        this.kind = kind;
    }

    @Override
    public long elapsedRealtime() {
        // Counts milliseconds since boot, including deep sleep, so it keeps advancing while the
        // device sleeps.
        return SystemClock.elapsedRealtime();
    }


    @Override
    public Object apply(Object value) {
        // Returns the same reference, so the caller sees any later change made to it.
        return value;
    }

    @Override
    public int checkPermission(Context context, String permission) {
        return AccessChecks.check(context, permission);
    }
    @Override
    public int checkPermissionOp(Context context, String permission, boolean flag) {
        return AccessChecks.checkOp(context, permission, flag);
    }

    @Override
    public Object createInstance(ComponentSource container) {
        // Wraps whatever the container returns for Dependency.class.
        return new components.DependencyHolder(container.get(components.Dependency.class));
    }

    @Override
    public CamcorderProfile getCamcorderProfile(final int cameraId, final int quality) {
        return CamcorderProfile.get(cameraId, quality);
    }

    @Override
    public void reportResult(int code, Object o) {
        // Codes without a case, such as 0 or 9, map to an empty message that is still logged at
        // debug level.
        final String message = switch (code) {
            case 1 -> "RESULT_INSTALL_SUCCESS";
            case 2 -> "RESULT_ALREADY_INSTALLED";
            case 3 -> "RESULT_UNSUPPORTED_ART_VERSION";
            case 4 -> "RESULT_NOT_WRITABLE";
            case 5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED";
            case 6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND";
            case 7 -> "RESULT_IO_EXCEPTION";
            case 8 -> "RESULT_PARSE_EXCEPTION";
            case 10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS";
            case 11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS";
            default -> "";
        };

        // Codes 6, 7 and 8 are failures and carry a Throwable
        if (code == 6
                || code == 7
                || code == 8) {
            // For example, code 7 logs "RESULT_IO_EXCEPTION" as an error with o as its stack
            // trace, so o must be a Throwable or null or the cast throws ClassCastException.
            Log.e("ProfileInstaller", message, (Throwable) o);
        } else {
            Log.d("ProfileInstaller", message);
        }
    }

    @Override
    public void writeProfile(ByteBuffer buffer, OutputOptions options) {
        ProfileSink.write(buffer);
    }

    @Override
    public void logDiagnosticCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public Object createCollection() {
        // For example, kind 4 gives an empty ArrayDeque, while kind 13 from the QuirkSet
        // constructor gives an empty LinkedHashMap. Each call returns a new collection.
        return switch (kind) {
            case 4 -> new ArrayDeque<>();
            default -> new LinkedHashMap<>();
        };
    }

    @Override
    public void logModuleInstallFailure(Exception e) {
        Log.e("OptionalModuleUtils",
                "Failed to request modules install request", e);
    }

    public String serializeToBase64(List list) {
        try (
                final ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                final ObjectOutputStream outputStream = new ObjectOutputStream(arrayOutputStream)
        ) {
            outputStream.writeObject(list);
            // Pushes the object stream's buffered bytes into the array before toByteArray reads
            // it; without this the trailing bytes could be missing.
            outputStream.flush();

            // Base64.DEFAULT wraps lines and ends with a newline, so the decoder must accept line
            // breaks.
            return Base64.encodeToString(arrayOutputStream.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            // A non-Serializable element raises NotSerializableException, an IOException, which
            // leaves here unchecked after try-with-resources has closed both streams.
            throw new RuntimeException(e);
        }
    }

    public DeviceBridge(QuirkSet quirks) {
        // Uses kind 13, so createCollection returns a LinkedHashMap for this instance.
        this(13);
        quirks.get(UseTorchAsFlashQuirk.class);
    }

    @Override
    public boolean hasCamcorderProfile(final int cameraId, final int quality) {
        return CamcorderProfile.hasProfile(cameraId, quality);
    }

    /**
     * All pending calls get the same error, then the list is cleared after the loop rather than
     * during it.
     */
    public static void failPending(String errorCode, String message) {
        // Each callback gets a null third argument.
        for (final PendingCall task : BleManager.pendingCalls) task.callback.onError(errorCode, message, null);
        BleManager.pendingCalls.clear();
        // pendingQueue and currentRequest are left as they are; disconnect is what fails those.
        BleManager.activeCallback = null;
    }

    public static void disconnect() {
        // Cancels the timeout before any state below is reset.
        BleManager.handler.removeCallbacks(BleManager.timeoutRunnable);
        WriteRequest cur = BleManager.currentRequest;
        // The in-flight request is failed first, then the queued ones in poll order.
        if (cur != null) cur.callback.onError("DISCONNECTED", "BLE device disconnected", null);
        // Nothing here calls dispatchNext, so no queued request can start during teardown.
        BleManager.currentRequest = null;
        while (!BleManager.pendingQueue.isEmpty()) {
            BleManager.pendingQueue.poll().callback.onError("DISCONNECTED", "BLE device disconnected", null);
        }
        try {
            // Each call rechecks gatt. A SecurityException skips the rest of the block and is
            // swallowed, so the reset below still runs.
            if (BleManager.gatt != null) BleManager.gatt.disconnect();
            if (BleManager.gatt != null) BleManager.gatt.close();
        } catch (SecurityException ignore) {
        }
        BleManager.gatt = null;
        BleManager.device = null;
        BleManager.writeCharacteristic = null;
        // Puts the remaining fields back to their disconnected values, with mtu at 20 and an empty
        // cache.
        BleManager.mtu = 20;
        BleManager.ready = false;
        BleManager.cache.clear();
    }

    public static void writeChunk() {
        final WriteRequest req = BleManager.currentRequest;
        if (req == null) return;
        final boolean withResponse = req.withResponse;
        final ArrayList<byte[]> chunks = req.chunks;
        final ResultCallback callback = req.callback;
        // An index past the last chunk means every chunk was written. For example, with 3 chunks,
        // index 3 reports success, frees the slot and starts the next request. This method never
        // increments index.
        if (req.index >= chunks.size()) {
            BleManager.currentRequest = null;
            callback.onSuccess(null);
            dispatchNext();
            return;
        }
        final BluetoothGatt g = BleManager.gatt;
        final BluetoothGattCharacteristic c = BleManager.writeCharacteristic;
        // Without a connection the request fails with NOT_CONNECTED and no write is attempted.
        if (g == null || c == null) {
            BleManager.currentRequest = null;
            callback.onError("NOT_CONNECTED", "BLE device not connected", null);
            dispatchNext();
            return;
        }
        final byte[] data = chunks.get(req.index);
        try {
            // A set flag selects WRITE_TYPE_DEFAULT, the write that the remote device acknowledges
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                final int status = g
                        .writeCharacteristic(c, data, withResponse
                                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                // Only a non-SUCCESS status ends the request here. On success currentRequest stays
                // set, which keeps dispatchNext from starting another request.
                if (status != BluetoothStatusCodes.SUCCESS) {
                    BleManager.currentRequest = null;
                    callback.onError("WRITE_FAILED", "writeCharacteristic returned " + status, null);
                    dispatchNext();
                }
            } else {
                c.setWriteType(
                        withResponse
                                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                c.setValue(data);
                // Type and value are set on the characteristic object before the write. A false
                // result means the write was not started.
                if (!g.writeCharacteristic(c)) {
                    BleManager.currentRequest = null;
                    callback.onError("WRITE_FAILED", "writeCharacteristic returned false", null);
                    dispatchNext();
                }
            }
        } catch (SecurityException e) {
            // Covers both API paths. The exception message is passed as the third argument.
            BleManager.currentRequest = null;
            callback.onError("PERMISSION_DENIED", "Bluetooth write permission denied", e.getMessage());
            dispatchNext();
        }
    }

    public static void dispatchNext() {
        // Allows one request at a time: a set current request means a write is in progress.
        if (BleManager.currentRequest != null) return;
        WriteRequest next = BleManager.pendingQueue.poll();
        // An empty queue leaves currentRequest null, so a later call can start the next request.
        if (next == null) return;
        BleManager.currentRequest = next;
        // Writing starts at whatever index the request already holds.
        writeChunk();
    }
}
