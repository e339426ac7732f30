/*
 * Gets the platform InputManager by calling its static getInstance through a class looked up by
 * name, then calls pointer and device methods on it by name through MethodUtils. Each helper that
 * makes such a call catches and prints any Throwable. A failure therefore leaves the pointer
 * untouched or, for isInputDeviceEnabled, yields false. The enable, disable and hideGamePad
 * methods have empty bodies.
 */
package com.mivarex.bsperipheral.gamepad.reflectClass;

import android.util.Log;

import com.mivarex.base.reflectUtils.MethodUtils;

public class InputManager {

    public static void disableInputDevice(int recentDevice) {

    }

    public static void enableInputDevice(int deviceId) {

    }
    private static final String TAG = "InputManager";

    /**
     * Returns null when the class or its getInstance cannot be resolved; callers cast the result
     * without a null check and rely on their own catch blocks.
     */
    public static Object getInputManager()
    {
        try {

            Class inputManagerClass = Class.forName("android.hardware.input.InputManager");
            return MethodUtils.invokeStaticMethod(inputManagerClass,"getInstance");
        } catch (Throwable throwable) {
              throwable.printStackTrace();
        }
        return null;
    }

    public static void setPointerVisibility(boolean enable)
    {
        try {

          Log.d(TAG,"setPointerVisibility : enable = " + enable);
          android.hardware.input.InputManager inputManager = (android.hardware.input.InputManager) getInputManager();
          MethodUtils.invokeMethod(inputManager,"setPointerVisibility",enable);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static void tryPointerSpeed(int value)
    {
        try {

            Log.d(TAG,"tryPointerSpeed : speed = " + value);
            android.hardware.input.InputManager inputManager = (android.hardware.input.InputManager) getInputManager();
            MethodUtils.invokeMethod(inputManager,"tryPointerSpeed",value);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    public static boolean isInputDeviceEnabled(int deviceId)
    {
        boolean result = false;

        try {
            Log.d(TAG,"isInputDeviceEnabled : id = " + deviceId);
            android.hardware.input.InputManager inputManager = (android.hardware.input.InputManager) getInputManager();
            // If the call returns null, unboxing to boolean throws NullPointerException, which is
            // caught, so result keeps its false default.
            result = (Boolean)MethodUtils.invokeMethod(inputManager,"isInputDeviceEnabled",deviceId);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return result;
    }


    public static void hideGamePad(boolean hide)
    {

    }
}
