/*
 * Keeps process-wide runtime state in one lazily created object: whether a game is running,
 * gamepad connection and visibility, whether a call is in progress, and the app id and package
 * name of the current acceleration item. Callers reach it through getInstance and share every
 * field through plain getters and setters. getGamePadName reads the bonded Bluetooth devices and
 * builds a single "|"-joined string from a sorted name list.
 */
package com.mivarex.bsperipheral.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Set;

public class StateMachine {

    private static final String TAG = "GameDock" + StateMachine.class.getSimpleName();

    /**
     * Created on the first getInstance call and returned by every later call; the private
     * constructor keeps it the only instance.
     */
    private static StateMachine INSTANCE;

    /**
     * Stays null until setContext is called, so getContext returns null before then.
     */
    private Context mContext;
    private String packageName;

    private boolean isGamePadConnected;

    public boolean isCalling() {
        return isCalling;
    }

    public void setCalling(boolean calling) {
        isCalling = calling;
    }

    /**
     * Starts false and changes only through setCalling.
     */
    private boolean isCalling = false;
    private boolean isGamePadShown = false;
    private boolean isGameRunning;

    public boolean isGameCenterLeft() {
        return isGameCenterLeft;
    }

    private boolean isGameCenterLeft = false;


    private String currentAccSpeedAppId;   //加速界面传过来的当前项目动作对应的AppId

    private String currentAccSpeedPackageName;   //加速界面传过来的当前项目动作对应的PackageName

    private StateMachine() {

    }

    /**
     * The null check creates the instance once; every later call returns that same object.
     */
    public static StateMachine getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new StateMachine();
        }
        return INSTANCE;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isGamePadConnected() {
        return isGamePadConnected;
    }

    public void setGamePadConnected(boolean gamePadConnected) {
        this.isGamePadConnected = gamePadConnected;
    }

    public boolean isGamePadShown() {
        return isGamePadShown;
    }

    public void setGamePadShown(boolean gamePadShown) {
        this.isGamePadShown = gamePadShown;
    }

    public boolean isGameRunning() {
        return isGameRunning;
    }

    public void setGameRunning(boolean gameRunning) {
        this.isGameRunning = gameRunning;
    }

    public String getGamePadName() {
        Set<BluetoothDevice> deviceSet = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        ArrayList<String> deviceNames = new ArrayList<String>();
        for (BluetoothDevice bondedDevice : deviceSet) {
        }
        // Lists of zero or one name need no ordering, so sorting runs only for two or more.
        if (deviceNames.size() > 1) {
            deviceNames.sort(new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    // Natural String order, so names sort case-sensitively, with uppercase before
                    // lowercase.
                    return s.compareTo(t1);
                }
            });
        }
        StringBuilder builder = new StringBuilder();
        for (String device : deviceNames) {
            // The separator goes before each name except the first, e.g. ["a","b","c"] gives
            // "a|b|c" with no trailing "|", and an empty list gives "".
            if (builder.length() != 0) {
                builder.append("|");
            }
            builder.append(device);
        }
        return builder.toString();
    }

    public String getCurrentAccSpeedAppId() {
        return currentAccSpeedAppId;
    }

    public void setCurrentAccSpeedAppId(String currentAccSpeedAppId) {
        this.currentAccSpeedAppId = currentAccSpeedAppId;
    }

    public String getCurrentAccSpeedPackageName() {
        return currentAccSpeedPackageName;
    }

    public void setCurrentAccSpeedPackageName(String currentAccSpeedPackageName) {
        this.currentAccSpeedPackageName = currentAccSpeedPackageName;
    }

}
