/*
 * Stand-in part of the gamepads (see GamePad): a pad's firmware-update (DFU) target, the Realsil OTA
 * protocol the app's OTAManager / DfuHelper / GattDfuThread speak (UUIDs and layouts as in
 * OtaProfile, DfuProfile, OtaDeviceInfo). PadDfuTarget.addTo(pad) gives the pad, in its OTA
 * service, the enter-OTA and device-info characteristics (device info: IC type 3, BEE1 images, no
 * buffer check, no AES).
 * A write of 01 to enter-OTA puts the pad in OTA mode: it drops that GATT link, adds the DFU service
 * (control point + data) and advertises its address under company 93 until a client sends a DFU
 * command. Commands on the control point are answered by notifications 10 <opcode> <status>; the
 * header of "start DFU" and the data packets make the received image (getReceivedImage); "validate"
 * accepts it when the payload length is the header's size * 4 (rejectImages(true): never); 04
 * (activate) and 05 (reset) drop the link and leave OTA mode, 04 after a valid image activates it.
 */
package com.mivarex.gamecontroller.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

public class PadDfuTarget {
    private static final UUID ENTER_OTA = UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO = UUID.fromString("0000ffc6-0000-1000-8000-00805f9b34fb");
    private static final UUID DFU_SERVICE = UUID.fromString("0000d0f0-3c17-d293-8e48-14fe2e4da212");
    private static final UUID DFU_DATA = UUID.fromString("0000d0f1-3c17-d293-8e48-14fe2e4da212");
    private static final UUID DFU_CONTROL_POINT = UUID.fromString("0000d0f2-3c17-d293-8e48-14fe2e4da212");

    private static final int HEADER_SIZE = 12;
    private static final int COMPANY_ID = 93;
    private static final byte SUCCESS = 0x01;
    private static final byte NOT_SUPPORTED = 0x02;
    private static final byte CRC_ERROR = 0x05;

    private final GamePad pad;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean otaMode;
    private volatile boolean clientBack;
    private volatile boolean rejectImages;
    private volatile boolean validated;
    private volatile byte[] activatedImage;

    private PadDfuTarget(GamePad pad) {
        this.pad = pad;
    }

    public static PadDfuTarget addTo(GamePad pad) {
        PadDfuTarget target = new PadDfuTarget(pad);
        pad.addCharacteristic(GamePad.OTA_SERVICE, ENTER_OTA, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE).onWrite(target::enterOta);
        pad.addCharacteristic(GamePad.OTA_SERVICE, DEVICE_INFO, BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue(new byte[] {3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        return target;
    }

    /** true: "validate" answers CRC error (05) for every image, as a pad refusing it. */
    public PadDfuTarget rejectImages(boolean reject) {
        rejectImages = reject;
        return this;
    }

    public boolean isInOtaMode() {
        return otaMode;
    }

    /** The 12 header bytes of "start DFU" followed by every data packet, since the last "start DFU". */
    public synchronized byte[] getReceivedImage() {
        return received.toByteArray();
    }

    /** The image the pad validated and activated, or null. */
    public byte[] getActivatedImage() {
        return activatedImage;
    }

    private void enterOta(PadGattLink link, byte[] value) {
        if (otaMode || !Arrays.equals(value, new byte[] {0x01})) {
            return;
        }
        otaMode = true;
        clientBack = false;
        pad.addCharacteristic(DFU_SERVICE, DFU_CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY).onWrite(this::command);
        pad.addCharacteristic(DFU_SERVICE, DFU_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                .onWrite(this::data);
        pad.setScanRecord(otaAdvertisement());
        link.disconnect(0);
        advertise();
    }

    private void advertise() {
        if (otaMode && !clientBack) {
            pad.advertise();
            new Handler(Looper.getMainLooper()).postDelayed(this::advertise, GamePad.ADVERTISING_INTERVAL_MS);
        }
    }

    // flags, then manufacturer data of company 93: the pad's address, most significant byte first
    private byte[] otaAdvertisement() {
        String[] parts = pad.getAddress().split(":");
        byte[] record = new byte[3 + 4 + parts.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (3 + parts.length);
        record[4] = (byte) 0xFF;
        record[5] = (byte) COMPANY_ID;
        record[6] = (byte) (COMPANY_ID >> 8);
        for (int i = 0; i < parts.length; i++) {
            record[7 + i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return record;
    }

    private void command(PadGattLink link, byte[] value) {
        clientBack = true;
        if (value.length == 0) {
            return;
        }
        switch (value[0]) {
            case 0x09: // report OTA function version: no buffer check
                reply(link, 0x09, NOT_SUPPORTED);
                break;
            case 0x06: // report target image info: a fresh start, no resume offset
                reply(link, 0x06, SUCCESS);
                break;
            case 0x01: // start DFU with the image header
                synchronized (this) {
                    received.reset();
                    received.write(value, 1, Math.min(HEADER_SIZE, value.length - 1));
                }
                validated = false;
                reply(link, 0x01, SUCCESS);
                break;
            case 0x03: // validate
                validated = !rejectImages && isComplete();
                reply(link, 0x03, validated ? SUCCESS : CRC_ERROR);
                break;
            case 0x04: // activate and reset
                if (validated) {
                    activatedImage = getReceivedImage();
                }
                leaveOta(link);
                break;
            case 0x05: // reset
                leaveOta(link);
                break;
            default: // 0x07 connection parameters, 0x02 receive image: no reply
                break;
        }
    }

    private synchronized void data(PadGattLink link, byte[] value) {
        received.write(value, 0, value.length);
    }

    private synchronized boolean isComplete() {
        byte[] image = received.toByteArray();
        if (image.length < HEADER_SIZE) {
            return false;
        }
        int words = (image[8] & 0xff) | ((image[9] & 0xff) << 8);
        return image.length - HEADER_SIZE == words * 4;
    }

    private void reply(PadGattLink link, int opcode, byte status) {
        link.notify(DFU_SERVICE, DFU_CONTROL_POINT, new byte[] {0x10, (byte) opcode, status});
    }

    private void leaveOta(PadGattLink link) {
        otaMode = false;
        pad.removeService(DFU_SERVICE);
        pad.setScanRecord(null);
        link.disconnect(0);
    }
}
