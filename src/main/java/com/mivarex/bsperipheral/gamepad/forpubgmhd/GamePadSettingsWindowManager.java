/*
 * Manages two overlay windows for gamepad settings, an entrance view and a key map view, adding
 * each to the WindowManager at most once at a time. It keeps the current function-key records,
 * device list, battery levels and device name, and hands them to each view when it is shown.
 * Mappings are sent through the control manager's Bluetooth manager and saved per device in
 * SharedPreferences, and setDevice resends a saved map. The views call back through the two
 * listener interfaces, each transition is reported through ActionListener, and a screen-off
 * broadcast closes both windows.
 */
package com.mivarex.bsperipheral.gamepad.forpubgmhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.mivarex.bsperipheral.gamepad.BsGamePadControlManager;
import com.mivarex.bsperipheral.gamepad.Constant;
import com.mivarex.bsperipheral.utils.LogUtils;
import com.mivarex.bsperipheral.utils.ViewUtils;
import com.mivarex.gamecontroller.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class GamePadSettingsWindowManager implements GamePadSettingsEntranceView.OnGamePadEntranceClickListener,GamePadSettingsKeyMapView.OnGamePadDetailsClickListener {
	public static final String TAG = "GamePadSettingsWindowManager";
	private Context mContext;
	private WindowManager mWindowManager;
	private GamePadSettingsEntranceView mGamePadSettingsEntranceView;
	private GamePadSettingsKeyMapView mGamePadSettingsKeyMapView;
	private byte[] mFunctionKeys;
	private String mBtDevice;
	private BsGamePadControlManager mManager;
	/**
	 * Last known battery level per device, replayed onto each newly shown entrance view.
	 */
	private ArrayMap<String, Integer> mDeviceBatteryMapper = new ArrayMap<>();

	private ArrayList<String> mDeviceList = new ArrayList<>();

	private ActionListener mActionListener;

	private BroadcastReceiver mReceiver;

	/**
	 * The screen-off receiver is registered here, for as long as this manager's context lives.
	 */
	public GamePadSettingsWindowManager(Context context, BsGamePadControlManager manager) {
		mContext = context;
		mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		mManager = manager;
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Closing the entrance this way fires onExitEntranceView, while the key map closes
				// without any callback.
				if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					closeGamePadEntranceView();
					closeGamePadKeyMapView();
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mContext.registerReceiver(mReceiver, intentFilter);
	}

	public void setActionListener(ActionListener l) {
		mActionListener = l;
	}

	public void setDeviceList(ArrayList<String> deviceList) {
		this.mDeviceList = deviceList;
	}

	public String getDevice() {
		return mBtDevice;
	}

	/**
	 * A null device is stored but triggers no load or send.
	 */
	public void setDevice(String device) {
		mBtDevice = device;
		if (mBtDevice == null) {
			return;
		}
		SharedPreferences preferences = mContext.getSharedPreferences(
				Constant.SP_GAME_PAD, Context.MODE_PRIVATE);
		// Same key that saveModifyInternal writes, so a saved map is found here on the next call.
		String key = mBtDevice + Constant.SP_TENCENT_GATT_KEY_MAP_SUFFIX;
		String mapString = preferences.getString(key, "");
		// With no saved map the gamepad is asked for its keys; otherwise the string is turned back
		// into bytes, one char per byte, and sent to the gamepad.
		if (mapString.isEmpty()) {
			mManager.getBluetoothManager().getFunctionKeyFromGamePad();
		} else {
			mFunctionKeys = mapString.getBytes(StandardCharsets.ISO_8859_1);
			mManager.getBluetoothManager().sendFunctionKeyForPubgTencent(mFunctionKeys);
		}

	}

	/**
	 * With no entrance shown the records are only stored, and showGamePadSettings passes them on
	 * later.
	 */
	public void getFunctionKeys(byte[] functionKeys) {
		mFunctionKeys = functionKeys;
		if (mGamePadSettingsEntranceView != null) {
			Log.d(TAG, "functionKeys = " + mFunctionKeys.length);
			mGamePadSettingsEntranceView.getFunctionKeys(mFunctionKeys);
		}
	}

	public boolean isEntranceViewShown() {
		return mGamePadSettingsEntranceView != null;
	}

	public boolean isKeyMapViewShown() {
		return mGamePadSettingsKeyMapView != null;
	}

	/**
	 * Defaults rebuild an open key map and set its reset flag, so closing or switching later saves
	 * them; with no key map open they are only stored.
	 */
	public void getDefaultFunctionKeys(byte[] functionKeys) {
		mFunctionKeys = functionKeys;
		if (mGamePadSettingsKeyMapView != null) {
			mGamePadSettingsKeyMapView.getFunctionKeys(mFunctionKeys);
			mGamePadSettingsKeyMapView.setResetFlag();
		}
	}

	/**
	 * A negative value forgets the device but leaves an entrance view already showing that level
	 * as it is.
	 */
	public void setBattery(String dev, int value) {
		if (value < 0) {
			mDeviceBatteryMapper.remove(dev);
		} else {
			mDeviceBatteryMapper.put(dev, value);
			if (mGamePadSettingsEntranceView != null) {
				mGamePadSettingsEntranceView.setBattery(dev, value);
			}
		}
	}

	public void showGamePadSettings() {
		// Only one entrance at a time; a call while it exists does nothing.
		if (mGamePadSettingsEntranceView != null) {
			return;
		}

		mGamePadSettingsEntranceView = (GamePadSettingsEntranceView)View.inflate(mContext, R.layout.game_pad_settings_entrance_view_layout_new, null);
		mGamePadSettingsEntranceView.setOnGamePadEntranceClickListener(this);
		for (int i = 0; i < mDeviceBatteryMapper.size(); i++) {
			mGamePadSettingsEntranceView.setBattery(mDeviceBatteryMapper.keyAt(i), mDeviceBatteryMapper.valueAt(i));

		}
		mGamePadSettingsEntranceView.getFunctionKeys(mFunctionKeys);
		mGamePadSettingsEntranceView.setDeviceList(mDeviceList);
		mGamePadSettingsEntranceView.setBtDevice(mBtDevice);
		WindowManager.LayoutParams layoutParams = ViewUtils.getLayoutParams(mContext, ViewUtils.GAME_DOCK_VIEW_PUBG_GAMEPAD);
		// The view is added first because updateViewLayout needs it attached; clearing
		// FLAG_NOT_FOCUSABLE then lets the window take focus and input.
		mWindowManager.addView(mGamePadSettingsEntranceView, layoutParams);
		hideVirtualButton(mGamePadSettingsEntranceView);
		layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mWindowManager.updateViewLayout(mGamePadSettingsEntranceView, layoutParams);
		if (mActionListener != null) {
			mActionListener.onEnterEntranceView();
		}
	}

	private void removeGamePadSettingsView() {
		// Removes only an attached view, and only then clears the reference that
		// isEntranceViewShown checks.
		if (mGamePadSettingsEntranceView != null && mGamePadSettingsEntranceView.isAttachedToWindow()) {
			mWindowManager.removeView(mGamePadSettingsEntranceView);
			mGamePadSettingsEntranceView = null;
		}
	}

	@Override
	public void closeGamePadEntranceView() {
		removeGamePadSettingsView();
		if (mActionListener != null) {
			mActionListener.onExitEntranceView();
		}
	}

	@Override
	public void restoreDefault() {
		mManager.getBluetoothManager().getDefaultFunctionKeyFromGamePad();
	}

	/**
	 * Requires an open key map view. It sends the map, stores it per device as a string of one
	 * ISO-8859-1 char per byte, so every byte reads back as it was, then closes the view.
	 */
	private void saveModifyInternal() {
		mFunctionKeys = mGamePadSettingsKeyMapView.getSelectedFunctionKeys();
		mManager.getBluetoothManager().sendFunctionKeyForPubgTencent(mFunctionKeys);
		SharedPreferences preferences = mContext.getSharedPreferences(
				Constant.SP_GAME_PAD, Context.MODE_PRIVATE);
		String key = mBtDevice + Constant.SP_TENCENT_GATT_KEY_MAP_SUFFIX;
		preferences.edit().putString(key, new String(mFunctionKeys, StandardCharsets.ISO_8859_1)).apply();
		closeGamePadKeyMapView();
	}

	@Override
	public void saveModify() {
		saveModifyInternal();
		if (mActionListener != null) {
			mActionListener.onSaveModify();
		}
	}

	/**
	 * Fires no ActionListener callback; callers that need one report it themselves.
	 */
	private void closeGamePadKeyMapView() {
		if (mGamePadSettingsKeyMapView != null && mGamePadSettingsKeyMapView.isAttachedToWindow()) {
			mWindowManager.removeView(mGamePadSettingsKeyMapView);
			mGamePadSettingsKeyMapView = null;
		}
	}

	@Override
	public void closeGamePadDetailsView() {
		// After a restore, closing saves the defaults. This path also fires onSaveModify before
		// onExitDetailsView.
		if (mGamePadSettingsKeyMapView != null && mGamePadSettingsKeyMapView.isReset()) {
			saveModify();
		} else {
			closeGamePadKeyMapView();
		}
		if (mActionListener != null) {
			mActionListener.onExitDetailsView();
		}
	}

	@Override
	public void changeToRightGamePadView() {
		LogUtils.d(TAG, "changeToRightGamePadView =======");
		if (mGamePadSettingsKeyMapView == null) {
			return;
		}
		// Same save-or-close choice as closeGamePadDetailsView, made before handing over to the
		// "MIVAREX_H66R" view.
		if (mGamePadSettingsKeyMapView.isReset()) {
			saveModify();
		} else {
			closeGamePadKeyMapView();
		}
		mManager.switchKeyMapView(Constant.BS_GAMEPAD3_DEVICENAME);
		if (mActionListener != null) {
			mActionListener.onGotoRightGamePadSettingView();
		}
	}

	/**
	 * Sticky immersive full screen with the navigation bar hidden; the layout flags let the
	 * content extend under the system bars.
	 */
	private void hideVirtualButton(RelativeLayout viewToCheck) {
		viewToCheck.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		);
	}

	@Override
	public void showGamePadDetailsView(int key) {
		// The entrance is removed first, even when an existing key map makes this return early.
		removeGamePadSettingsView();
		if (mGamePadSettingsKeyMapView != null) {
			return;
		}
		mGamePadSettingsKeyMapView = (GamePadSettingsKeyMapView) View.inflate(mContext, R.layout.game_pad_settings_details_view_layout_new, null);
		mGamePadSettingsKeyMapView.setOnGamePadDetailsClickListener(this);
		// getFunctionKeys must come first, since it builds the beans that setSelectedKeyBean
		// searches.
		mGamePadSettingsKeyMapView.getFunctionKeys(mFunctionKeys);
		mGamePadSettingsKeyMapView.setSelectedKeyBean(key);
		mGamePadSettingsKeyMapView.setDeviceList(mDeviceList);
		// The key map's button listener and getSelectedFunctionKeys both compare mBtDevice, so it
		// is set before the window is shown.
		mGamePadSettingsKeyMapView.setBtDevice(mBtDevice);
		WindowManager.LayoutParams layoutParams = ViewUtils.getLayoutParams(mContext, ViewUtils.GAME_DOCK_VIEW_PUBG_GAMEPAD);
		mWindowManager.addView(mGamePadSettingsKeyMapView, layoutParams);
		hideVirtualButton(mGamePadSettingsKeyMapView);
		layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mWindowManager.updateViewLayout(mGamePadSettingsKeyMapView, layoutParams);
		if (mActionListener != null) {
			mActionListener.onGotoDetailsView();
		}
	}

	@Override
	public void gotoRightGamePadSettingView() {
		LogUtils.d(TAG, "gotoRightGamePadSettingView =======");
		removeGamePadSettingsView();
		mManager.switchKeyMapView(Constant.BS_GAMEPAD3_DEVICENAME);
		if (mActionListener != null) {
			mActionListener.onGotoRightGamePadSettingView();
		}
	}


	/**
	 * Optional; each callback is skipped while no listener is set.
	 */
	public interface ActionListener {
		void onEnterEntranceView();
		void onExitEntranceView();
		void onGotoDetailsView();
		void onExitDetailsView();
		void onGotoRightGamePadSettingView();
		void onSaveModify();
	}
}
