/*
 * Tracks connected input devices whose vendor id matches the gamepad vendor, keyed by device id,
 * and reports their combined name to the Handler given at construction. The constructor registers
 * for device callbacks, scans the devices already present and reports once if any matched. Each
 * later add of a matching device, or removal of a tracked one, updates the map and reports again.
 * The map is guarded by mDevicesListLock, and getDeviceList hands out copies.
 */
package com.mivarex.bsperipheral.gamepad;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.Comparator;

public class BsGamePadDeviceManager implements InputManager.InputDeviceListener {

    private static final String TAG = "BsGamePadDeviceManager";
    private static final boolean DEBUG = true;

    private InputManager mIm;

    private Context mContext;
    private Handler mHandler;

    // mDevicesList 使用Object进行同步
    private Object mDevicesListLock = new Object();
    private ArrayMap<Integer, InputDevice> mDevicesList = new ArrayMap<>();

    public BsGamePadDeviceManager(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;

        mIm = (InputManager)mContext.getSystemService(Context.INPUT_SERVICE);
        // new Handler() binds the device callbacks to the constructing thread's Looper, so that
        // thread must have one.
        mIm.registerInputDeviceListener(this, new Handler());

        for (int i = 0; i < mIm.getInputDeviceIds().length; i++) {
            InputDevice device = mIm.getInputDevice(mIm.getInputDeviceIds()[i]);
            if (!checkBsGamePadDevice(device)) {
                continue;
            }

            synchronized (mDevicesListLock) {
                mDevicesList.put(device.getId(), device);
            }
        }
        // With no matching pad at start nothing is sent.
        if (!mDevicesList.isEmpty()) {
            sendDeviceChanged();
        }
    }

    /**
     * Hands the control manager the connected pads' name (message 1), or null when none is left.
     */
    private void sendDeviceChanged() {
        String name = getDeviceListName();
        mHandler.obtainMessage(Constant.MSG_CHANGE_DEVICE, name.isEmpty() ? null : name).sendToTarget();
    }

    public ArrayList<InputDevice> getDeviceList() {
        synchronized (mDevicesListLock) {
            return new ArrayList<>(mDevicesList.values());
        }
    }

    /**
     * Sorts a copy by product id and joins the known names with "-", so pads with the first and
     * third product ids give BS_GAMEPAD1_DEVICENAME + "-" + BS_GAMEPAD3_DEVICENAME whatever order
     * they connected in. An unknown product id adds no name, though the separators around it
     * remain; an empty list gives "", which sendDeviceChanged sends as null.
     */
    public String getDeviceListName() {
        String name = "";

        ArrayList<InputDevice> devices = getDeviceList();
        // 按照productId将devices进行排序
        devices.sort(new Comparator<InputDevice>() {
            @Override
            public int compare(InputDevice inputDevice, InputDevice t1) {
                return inputDevice.getProductId() - t1.getProductId();
            }
        });

        for (int i = 0; i < devices.size(); i++) {
            InputDevice device = devices.get(i);
            if (i != 0) {
                name += "-";
            }

            switch (device.getProductId()) {
                case Constant.BS_GAMEPAD1_PRODUCT_ID:
                    name += Constant.BS_GAMEPAD1_DEVICENAME;
                    break;

                case Constant.BS_GAMEPAD2_PRODUCT_ID:
                    name += Constant.BS_GAMEPAD2_DEVICENAME;
                    break;

                case Constant.BS_GAMEPAD3_PRODUCT_ID:
                    name += Constant.BS_GAMEPAD3_DEVICENAME;
                    break;
            }

            Log.d(TAG, "name = " + name);
        }

        return name;
    }

    public void reserveInputDevice(int id, int keyCode) {}

    /**
     * Matching uses the vendor id alone, so any product from that vendor is tracked, not just the
     * three named ones.
     */
    private boolean checkBsGamePadDevice(InputDevice device) {
        if (device == null) {
            return false;
        }

        if (device.getVendorId() == Constant.BS_GAMEPAD_VENDOR_ID) {
            return true;
        }

        return false;
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        InputDevice device = mIm.getInputDevice(deviceId);
        if (DEBUG) Log.d(TAG, "onInputDeviceAdded : device = " + device);

        if (!checkBsGamePadDevice(device)) {
            return;
        }

        synchronized (mDevicesListLock) {
            mDevicesList.put(device.getId(), device);
        }
        sendDeviceChanged();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        // Only ids already in the map are acted on, so removing any other device sends nothing.
        InputDevice device = mDevicesList.get(deviceId);
        if (DEBUG) Log.d(TAG, "onInputDeviceRemoved : device = " + device);

        if (device == null) {
            return;
        }

        synchronized (mDevicesListLock) {
            mDevicesList.remove(deviceId);
        }
        sendDeviceChanged();
    }

    /**
     * Changes to a tracked device are ignored; the map keeps the InputDevice captured when it was
     * added.
     */
    @Override
    public void onInputDeviceChanged(int deviceId) {

    }
}
