/*
 * Places the gamepad settings entrance view and the key map view on screen through WindowManager.
 * It moves function-key bytes between those views, the gamepad (through the Bluetooth manager of
 * BsGamePadControlManager) and SharedPreferences. setDevice reads any keys saved for the device
 * and sends them to the gamepad, or requests keys from the gamepad when none are stored. Bytes
 * that arrive are kept in mFunctionKeys and handed to whichever view exists. GATT mode is switched
 * off when either view is added and back on when it is removed, and a screen-off broadcast closes
 * both views.
 */
package com.mivarex.gamecontroller.gamepad.forpubgmhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.mivarex.base.utils.ViewUtils;
import com.mivarex.gamecontroller.R;
import com.mivarex.gamecontroller.gamepad.BsGamePadControlManager;
import com.mivarex.gamecontroller.gamepad.Constant;

import java.nio.charset.StandardCharsets;

public class GamePadSettingsWindowManager implements GamePadSettingsEntranceView.OnGamePadEntranceClickListener, GamePadSettingsKeyMapView.OnGamePadDetailsClickListener {
    public static final String TAG = GamePadSettingsWindowManager.class.getSimpleName();

    private WindowManager mWindowManager;
    private GamePadSettingsEntranceView mGamePadSettingsEntranceView;
    private GamePadSettingsKeyMapView mGamePadSettingsKeyMapView;
    private InputManager mInputManager;
    private Context mContext;
    private byte[] mFunctionKeys;
    private String mBtDevice;

    private int mBattery;
    private BsGamePadControlManager mManager;
    private BroadcastReceiver mReceiver;

    public GamePadSettingsWindowManager(Context context, BsGamePadControlManager manager) {
        mContext = context;
        mInputManager = mContext.getSystemService(InputManager.class);
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mManager = manager;
        // Level passed to the entrance view until setBattery is called.
        mBattery = 100;

        // On screen off, both windows are closed. The receiver is registered on the application
        // context rather than on mContext.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    closeGamePadEntranceView();
                    closeGamePadKeyMapView();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.getApplicationContext().registerReceiver(mReceiver, filter);
    }

    public void setDevice(String device) {
        mBtDevice = device;
        // With no device nothing is loaded, and mBtDevice stays null.
        if (mBtDevice == null)
            return;
        SharedPreferences preferences = mContext.getSharedPreferences(Constant.SP_GAME_PAD, Context.MODE_PRIVATE);
        // The key is the device name plus a suffix, which is the same key saveModify writes.
        String functionKeys = preferences.getString(mBtDevice + Constant.SP_TENCENT_GATT_KEY_MAP_SUFFIX, "");
        if(functionKeys.isEmpty())
            mManager.getBluetoothManager().getFunctionKeyFromGamePad();
        else{
            // The stored string is the saved byte array decoded as ISO-8859-1, which maps every
            // byte to one char, and getBytes encodes it back to the same bytes.
            mFunctionKeys = functionKeys.getBytes(StandardCharsets.ISO_8859_1);
            mManager.getBluetoothManager().sendFunctionKeyForPubgTencent(mFunctionKeys);
        }
    }

    /**
     * Without an entrance view the bytes are only kept; showGamePadSettings passes them in the
     * next time it inflates that view.
     */
    public void getFunctionKeys(byte[] functionKeys){
        mFunctionKeys = functionKeys;
        if (mGamePadSettingsEntranceView != null) {
            Log.d(TAG, "functionKeys = " + functionKeys.length);
            mGamePadSettingsEntranceView.getFunctionKeys(mFunctionKeys);
        }
    }

    public boolean isEntranceViewShown() {
        return mGamePadSettingsEntranceView != null && mGamePadSettingsEntranceView.isAttachedToWindow();
    }

    public boolean isKeyMapViewShown() {
        return mGamePadSettingsKeyMapView != null && mGamePadSettingsKeyMapView.isAttachedToWindow();
    }

    /**
     * Rebuilds the open key map view with the default keys and marks it reset. Closing it then
     * saves these defaults through closeGamePadDetailsView.
     */
    public void getDefaultFunctionKeys(byte[] functionKeys) {
        mFunctionKeys = functionKeys;
        if (mGamePadSettingsKeyMapView != null) {
            mGamePadSettingsKeyMapView.getFunctionKeys(mFunctionKeys);
            mGamePadSettingsKeyMapView.setResetFlag();
        }
    }

    public void setBattery(int battery) {
        mBattery = battery;
        if(mGamePadSettingsEntranceView != null){
            mGamePadSettingsEntranceView.setBattery(mBattery);
        }
    }

    public void showGamePadSettings() {
        // The view is inflated once and reused until removeGamePadSettingsView drops it.
        if(mGamePadSettingsEntranceView == null){
            mGamePadSettingsEntranceView = (GamePadSettingsEntranceView)View.inflate(mContext, R.layout.game_pad_settings_entrance_view_layout, null);
            mGamePadSettingsEntranceView.setOnGamePadEntranceClickListener(this);
            mGamePadSettingsEntranceView.setBattery(mBattery);
            mGamePadSettingsEntranceView.getFunctionKeys(mFunctionKeys);
            mGamePadSettingsEntranceView.setBtDevice(mBtDevice);
        }
        if( !mGamePadSettingsEntranceView.isAttachedToWindow()){
            WindowManager.LayoutParams wmParams = ViewUtils.getLayoutParams();
            mGamePadSettingsEntranceView.setFocusable(true);
            mGamePadSettingsEntranceView.setFocusableInTouchMode(true);
            mGamePadSettingsEntranceView.requestFocus();
            // The view is added with focus requested. FLAG_NOT_FOCUSABLE is then cleared and the
            // layout updated, so the window can take input focus.
            mWindowManager.addView(mGamePadSettingsEntranceView, wmParams);
            ViewUtils.setFullscreen(mGamePadSettingsEntranceView);
            wmParams.flags = wmParams.flags & (~android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            mWindowManager.updateViewLayout(mGamePadSettingsEntranceView, wmParams);
            mManager.getBluetoothManager().enableGattMode(false);
        }
    }

    public void removeGamePadSettingsView() {
        if (mGamePadSettingsEntranceView != null &&
                mGamePadSettingsEntranceView.isAttachedToWindow()) {
            mWindowManager.removeView(mGamePadSettingsEntranceView);
            // Dropping the reference makes the next show inflate a new view with the current keys
            // and battery level.
            mGamePadSettingsEntranceView = null;
            mManager.getBluetoothManager().enableGattMode(true);
        }
    }

    @Override
    public void closeGamePadEntranceView() {
        removeGamePadSettingsView();
    }

    @Override
    public void restoreDefault() {
        // Only sends the request to the gamepad; no view or stored state changes here.
        mManager.getBluetoothManager().getDefaultFunctionKeyFromGamePad();
    }

    @Override
    public void saveModify() {
        // Needs the key map view to exist. The packed bytes are sent to the gamepad, stored as an
        // ISO-8859-1 string under the key setDevice reads, and then the window closes.
        mFunctionKeys = mGamePadSettingsKeyMapView.getSelectedFunctionKeys();
        mManager.getBluetoothManager().sendFunctionKeyForPubgTencent(mFunctionKeys);
        SharedPreferences preferences = mContext.getSharedPreferences(Constant.SP_GAME_PAD, Context.MODE_PRIVATE);
        String spKey = mBtDevice + Constant.SP_TENCENT_GATT_KEY_MAP_SUFFIX;
        preferences.edit().putString(spKey, new String(mFunctionKeys, StandardCharsets.ISO_8859_1)).apply();
        closeGamePadKeyMapView();
    }

    public void closeGamePadKeyMapView() {
        if (mGamePadSettingsKeyMapView != null &&
                mGamePadSettingsKeyMapView.isAttachedToWindow()) {
            mWindowManager.removeView(mGamePadSettingsKeyMapView);
            mGamePadSettingsKeyMapView = null;
            mManager.getBluetoothManager().enableGattMode(true);
        }
    }

    @Override
    public void closeGamePadDetailsView() {
        // After a restore, the defaults are saved on close. Otherwise, changes made in the grid
        // are discarded.
        if (mGamePadSettingsKeyMapView.isReset()) {
            saveModify();
        } else {
            closeGamePadKeyMapView();
        }
    }

    @Override
    public void showGamePadDetailsView(int selectedType) {
        // Removing the entrance view turns GATT mode on, and adding this view below turns it off
        // again.
        removeGamePadSettingsView();
        if(mGamePadSettingsKeyMapView == null){
            mGamePadSettingsKeyMapView = (GamePadSettingsKeyMapView)View.inflate(mContext, R.layout.game_pad_settings_details_view_layout, null);
            mGamePadSettingsKeyMapView.setOnGamePadDetailsClickListener(this);
            // Keys must be loaded before setSelectedKeyBean, which does nothing while there are no
            // beans.
            mGamePadSettingsKeyMapView.getFunctionKeys(mFunctionKeys);
            mGamePadSettingsKeyMapView.setSelectedKeyBean(selectedType);
            mGamePadSettingsKeyMapView.setBtDevice(mBtDevice);
        }
        if(!mGamePadSettingsKeyMapView.isAttachedToWindow()) {
            WindowManager.LayoutParams wmParams = ViewUtils.getLayoutParams();
            mGamePadSettingsKeyMapView.setFocusable(true);
            mGamePadSettingsKeyMapView.setFocusableInTouchMode(true);
            mGamePadSettingsKeyMapView.requestFocus();
            mWindowManager.addView(mGamePadSettingsKeyMapView, wmParams);
            ViewUtils.setFullscreen(mGamePadSettingsKeyMapView);
            wmParams.flags = wmParams.flags & (~android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            mWindowManager.updateViewLayout(mGamePadSettingsKeyMapView, wmParams);
            mManager.getBluetoothManager().enableGattMode(false);
        }
    }
}
