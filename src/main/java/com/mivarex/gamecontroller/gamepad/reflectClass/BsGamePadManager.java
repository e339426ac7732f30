/*
 * Reaches a system service registered under the name "bsgamepad" and forwards key-map calls to it
 * by method name through reflection. One shared instance holds the service object looked up when
 * it is built. Each forwarding method returns quietly when the service is absent and prints, then
 * swallows, any failure, so callers get no sign that a call did nothing.
 */
package com.mivarex.gamecontroller.gamepad.reflectClass;

import android.content.Context;

import com.mivarex.base.reflectUtils.MethodUtils;

public class BsGamePadManager {
    private static final String TAG = "BsGamePadManager";
    /**
     * Shared instance built by the first getInstance call; its context and service lookup are kept
     * for the life of the process.
     */
    private static BsGamePadManager mInstance = null;
    private Context mCtx;
    private Object mBsGamePadServiceObj;

    private BsGamePadManager(Context ctx) {
        mCtx = ctx;
        // getSystemService returns null for a name the platform does not know, which turns every
        // forwarding method below into a no-op.
        mBsGamePadServiceObj = mCtx.getSystemService(getBsGamePadManagerStr());
    }

    public boolean supportBsGamePad() {
        // Checks the shared instance rather than this object, so it also reports false before
        // getInstance has ever been called.
        return (mInstance != null && mInstance.mBsGamePadServiceObj != null);
    }

    public static final BsGamePadManager getInstance(Context ctx) {
        // Only the first caller's context is used; contexts passed to later calls are ignored.
        if(mInstance == null) {
            mInstance = new BsGamePadManager(ctx);
        }
        return mInstance;
    }

    public void addKeyMap(int touchMask, float x, float y, float radiusOrWidth) {
        try {
            if(mBsGamePadServiceObj == null) {
                return;
            }
            // The three floats are boxed to Float and touchMask is autoboxed to Integer, because
            // the reflective call takes its arguments as objects.
            MethodUtils.invokeMethod(mBsGamePadServiceObj, "addKeyMap", touchMask, Float.valueOf(x), Float.valueOf(y), Float.valueOf(radiusOrWidth) );
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void setAppSwitch(boolean enable) {
        try {
            if(mBsGamePadServiceObj == null) {
                return;
            }
            MethodUtils.invokeMethod(mBsGamePadServiceObj, "setAppSwitch", enable);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void loadKeyMap(boolean moveApp, int gamePadRotation) {
        try {
            if(mBsGamePadServiceObj == null) {
                return;
            }
            MethodUtils.invokeMethod(mBsGamePadServiceObj, "loadKeyMap", moveApp, gamePadRotation);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void unloadKeyMap() {
        try {
            if(mBsGamePadServiceObj == null) {
                return;
            }
            MethodUtils.invokeMethod(mBsGamePadServiceObj, "unloadKeyMap");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public String getBsGamePadManagerStr() {
        return "bsgamepad";
    }
}
