/*
 * Starts crash reporting, usage statistics and the shared-preferences helper when the process
 * starts. It then asks the peripheral library once whether a right gamepad is supported, caches
 * the answer, and sets up the right-gamepad control manager only when it is.
 */
package com.mivarex.gamecontroller;

import android.app.Application;

import com.mivarex.bsperipheral.gamepad.BsGamePadControlManager;
import com.mivarex.bsperipheral.gamepad.reflectClass.BsGamePadManager;
import com.mivarex.bsperipheral.utils.SpUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class MyApplication extends Application {

    public static final boolean DEBUG = false;
    public static final String APPID = "YOUR_BUGLY_APP_ID";
    public static final String MI_APPID = "YOUR_MI_APP_ID";
    public static final String MI_APPKEY = "YOUR_MI_APP_KEY";

    /**
     * Read through supportRightGamePad and false until onCreate has run.
     */
    private static boolean mSupportRightGamePad = false;

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.initCrashReport(getApplicationContext(), APPID, DEBUG);
        MiStatInterface.initialize(this, MI_APPID, MI_APPKEY, null);
        SpUtils.init(this);

        // The answer is cached so later checks do not query the peripheral manager again.
        mSupportRightGamePad = BsGamePadManager.getInstance(this).supportRightGamepad();
        if (supportRightGamePad()) {
            BsGamePadControlManager.getInstance().init(this);
        }
    }

    public static boolean supportRightGamePad () {
        return mSupportRightGamePad;
    }

}
