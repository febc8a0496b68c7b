/*
 * Robolectric tests for DeviceBridge covering each role it plays: clock, identity mapping,
 * permission and app-op checks, dependency holding, camcorder profiles, install logging, profile
 * output, collection choice, serialization, and the static BLE write queue kept in BleManager.
 * BleManager and ProfileSink are static, so tests reset them before use. Recorder callbacks and
 * the GATT write callback append to a per-test log, and the order of its entries is what proves
 * sequencing.
 */
package app.device;

import static android.content.pm.PackageManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.*;
import android.media.CamcorderProfile;
import android.os.Process;
import android.util.Base64;
import android.util.Log;
import ble.BleManager;
import ble.WriteRequest;
import calls.PendingCall;
import channel.ResultCallback;
import components.Dependency;
import components.DependencyHolder;
import inject.ComponentSource;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import profile.ProfileSink;
import quirks.QuirkSet;

@RunWith(RobolectricTestRunner.class)
public class DeviceBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kind 0 is the default bridge here; createCollectionDependsOnKind shows it yields a
     * LinkedHashMap.
     */
    private final DeviceBridge bridge = new DeviceBridge(0);
    /**
     * Callbacks append here, so assertions can read the exact sequence of written chunks and
     * results.
     */
    private final List<String> log = new ArrayList<>();

    @Before
    public void resetBle() {
        // BLE state lives in static fields that outlive a test, so each test starts disconnected
        // with earlier requests failed and the gatt cleared. Without this, a request or gatt left
        // by an earlier test would leak into this test's log.
        DeviceBridge.disconnect();
    }

    /**
     * Records name:ok on success or name:errorCode on error, for example first:ok or
     * refused:WRITE_FAILED, and drops the message and details.
     */
    private ResultCallback recorder(String name) {
        return new ResultCallback() {
            public void onSuccess(Object result) {
                log.add(name + ":ok");
            }

            public void onError(String errorCode, String message, Object details) {
                log.add(name + ":" + errorCode);
            }
        };
    }

    /**
     * Queues a with-response request whose chunks are the strings' default-charset bytes; passing
     * no strings gives a request with no chunks.
     */
    private void queue(String name, String... chunks) {
        final ArrayList<byte[]> bytes = new ArrayList<>();
        for (String chunk : chunks) bytes.add(chunk.getBytes());
        BleManager.pendingQueue.add(new WriteRequest(bytes, true, recorder(name)));
    }

    /**
     * Connects to a Robolectric device and installs a write characteristic; the callback below is
     * what moves the queue from chunk to chunk.
     */
    private BluetoothGatt connect() {
        BleManager.gatt = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").connectGatt(app, false,
                new BluetoothGattCallback() {
                    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                        // Logs the chunk just written, then advances to the next chunk and asks
                        // DeviceBridge to write it, as a real write completion would.
                        log.add(new String(c.getValue()));
                        BleManager.currentRequest.index++;
                        DeviceBridge.writeChunk();
                    }
                });
        BleManager.writeCharacteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // A characteristic built on its own belongs to no service, so it is attached to one here.
        new BluetoothGattService(UUID.randomUUID(), 0).addCharacteristic(BleManager.writeCharacteristic);
        return BleManager.gatt;
    }

    @Test
    public void elapsedRealtimeFollowsTheDeviceClock() {
        final long start = bridge.elapsedRealtime();
        // Advances Robolectric's system clock by 1500 ms, so a start reading of 100 must become
        // 1600.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        assertEquals(start + 1500, bridge.elapsedRealtime());
    }

    @Test
    public void applyReturnsTheSameObject() {
        // assertSame checks identity, so returning an equal copy would fail.
        assertSame(log, bridge.apply(log));
    }

    @Test
    public void permissionChecksFollowGrantAndAppOp() {
        final String location = Manifest.permission.ACCESS_FINE_LOCATION, internet = Manifest.permission.INTERNET;
        // Nothing is granted yet, so both the plain and the op form deny.
        assertEquals(PERMISSION_DENIED, bridge.checkPermission(app, location));
        assertEquals(PERMISSION_DENIED, bridge.checkPermissionOp(app, location, true));
        shadowOf(app).grantPermissions(location, internet);
        assertEquals(PERMISSION_GRANTED, bridge.checkPermission(app, location));
        // Once granted, with the op still in its default mode, noting the op is expected to allow.
        assertEquals(PERMISSION_GRANTED, bridge.checkPermissionOp(app, location, true));
        // INTERNET is expected to be granted through the non-noting path as well.
        assertEquals(PERMISSION_GRANTED, bridge.checkPermissionOp(app, internet, false));
        // Setting the location op to ignored for this uid and package keeps the grant, yet both
        // the noting and the checking forms are expected to deny.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.permissionToOp(location),
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals(PERMISSION_DENIED, bridge.checkPermissionOp(app, location, true));
        assertEquals(PERMISSION_DENIED, bridge.checkPermissionOp(app, location, false));
    }

    @Test
    public void createInstanceHoldsTheContainersDependency() {
        final Dependency dependency = new Dependency() { };
        // The container returns the same dependency for any requested class, so the holder can
        // only hold that instance.
        final Object holder = bridge.createInstance(new ComponentSource() {
            public <T> T get(Class<T> type) {
                return type.cast(dependency);
            }
        });
        assertSame(dependency, ((DependencyHolder) holder).dependency);
    }

    @Test
    public void camcorderProfilesComeFromThePlatform() {
        final int high = CamcorderProfile.QUALITY_HIGH;
        // Registers a profile only for camera 0 at high quality, so low quality on camera 0 has
        // none.
        ShadowCamcorderProfile.addProfile(0, high, ShadowCamcorderProfile.createProfile(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
        assertTrue(bridge.hasCamcorderProfile(0, high));
        assertFalse(bridge.hasCamcorderProfile(0, CamcorderProfile.QUALITY_LOW));
        // fileFormat is expected to be 3, the third value passed to createProfile.
        assertEquals(3, bridge.getCamcorderProfile(0, high).fileFormat);
    }

    @Test
    public void installDiagnosticsLogFailuresAsErrors() {
        final Exception failure = new Exception();
        // Code 7 carries an exception and is expected at error level with that throwable. Codes 1
        // and 9 and the compressed diagnostic are expected at debug level, all under the
        // ProfileInstaller tag and in call order.
        bridge.reportResult(7, failure);
        bridge.reportResult(1, null);
        bridge.reportResult(9, null);
        bridge.logDiagnosticCompressed();
        assertEquals(asList(item(Log.ERROR, "RESULT_IO_EXCEPTION", failure), item(Log.DEBUG, "RESULT_INSTALL_SUCCESS", null),
                item(Log.DEBUG, "", null), item(Log.DEBUG, "DIAGNOSTIC_PROFILE_IS_COMPRESSED", null)),
                ShadowLog.getLogsForTag("ProfileInstaller"));
    }

    private static ShadowLog.LogItem item(int type, String msg, Throwable throwable) {
        return new ShadowLog.LogItem(type, "ProfileInstaller", msg, throwable);
    }

    @Test
    public void writeProfileReachesTheSink() {
        // The sink is static and accumulates, so it is cleared first to see only this write's
        // bytes.
        ProfileSink.store.reset();
        // Options are null here; only the buffer's bytes are expected in the sink.
        bridge.writeProfile(ByteBuffer.wrap(new byte[] {1, 2, 3}), null);
        assertArrayEquals(new byte[] {1, 2, 3}, ProfileSink.store.toByteArray());
    }

    @Test
    public void createCollectionDependsOnKind() {
        // Kind 4 is expected to give an ArrayDeque and kind 0 a LinkedHashMap; the exact class is
        // compared, so a subclass would fail.
        assertEquals(ArrayDeque.class, new DeviceBridge(4).createCollection().getClass());
        assertEquals(LinkedHashMap.class, bridge.createCollection().getClass());
    }

    @Test
    public void moduleInstallFailureIsLoggedWithTheException() {
        final Exception failure = new Exception();
        bridge.logModuleInstallFailure(failure);
        // Takes the first entry under the OptionalModuleUtils tag and checks that it is an error
        // carrying the same exception instance.
        final ShadowLog.LogItem item = ShadowLog.getLogsForTag("OptionalModuleUtils").get(0);
        assertEquals(Log.ERROR, item.type);
        assertSame(failure, item.throwable);
    }

    @Test
    public void serializeToBase64RoundTripsAndRejectsUnserializable() throws Exception {
        // Decodes the Base64 text and reads it back with Java serialization; the list must come
        // back equal.
        final byte[] bytes = Base64.decode(bridge.serializeToBase64(asList("a", "b")), Base64.DEFAULT);
        assertEquals(asList("a", "b"), new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject());
        // A plain Object is not Serializable, and the failure is expected to surface as an
        // unchecked RuntimeException.
        assertThrows(RuntimeException.class, () -> bridge.serializeToBase64(asList(new Object())));
    }

    @Test
    public void bridgeFromQuirksIsKind13() {
        // A bridge built from quirks reports kind 13 even when the list holds no quirk, only a
        // string.
        assertEquals(13, new DeviceBridge(new QuirkSet(asList("not a quirk"))).kind);
    }

    /** Keeps the write type that ShadowBluetoothGatt drops. */
    @Implements(BluetoothGatt.class)
    public static class TypedGatt extends ShadowBluetoothGatt {
        /**
         * Static so the test can read it after the write; each write overwrites it, so the last
         * write's type wins.
         */
        static int type;

        @Implementation
        protected int writeCharacteristic(BluetoothGattCharacteristic c, byte[] value, int writeType) {
            type = writeType;
            // Delegates so the shadow's usual write behaviour still runs.
            return super.writeCharacteristic(c, value, writeType);
        }
    }

    @Test
    @Config(shadows = TypedGatt.class)
    public void writeQueueWritesChunksInOrderThenStartsTheNextRequest() {
        connect();
        // Two with-response requests, the first split into chunks a and b.
        queue("first", "a", "b");
        queue("second", "c");
        // One dispatch is expected to drain both requests. Each write completion advances to the
        // next chunk, a finished request reports ok, and only then does the next request start.
        DeviceBridge.dispatchNext();
        assertEquals(asList("a", "b", "first:ok", "c", "second:ok"), log);
        // Requests built by queue expect a response, so the default write type is expected.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, TypedGatt.type);
    }

    @Test
    public void writeQueueErrorsEndTheRequestAndMoveOn() {
        // With no gatt yet, the first request is expected to fail NOT_CONNECTED and the chunkless
        // one to succeed at once, both within one dispatch.
        queue("unconnected", "a");
        queue("empty");
        DeviceBridge.dispatchNext();
        // Now connected, but every characteristic write is made to return an error status.
        shadowOf(connect()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        queue("refused", "a");
        queue("next", "b");
        // The refused request is expected to fail WRITE_FAILED and the queue still moves on, so
        // next fails the same way; no chunk text is logged because no write completes.
        DeviceBridge.dispatchNext();
        assertEquals(asList("unconnected:NOT_CONNECTED", "empty:ok", "refused:WRITE_FAILED", "next:WRITE_FAILED"), log);
    }

    @Test
    public void disconnectFailsCurrentThenQueuedRequestsAndResets() {
        final BluetoothGatt gatt = connect();
        // Sets an in-flight request directly, with no chunks, ahead of two queued ones.
        BleManager.currentRequest = new WriteRequest(new ArrayList<>(), false, recorder("current"));
        queue("queued1", "a");
        queue("queued2", "b");
        DeviceBridge.disconnect();
        // The in-flight request is failed first, then the queued ones in queue order.
        assertEquals(asList("current:DISCONNECTED", "queued1:DISCONNECTED", "queued2:DISCONNECTED"), log);
        // Disconnect is also expected to close the gatt and clear BleManager.gatt.
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(BleManager.gatt);
    }

    @Test
    public void failPendingErrorsEveryCallAndClears() {
        BleManager.pendingCalls.add(new PendingCall(recorder("one")));
        BleManager.pendingCalls.add(new PendingCall(recorder("two")));
        // Every pending call gets the given error code in insertion order, and the list is left
        // empty.
        DeviceBridge.failPending("CANCELLED", "stopped");
        assertEquals(asList("one:CANCELLED", "two:CANCELLED"), log);
        assertTrue(BleManager.pendingCalls.isEmpty());
    }
}
