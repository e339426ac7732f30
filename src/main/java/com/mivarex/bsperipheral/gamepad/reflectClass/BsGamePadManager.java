/*
 * Wraps the system service registered under the name "bsgamepad" in a process-wide singleton. It
 * forwards gamepad key, key-map, mouse and rotation settings to that service by method name
 * through MethodUtils. The constructor fetches the service object once, and every call shares it.
 * Each forwarding method returns at once when the object is null, and prints and swallows any
 * Throwable, so a missing service or method shows up only in the log. supportRightGamepad lets
 * callers check for the setMouseSensitivity overload before relying on it.
 */
package com.mivarex.bsperipheral.gamepad.reflectClass;

import android.content.Context;
import android.util.Log;

import com.mivarex.base.reflectUtils.MethodUtils;

import java.lang.reflect.Method;
import java.util.BitSet;

public class BsGamePadManager {

    private static final String TAG = BsGamePadManager.class.getSimpleName();
    /**
     * Created lazily by getInstance and never reassigned afterwards, so it keeps the first
     * caller's Context for the life of the process.
     */
    private static BsGamePadManager mInstance;
    private Object mBsGamePadServiceObj;
    private Context mCtx;

    public static final int FLAG_NONE = 0;
    public static final int FLAG_MOUSE_SWITCH_KEY = 1;
    public static final int FLAG_MOUSE_QUICK_SWITCH_KEY = 2;
    public static final int FLAG_MOUSE_DRAG_KEY = 3;

    /**
     * Only the first call's ctx is used; later calls return the same instance and ignore their
     * argument.
     */
    public static final BsGamePadManager getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new BsGamePadManager(ctx);
        }
        return mInstance;
    }

    private BsGamePadManager(Context ctx) {
        mCtx = ctx;
        // Context.getSystemService returns null for a name with no registered service, which turns
        // every wrapper below into a no-op.
        mBsGamePadServiceObj = mCtx.getSystemService(getBsGamePadManagerStr());
    }

    public void addKey(int productId, int keyCode) {
        try {
            if (mBsGamePadServiceObj == null) return;

            MethodUtils.invokeMethod(mBsGamePadServiceObj, "addKey", productId, keyCode);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void setKeyFlag(int productId, int keyCode, int flag) {
        try {
            if (mBsGamePadServiceObj == null) return;
            // The service-side method is named setMouseKey, so the flag is forwarded unchanged
            // under a different name than this wrapper's.
            MethodUtils.invokeMethod(mBsGamePadServiceObj, "setMouseKey", productId, keyCode, flag);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void loadKey() {
        try {
            if (mBsGamePadServiceObj == null) return;
            MethodUtils.invokeMethod(mBsGamePadServiceObj, "loadKey");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    private String getBsGamePadManagerStr() {
        return "bsgamepad";
    }

    public void addKeyMap(BitSet keys, float x, float y, float radius, int extra) {
        try {
            if (mBsGamePadServiceObj == null) return;
            MethodUtils.invokeMethod(mBsGamePadServiceObj, "addKeyMap", keys, x, y, radius, extra);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void setMode(BitSet keys, int mode) {
        try {
            if (mBsGamePadServiceObj == null) return;
            MethodUtils.invokeMethod(mBsGamePadServiceObj, "setMode", keys, mode);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The two floats go vertical first, then horizontal, matching the (int, int, float, float)
     * signature that supportRightGamepad probes for.
     */
    public void setMouseSensitivity(int productId, int keyCode, float verticalSensitivity,float horizontalSensitivity) {
        try {
            if (mBsGamePadServiceObj == null) return;
            MethodUtils.invokeMethod(mBsGamePadServiceObj, "setMouseSensitivity",
                    productId, keyCode, verticalSensitivity, horizontalSensitivity);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void loadKeyMap(boolean moveApp,boolean isWolf) {
        try {
            if (mBsGamePadServiceObj == null) return;
            MethodUtils.invokeMethod(mBsGamePadServiceObj, "loadKeyMap", moveApp, isWolf);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void setDeviceRotation(int productId,int rotation) {
        try {
            if (mBsGamePadServiceObj == null) return;
            MethodUtils.invokeMethod(mBsGamePadServiceObj, "setDeviceRotation", productId, rotation);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void unloadKeyMap(boolean allDevices) {
        try {
            if (mBsGamePadServiceObj == null) return;
            MethodUtils.invokeMethod(mBsGamePadServiceObj, "unloadKeyMap", allDevices);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void setAppSwitch(boolean game) {
        try {
            if (mBsGamePadServiceObj == null) return;
            MethodUtils.invokeMethod(mBsGamePadServiceObj, "setAppSwitch", game);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Returns true only when the service object's class exposes a public setMouseSensitivity(int,
     * int, float, float). Otherwise getMethod throws NoSuchMethodException, which is caught and
     * turned into false, as is a null service.
     */
    public boolean supportRightGamepad() {
        try {
            if (mBsGamePadServiceObj == null) return false;
            Method setMouseSensitivity = mBsGamePadServiceObj.getClass().getMethod("setMouseSensitivity",
                    int.class, int.class, float.class,float.class);
            // Logs the resolved signature, so the log shows which overload was found.
            Log.d(TAG,setMouseSensitivity.toString());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return false;
        }
        return true;
    }
}
