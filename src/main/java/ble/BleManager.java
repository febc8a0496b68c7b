/*
 * Process-wide mutable state for BLE writes and pending results. It is held in static fields, so
 * every caller and every GATT callback sees one connection, one request in flight and one FIFO
 * queue of writes waiting behind it.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import calls.PendingCall;
import channel.ResultCallback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/** The shared BLE state that DeviceBridge's static methods read and reset. */
public final class BleManager {
    public static final ArrayList<PendingCall> pendingCalls = new ArrayList<>();
    public static ResultCallback activeCallback;
    /**
     * Bound to the main looper, so work posted here, such as the timeout runnable, runs on the
     * main thread.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static Runnable timeoutRunnable;
    public static WriteRequest currentRequest;
    public static final ArrayDeque<WriteRequest> pendingQueue = new ArrayDeque<>();
    public static BluetoothGatt gatt;
    public static BluetoothDevice device;
    public static BluetoothGattCharacteristic writeCharacteristic;
    public static int mtu = 20;
    public static boolean ready;
    public static final HashMap<Object, Object> cache = new HashMap<>();
}
