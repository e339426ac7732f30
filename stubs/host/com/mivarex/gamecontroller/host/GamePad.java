/*
 * Stand-in for the gamepads, the left "MIVAREX_H66L" and the right "MIVAREX_H66R" pad (devices this
 * machine does not have). A pad that is switched on is in range of the phone's Bluetooth under
 * Robolectric (the shadows ShadowPadBluetooth{Adapter,Device,Gatt,LeScanner} route it here):
 * - it advertises to LE scans (name and manufacturer data "SHARKPAD") while it has no HID link;
 * - BluetoothDevice.createBond / removeBond bond and unbond it, with Android's bond broadcasts;
 *   unbonding drops its HID and GATT links;
 * - the HID-host profile proxy (HidHostProfile, profile 4) connects it, with the HID connection
 *   broadcasts; it then is an input device (vendor 0xFFE0, product 0x102 left / 0x103 right) whose
 *   keys and stick reach the resumed activity (pressKey, keyDown, keyUp, moveStick);
 * - BluetoothDevice.connectGatt reaches its GATT server; the hidden BluetoothDevice.isConnected()
 *   answers true while a HID or GATT link is up.
 *
 * GATT server: a pad holds services of characteristics (PadCharacteristic); the standard ones are
 * made in the constructor. Add more with addCharacteristic(service, uuid, properties) (the service
 * is made when first named; NOTIFY or INDICATE adds a CCCD), then give it a value (setValue), a
 * ReadHandler (onRead) and/or a WriteHandler (onWrite). A handler gets the client's PadGattLink and
 * may reply with link.notify(service, characteristic, value) or end it with link.disconnect(status).
 * notifyClients(...) notifies every connected client that enabled notifications; disconnectGatt()
 * drops all clients; advertise() sends one advertisement (setScanRecord replaces it) to the LE scans
 * then running, BluetoothLeScanner and BluetoothAdapter.startLeScan ones alike.
 * Answers and broadcasts reach the app on the main looper LATENCY_MS later, advertisements
 * ADVERTISING_INTERVAL_MS after a scan starts, by Robolectric's clock: tests idle the main looper,
 * e.g. shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)).
 */
package com.mivarex.gamecontroller.host;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHidHost;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class GamePad {
    // The UUIDs of the app's GamepadManager (and of the engine's Constant for battery, d0ff, e0ff).
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_SERVICE = UUID.fromString("0000d0ff-3c17-d293-8e48-14fe2e4da212");
    public static final UUID NAME = UUID.fromString("0000ffd5-0000-1000-8000-00805f9b34fb");
    public static final UUID VERSION = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    public static final UUID PATCH_VERSION = UUID.fromString("0000ffd3-0000-1000-8000-00805f9b34fb");
    public static final UUID SHARK_SERVICE = UUID.fromString("0000e0ff-3c17-d293-8e48-14fe2e4da212");
    public static final UUID NAME2 = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    public static final UUID CALIBRATION = UUID.fromString("0000ffe6-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int VENDOR_ID = 0xFFE0;
    public static final int PRODUCT_LEFT = 0x102;
    public static final int PRODUCT_RIGHT = 0x103;
    /** Calibration answers besides a reply byte: no reply at all, or the pad drops the link first. */
    public static final int CALIBRATION_SILENT = -1;
    public static final int CALIBRATION_DISCONNECT = -2;
    public static final long LATENCY_MS = 10;
    public static final long ADVERTISING_INTERVAL_MS = 100;

    private static final byte CALIBRATION_COMMAND = 0x1e;
    private static final int RSSI = -50;
    private static final float STICK_FLAT = 0.1f;
    private static final float MOUSE_STICK_MAX = 500f;
    // major class peripheral, minor class gamepad
    private static final int DEVICE_CLASS = 0x0508;
    // InputManagerGlobal's messages to its InputDeviceListeners
    private static final int MSG_DEVICE_ADDED = 1;
    private static final int MSG_DEVICE_REMOVED = 2;

    // The pads switched on in the current test's application, by address.
    private static Object world;
    private static final Map<String, GamePad> pads = new LinkedHashMap<>();
    private static HidHostProfile hidHost;
    private static int nextInputDeviceId;

    private final int productId;
    private volatile String name;
    private volatile String address;
    private volatile String version = "1.0.5";
    private volatile int battery = 80;
    private volatile int calibrationAnswer = 0x01;
    private volatile byte[] scanRecord;
    private volatile int bondState = BluetoothDevice.BOND_NONE;
    private volatile int hidState = BluetoothProfile.STATE_DISCONNECTED;
    private final Map<UUID, List<PadCharacteristic>> services = new LinkedHashMap<>();
    private final List<PadGattLink> links = new CopyOnWriteArrayList<>();
    private int inputDeviceId;
    private volatile InputDevice inputDevice;

    public static GamePad left() {
        return new GamePad("MIVAREX_H66L", "F0:66:00:00:01:4C", PRODUCT_LEFT);
    }

    public static GamePad right() {
        return new GamePad("MIVAREX_H66R", "F0:66:00:00:02:52", PRODUCT_RIGHT);
    }

    private GamePad(String name, String address, int productId) {
        this.name = name;
        this.address = address;
        this.productId = productId;
        addCharacteristic(BATTERY_SERVICE, BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                .onRead(link -> new byte[] {(byte) battery});
        addCharacteristic(OTA_SERVICE, NAME, BluetoothGattCharacteristic.PROPERTY_READ)
                .onRead(link -> this.name.getBytes(StandardCharsets.UTF_8));
        addCharacteristic(OTA_SERVICE, VERSION, BluetoothGattCharacteristic.PROPERTY_READ)
                .onRead(link -> version.getBytes(StandardCharsets.UTF_8));
        setPatchVersion(3);
        addCharacteristic(SHARK_SERVICE, NAME2, BluetoothGattCharacteristic.PROPERTY_READ)
                .onRead(link -> this.name.getBytes(StandardCharsets.UTF_8));
        addCharacteristic(SHARK_SERVICE, CALIBRATION, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                .onWrite(this::calibrate);
    }

    // ---- settings (name and address before switchOn) ----

    public GamePad setName(String name) {
        this.name = name;
        return this;
    }

    public GamePad setAddress(String address) {
        this.address = address;
        return this;
    }

    public GamePad setVersion(String version) {
        this.version = version;
        return this;
    }

    /** The patch version, read as 2 bytes little-endian; null: the pad has no such characteristic. */
    public GamePad setPatchVersion(Integer patchVersion) {
        if (patchVersion == null) {
            removeCharacteristic(OTA_SERVICE, PATCH_VERSION);
        } else {
            byte[] value = {(byte) (patchVersion & 0xff), (byte) ((patchVersion >> 8) & 0xff)};
            PadCharacteristic c = getCharacteristic(OTA_SERVICE, PATCH_VERSION);
            if (c == null) {
                c = addCharacteristic(OTA_SERVICE, PATCH_VERSION, BluetoothGattCharacteristic.PROPERTY_READ);
            }
            c.setValue(value);
        }
        return this;
    }

    /** The battery level; clients that enabled battery notifications are told. */
    public GamePad setBattery(int level) {
        battery = level;
        notifyClients(BATTERY_SERVICE, BATTERY_LEVEL, new byte[] {(byte) level});
        return this;
    }

    /** The byte the pad notifies after a calibration command (0x01 = done), or CALIBRATION_SILENT / _DISCONNECT. */
    public GamePad setCalibrationAnswer(int answer) {
        calibrationAnswer = answer;
        return this;
    }

    /** The advertisement (AD structures) the pad sends from now on. */
    public GamePad setScanRecord(byte[] record) {
        scanRecord = record;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return adapter().getRemoteDevice(address);
    }

    public int getBondState() {
        return bondState;
    }

    public boolean isConnected() {
        if (hidState == BluetoothProfile.STATE_CONNECTED) {
            return true;
        }
        for (PadGattLink link : links) {
            if (link.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /** Brings the pad into range: it is found by its address and starts advertising. */
    public GamePad switchOn() {
        synchronized (GamePad.class) {
            pads().put(address, this);
            inputDeviceId = nextInputDeviceId++;
        }
        advertise();
        return this;
    }

    // ---- GATT server ----

    public synchronized PadCharacteristic addCharacteristic(UUID service, UUID uuid, int properties) {
        List<PadCharacteristic> list = services.get(service);
        if (list == null) {
            list = new ArrayList<>();
            services.put(service, list);
        }
        PadCharacteristic c = new PadCharacteristic(uuid, properties);
        list.add(c);
        return c;
    }

    public synchronized PadCharacteristic getCharacteristic(UUID service, UUID uuid) {
        List<PadCharacteristic> list = services.get(service);
        if (list != null) {
            for (PadCharacteristic c : list) {
                if (c.uuid.equals(uuid)) {
                    return c;
                }
            }
        }
        return null;
    }

    public synchronized void removeCharacteristic(UUID service, UUID uuid) {
        List<PadCharacteristic> list = services.get(service);
        if (list != null) {
            list.removeIf(c -> c.uuid.equals(uuid));
        }
    }

    public synchronized void removeService(UUID service) {
        services.remove(service);
    }

    public void notifyClients(UUID service, UUID characteristic, byte[] value) {
        for (PadGattLink link : links) {
            link.notify(service, characteristic, value);
        }
    }

    /** The pad ends every GATT connection (the clients see status 19). */
    public void disconnectGatt() {
        for (PadGattLink link : links) {
            link.disconnect(PadGattLink.STATUS_PEER_TERMINATED);
        }
    }

    /** One advertisement, ADVERTISING_INTERVAL_MS from now, to the LE scans running then. */
    public void advertise() {
        postDelayed(() -> {
            BluetoothAdapter adapter = adapter();
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
                    if (scan.scanCallback() != null) {
                        deliver(scan.scanFilters(), scan.scanCallback());
                    }
                }
            }
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                callback.onLeScan(getDevice(), RSSI, scanRecord());
            }
        }, ADVERTISING_INTERVAL_MS);
    }

    synchronized List<BluetoothGattService> buildServices() {
        List<BluetoothGattService> built = new ArrayList<>();
        for (Map.Entry<UUID, List<PadCharacteristic>> entry : services.entrySet()) {
            BluetoothGattService service =
                    new BluetoothGattService(entry.getKey(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (PadCharacteristic model : entry.getValue()) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(model.uuid, model.properties, 0);
                if ((model.properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    c.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
                }
                service.addCharacteristic(c);
            }
            built.add(service);
        }
        return built;
    }

    void attach(BluetoothGatt gatt) {
        ShadowPadBluetoothGatt shadow = Shadow.extract(gatt);
        PadGattLink link = new PadGattLink(this, gatt, shadow.getGattCallback());
        shadow.link = link;
        links.add(link);
        link.open();
    }

    void removeLink(PadGattLink link) {
        links.remove(link);
    }

    private void calibrate(PadGattLink link, byte[] value) {
        if (value.length == 0 || value[0] != CALIBRATION_COMMAND || calibrationAnswer == CALIBRATION_SILENT) {
            return;
        }
        if (calibrationAnswer == CALIBRATION_DISCONNECT) {
            link.disconnect(PadGattLink.STATUS_PEER_TERMINATED);
        } else {
            link.notify(SHARK_SERVICE, CALIBRATION, new byte[] {(byte) calibrationAnswer});
        }
    }

    // ---- advertising ----

    void advertiseTo(ShadowBluetoothLeScanner scanner, List<ScanFilter> filters, ScanCallback callback) {
        postDelayed(() -> {
            if (isAdvertising() && scanner.getScanCallbacks().contains(callback)) {
                deliver(filters, callback);
            }
        }, ADVERTISING_INTERVAL_MS);
    }

    void advertiseTo(ShadowBluetoothAdapter adapter, BluetoothAdapter.LeScanCallback callback) {
        postDelayed(() -> {
            if (isAdvertising() && adapter.getLeScanCallbacks().contains(callback)) {
                callback.onLeScan(getDevice(), RSSI, scanRecord());
            }
        }, ADVERTISING_INTERVAL_MS);
    }

    private boolean isAdvertising() {
        return hidState != BluetoothProfile.STATE_CONNECTED;
    }

    private void deliver(List<ScanFilter> filters, ScanCallback callback) {
        ScanResult result = new ScanResult(getDevice(), ScanRecord.parseFromBytes(scanRecord()), RSSI,
                SystemClock.elapsedRealtimeNanos());
        if (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result))) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private byte[] scanRecord() {
        if (scanRecord != null) {
            return scanRecord;
        }
        byte[] localName = name.getBytes(StandardCharsets.UTF_8);
        byte[] maker = "SHARKPAD".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        out.write(localName.length + 1);
        out.write(0x09);
        out.write(localName, 0, localName.length);
        out.write(maker.length + 1);
        out.write(0xFF);
        out.write(maker, 0, maker.length);
        return out.toByteArray();
    }

    // ---- bond and HID ----

    BluetoothClass getBluetoothClass() {
        return new BluetoothClass(DEVICE_CLASS);
    }

    boolean createBond() {
        if (bondState != BluetoothDevice.BOND_NONE) {
            return false;
        }
        setBondState(BluetoothDevice.BOND_BONDING);
        post(() -> {
            if (bondState == BluetoothDevice.BOND_BONDING) {
                setBondState(BluetoothDevice.BOND_BONDED);
            }
        });
        return true;
    }

    boolean removeBond() {
        if (bondState == BluetoothDevice.BOND_NONE) {
            return false;
        }
        post(() -> {
            if (hidState != BluetoothProfile.STATE_DISCONNECTED) {
                setHidState(BluetoothProfile.STATE_DISCONNECTED);
                removeInputDevice();
            }
            for (PadGattLink link : links) {
                link.disconnect(PadGattLink.STATUS_LOCAL_TERMINATED);
            }
            setBondState(BluetoothDevice.BOND_NONE);
        });
        return true;
    }

    boolean hidConnect() {
        if (bondState != BluetoothDevice.BOND_BONDED || hidState != BluetoothProfile.STATE_DISCONNECTED) {
            return false;
        }
        setHidState(BluetoothProfile.STATE_CONNECTING);
        post(() -> {
            if (hidState == BluetoothProfile.STATE_CONNECTING) {
                addInputDevice();
                setHidState(BluetoothProfile.STATE_CONNECTED);
            }
        });
        return true;
    }

    int getHidState() {
        return hidState;
    }

    private void setBondState(int state) {
        int previous = bondState;
        bondState = state;
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, getDevice())
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    private void setHidState(int state) {
        int previous = hidState;
        hidState = state;
        broadcast(new Intent(BluetoothHidHost.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, getDevice())
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previous));
    }

    // ---- input device ----

    private void addInputDevice() {
        InputDevice.Builder builder = new InputDevice.Builder()
                .setId(inputDeviceId)
                .setName(name)
                .setVendorId(VENDOR_ID)
                .setProductId(productId)
                .setDescriptor(address)
                .setExternal(true)
                .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
        if (productId == PRODUCT_LEFT) {
            builder.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_JOYSTICK)
                    .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, STICK_FLAT, 0f, 0f)
                    .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1f, 1f, STICK_FLAT, 0f, 0f);
        } else {
            builder.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_MOUSE)
                    .addMotionRange(MotionEvent.AXIS_GENERIC_1, InputDevice.SOURCE_MOUSE, 0f, MOUSE_STICK_MAX, 0f, 0f, 0f)
                    .addMotionRange(MotionEvent.AXIS_GENERIC_2, InputDevice.SOURCE_MOUSE, 0f, MOUSE_STICK_MAX, 0f, 0f, 0f);
        }
        inputDevice = builder.build();
        shadowOf(inputManager()).addInputDevice(inputDevice);
        tellInputDeviceListeners(MSG_DEVICE_ADDED);
    }

    private void removeInputDevice() {
        shadowOf(inputManager()).removeInputDevice(inputDeviceId);
        inputDevice = null;
        tellInputDeviceListeners(MSG_DEVICE_REMOVED);
    }

    private void tellInputDeviceListeners(int what) {
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, what), ClassParameter.from(int.class, inputDeviceId));
    }

    /** A key press and release (source GAMEPAD | KEYBOARD), while the pad is HID-connected. */
    public void pressKey(int keyCode) {
        keyDown(keyCode);
        keyUp(keyCode);
    }

    public void keyDown(int keyCode) {
        sendKey(KeyEvent.ACTION_DOWN, keyCode);
    }

    public void keyUp(int keyCode) {
        sendKey(KeyEvent.ACTION_UP, keyCode);
    }

    /**
     * Left pad: the stick at x, y (-1..1), a joystick ACTION_MOVE with AXIS_X / AXIS_Y. Right pad:
     * its mouse stick at x, y (0..500, centre 250), a mouse ACTION_HOVER_MOVE with AXIS_GENERIC_1 /
     * AXIS_GENERIC_2; its pointer rests outside the window, so no view under it takes the hover.
     */
    public void moveStick(float x, float y) {
        Activity activity = resumedActivity();
        InputDevice device = inputDevice;
        if (device == null || activity == null) {
            return;
        }
        boolean left = productId == PRODUCT_LEFT;
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = left ? MotionEvent.TOOL_TYPE_UNKNOWN : MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        if (left) {
            coords.setAxisValue(MotionEvent.AXIS_X, x);
            coords.setAxisValue(MotionEvent.AXIS_Y, y);
        } else {
            coords.setAxisValue(MotionEvent.AXIS_X, -1f);
            coords.setAxisValue(MotionEvent.AXIS_Y, -1f);
            coords.setAxisValue(MotionEvent.AXIS_GENERIC_1, x);
            coords.setAxisValue(MotionEvent.AXIS_GENERIC_2, y);
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now,
                left ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_HOVER_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, inputDeviceId, 0,
                left ? InputDevice.SOURCE_JOYSTICK : InputDevice.SOURCE_MOUSE, 0);
        // Robolectric's InputEvent shadow answers getDevice() from what it is given
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(device);
        activity.dispatchGenericMotionEvent(event);
        event.recycle();
    }

    private void sendKey(int action, int keyCode) {
        Activity activity = resumedActivity();
        InputDevice device = inputDevice;
        if (device == null || activity == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(now, now, action, keyCode, 0, 0, inputDeviceId, 0, 0,
                InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD);
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(device);
        activity.dispatchKeyEvent(event);
    }

    private static Activity resumedActivity() {
        Collection<Activity> resumed =
                ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
        return resumed.isEmpty() ? null : resumed.iterator().next();
    }

    // ---- the world the pads are in ----

    private static synchronized Map<String, GamePad> pads() {
        Object application = RuntimeEnvironment.getApplication();
        if (application != world) {
            world = application;
            pads.clear();
            hidHost = new HidHostProfile();
            nextInputDeviceId = 100;
        }
        return pads;
    }

    /** The pad switched on with this address, or null. */
    public static synchronized GamePad find(String address) {
        return pads().get(address);
    }

    static synchronized List<GamePad> all() {
        return new ArrayList<>(pads().values());
    }

    static synchronized HidHostProfile hidHost() {
        pads();
        return hidHost;
    }

    static void post(Runnable r) {
        postDelayed(r, LATENCY_MS);
    }

    private static void postDelayed(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private static InputManager inputManager() {
        return RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
    }
}
