/*
 * Shows a key-mapping panel for a gamepad. It turns the 4-byte records passed to getFunctionKeys
 * into one GamePadKeyBean per matching record, each tied to a key image, and builds a grid of
 * assignable functions from resources. Key beans and grid items are linked through a bean's
 * position, which after init is an index into mGamePadGridItemBeans, and through
 * mCurrentKeySelected and mGridItemSelected. A key image click or a gamepad button selects a key,
 * a grid click reassigns it, and getSelectedFunctionKeys packs the result back into records.
 * getFunctionKeys must run before setSelectedKeyBean, and setBtDevice before any packing or button
 * input.
 */
package com.mivarex.bsperipheral.gamepad.forpubgmhd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.bsperipheral.gamepad.Constant;
import com.mivarex.gamecontroller.R;

import java.util.ArrayList;

public class GamePadSettingsKeyMapView extends RelativeLayout implements View.OnClickListener {

    private ImageView mKeyUpImg;
    private ImageView mKeyDownImg;
    private ImageView mKeyLeftImg;
    private ImageView mKeyRightImg;
    private ImageView mKeyRtImg;
    private ImageView mKeyRbImg;
    private ImageView mKeyLtImg;
    private ImageView mKeyLbImg;
    private ImageView mKeyXImg;
    private ImageView mKeyBImg;
    private ImageView mKeyYImg;
    private ImageView mKeyAImg;
    private TextView mRestoreDefaultTV;
    private TextView mSaveModifyTV;
    private ImageView mCloseImg;
    private TextView mChangeToRightGamePadTextView;
    private Context mContext;
    /**
     * Receives the close, restore, save and switch clicks; while it is null those clicks do
     * nothing.
     */
    public OnGamePadDetailsClickListener onGamePadDetailsClickListener;
    private GridView mGridView;
    private GamePadGridAdapter mGamePadGridAdapter;
    /**
     * Index into mGamePadGridItemBeans of the item shown as selected; a grid click clears this
     * item before marking the clicked one.
     */
    private int mGridItemSelected = 0;
    private ArrayList<GamePadKeyBean> mAllKeyBeans;
    private ArrayList<GamePadGridItemBean> mGamePadGridItemBeans;
    /**
     * Index into mAllKeyBeans of the key being edited; it starts at 0 and is not reset by init, so
     * after defaults are reloaded the same slot stays selected.
     */
    private int mCurrentKeySelected = 0;
    private byte[] mFunctionKeys;
    private String mBtDevice;
    /**
     * Set once defaults have been loaded into this view; the window manager reads it to decide
     * whether closing should save.
     */
    private boolean mIsReset = false;
    private int mDefaultGamePadKeyType;

    private ArrayList<String> mDeviceList = new ArrayList<>();

    /**
     * Selects the key whose type matches through updateKeyViews. Before init has built
     * mAllKeyBeans, or when no key has that type, only the stored type changes.
     */
    public void setSelectedKeyBean(int keyType) {
        this.mDefaultGamePadKeyType = keyType;
        if (mAllKeyBeans != null && mAllKeyBeans.size() > 0) {
            for (int i = 0; i < mAllKeyBeans.size(); i++) {
                if (mAllKeyBeans.get(i).getGamePadKeyType() == keyType) {
                    updateKeyViews(i);
                }
            }
        }
    }

    /**
     * The switch view is looked up and wired to onClick on every call; it is shown only when the
     * list has at least one entry, so a null or empty list hides it.
     */
    public void setDeviceList(ArrayList<String> deviceList) {
        this.mDeviceList = deviceList;
        mChangeToRightGamePadTextView = findViewById(R.id.change_to_right_game_pad_view);
        mChangeToRightGamePadTextView.setOnClickListener(this);
        if (mDeviceList == null || mDeviceList.size() == 0) {
            mChangeToRightGamePadTextView.setVisibility(View.GONE);
        } else {
            mChangeToRightGamePadTextView.setVisibility(View.VISIBLE);
        }
    }

    public void setBtDevice(String btDevice) {
        mBtDevice = btDevice;
    }

    public GamePadSettingsKeyMapView(Context context) {
        super(context);
        mContext = context;
    }

    public GamePadSettingsKeyMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Packs the current mapping into 4-byte records: key type, the chosen grid item's code, a
     * per-type byte, then a zero. For example, DPAD_UP (5) mapped to code 3 on a device other than
     * "MIVAREX_H66" gives {5, 3, 0x16, 0}. Records follow mAllKeyBeans order, and the unused
     * tail stays zero.
     */
    public byte[] getSelectedFunctionKeys() {
        // Fixed size with room for eight 4-byte records; each bean fills one record and any bytes
        // after the last record stay zero.
        byte[] allFunctionKey = new byte[32];
        int currentResultIndex = 0;
        for (int i = 0; i < mAllKeyBeans.size(); i++) {
            byte type = (byte) (mAllKeyBeans.get(i).getGamePadKeyType() & 0xff);
            allFunctionKey[currentResultIndex++] = type;
            // Position is the grid index set by init or by a grid click, so the code is read from
            // the reordered grid list, not from the raw record.
            int index = mAllKeyBeans.get(i).getPosition();
            allFunctionKey[currentResultIndex++] =
                    (byte) (mGamePadGridItemBeans.get(index).getCode() & 0xff);
            // mBtDevice must be set before this runs; on Constant.BS_GAMEPAD1_DEVICENAME the third
            // byte is always 0, otherwise it depends on the key type.
            if (!mBtDevice.equals(Constant.BS_GAMEPAD1_DEVICENAME)) {
                switch (type) {
                    case GamePadKeyType.BUTTON_L1://BS_GAMEPAD_KEY_TYPE_LT:
                        allFunctionKey[currentResultIndex++] = 0x1e;
                        break;
                    case GamePadKeyType.BUTTON_Y://BS_GAMEPAD_KEY_TYPE_DPAD_UP:
                        allFunctionKey[currentResultIndex++] = 0x16;
                        break;
                    case GamePadKeyType.BUTTON_A://BS_GAMEPAD_KEY_TYPE_DPAD_DOWN:
                        allFunctionKey[currentResultIndex++] = 0x17;
                        break;
                    case GamePadKeyType.BUTTON_X://BS_GAMEPAD_KEY_TYPE_DPAD_LEFT:
                        allFunctionKey[currentResultIndex++] = 0x18;
                        break;
                    case GamePadKeyType.BUTTON_B://BS_GAMEPAD_KEY_TYPE_DPAD_RIGHT:
                        allFunctionKey[currentResultIndex++] = 0x19;
                        break;
                    default:
                        allFunctionKey[currentResultIndex++] = 0x0;
                        break;
                }
            } else {
                allFunctionKey[currentResultIndex++] = 0x0;//無効值
            }
            // Every record ends with a zero byte.
            allFunctionKey[currentResultIndex++] = 0x0;
        }
        return allFunctionKey;
    }

    /**
     * Write and read share this object's lock, so a reader in isReset sees the flag once it is
     * set.
     */
    public void setResetFlag() {
        synchronized (this) {
            mIsReset = true;
        }
    }

    public boolean isReset() {
        synchronized (this) {
            return mIsReset;
        }
    }

    /**
     * Stores the records and rebuilds the whole panel from them through init; it runs again when
     * default records arrive.
     */
    public void getFunctionKeys(byte[] functionKeys) {
        mFunctionKeys = functionKeys;
        init(mFunctionKeys);
    }

    /**
     * Each call creates new lists for mAllKeyBeans and both grid lists, so a second call starts
     * from scratch apart from mCurrentKeySelected.
     */
    private void init(byte[] functionKeys) {
        findViewById(R.id.second_right_gamepad_layout).setVisibility(GONE);
        String[] gridViewKeySettings = mContext.getResources().getStringArray(R.array.gamepad_details_all_settings_name);
        // LT, LB, DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT
        int[] keyTypes = new int[]{GamePadKeyType.BUTTON_L1, GamePadKeyType.BUTTON_L2, GamePadKeyType.BUTTON_Y,
                GamePadKeyType.BUTTON_A, GamePadKeyType.BUTTON_X, GamePadKeyType.BUTTON_B};
        mRestoreDefaultTV = findViewById(R.id.details_restore);
        mRestoreDefaultTV.setOnClickListener(this);
        mSaveModifyTV = findViewById(R.id.details_save);
        mSaveModifyTV.setOnClickListener(this);
        mCloseImg = findViewById(R.id.details_close);
        mCloseImg.setOnClickListener(this);
        mKeyRtImg = findViewById(R.id.key_rt_img);
        mKeyRbImg = findViewById(R.id.key_rb_img);
        mKeyXImg = findViewById(R.id.key_x_img);
        mKeyBImg = findViewById(R.id.key_b_img);
        mKeyYImg = findViewById(R.id.key_y_img);
        mKeyAImg = findViewById(R.id.key_a_img);
        mAllKeyBeans = new ArrayList<>();
        mGridView = findViewById(R.id.all_opetation_key_name);
        ArrayList<GamePadGridItemBean> gamePadGridItemBeans = new ArrayList<>();
        mGamePadGridItemBeans = new ArrayList<>();
        ArrayList<View> keyViewList = new ArrayList<>();
        // Beans are added in keyTypes order, not record order, so mAllKeyBeans and the packed
        // output follow this array. A type with no record gets no bean, and its image keeps
        // whatever visibility the layout gives it.
        for (int i = 0; i < keyTypes.length; i++) {
            // function keys come in 4-byte records, the first byte is the key type
            for (int j = 0; j < functionKeys.length; j += 4) {
                if (keyTypes[i] != functionKeys[j]) {
                    continue;
                }
                ImageView view = null;
                switch (keyTypes[i]) {
                    case GamePadKeyType.BUTTON_L1://BS_GAMEPAD_KEY_TYPE_LT
                        view = findViewById(R.id.key_lt_img);
                        break;
                    case GamePadKeyType.BUTTON_L2://BS_GAMEPAD_KEY_TYPE_LB
                        view = findViewById(R.id.key_lb_img);
                        break;
                    case GamePadKeyType.BUTTON_A://BS_GAMEPAD_KEY_TYPE_DPAD_DOWN
                        view = findViewById(R.id.key_down_img);
                        break;
                    case GamePadKeyType.BUTTON_Y://BS_GAMEPAD_KEY_TYPE_DPAD_UP
                        view = findViewById(R.id.key_up_img);
                        break;
                    case GamePadKeyType.BUTTON_X://BS_GAMEPAD_KEY_TYPE_DPAD_LEFT
                        view = findViewById(R.id.key_left_img);
                        break;
                    case GamePadKeyType.BUTTON_B://BS_GAMEPAD_KEY_TYPE_DPAD_RIGHT
                        view = findViewById(R.id.key_right_img);
                        break;
                    default:
                        break;
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                    keyViewList.add(view);
                    GamePadKeyBean gamePadKeyBean = new GamePadKeyBean();
                    gamePadKeyBean.setGamePadKeyType(keyTypes[i]);
                    gamePadKeyBean.setView(view);
                    // For now position holds the record's code minus one; the loop after the grid
                    // is reordered turns it into a grid index.
                    gamePadKeyBean.setPosition(functionKeys[j + 1] - 1);
                    // mCurrentKeySelected indexes mAllKeyBeans, where this bean is about to go.
                    if (mAllKeyBeans.size() == mCurrentKeySelected) {
                        gamePadKeyBean.setSelected(true);
                        view.setSelected(true);
                    } else {
                        gamePadKeyBean.setSelected(false);
                        view.setSelected(false);
                    }
                    mAllKeyBeans.add(gamePadKeyBean);
                    // updateKeyViews reads this tag as an index into mAllKeyBeans.
                    view.setTag(mAllKeyBeans.size() - 1);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updateKeyViews((Integer) view.getTag());
                        }
                    });
                    // The grid list is built once, while handling the first matching record, so
                    // only that key's code is marked selected. Item codes run from 1 up to the
                    // number of names.
                    if (gamePadGridItemBeans.size() == 0) {
                        for (int temp = 0; temp < gridViewKeySettings.length; temp++) {
                            GamePadGridItemBean gamePadGridItemBean = new GamePadGridItemBean();
                            gamePadGridItemBean.setCode(temp + 1);
                            gamePadGridItemBean.setName(gridViewKeySettings[temp]);
                            if (gamePadGridItemBean.getCode() == functionKeys[j + 1]) {
                                gamePadGridItemBean.setSelected(true);
                            } else {
                                gamePadGridItemBean.setSelected(false);
                            }
                            gamePadGridItemBeans.add(gamePadGridItemBean);
                        }
                    }
                }
            }
        }
        // Reorders the grid to follow the resource code array: codes with no item are skipped, and
        // items whose code is not in the array are left out of the grid.
        int gamePadKeySettingCodes[] = mContext.getResources().getIntArray(R.array.gamepad_details_all_settings_code);
        for (int i = 0; i < gamePadKeySettingCodes.length; i++) {
            for (int j = 0; j < gamePadGridItemBeans.size(); j++) {
                if (gamePadKeySettingCodes[i] == gamePadGridItemBeans.get(j).getCode()) {
                    mGamePadGridItemBeans.add(gamePadGridItemBeans.get(j));
                    break;
                }
            }
        }
        // Example: with codes {3, 1, 2} and a record code of 1, position is 0 above; 0 + 1 matches
        // codes[1], so position becomes 1, and mGamePadGridItemBeans.get(1) has code 1. A code
        // absent from the array leaves the position at code minus one.
        for (int temp = 0; temp < mAllKeyBeans.size(); temp++) {
            for (int j = 0; j < gamePadKeySettingCodes.length; j++) {
                if (gamePadKeySettingCodes[j] == mAllKeyBeans.get(temp).getPosition() + 1) {
                    mAllKeyBeans.get(temp).setPosition(j);
                    break;
                }
            }
        }
        // The grid item marked above is the one a grid click clears first.
        for (int i = 0; i < mGamePadGridItemBeans.size(); i++) {
            if (mGamePadGridItemBeans.get(i).isSelected()) {
                mGridItemSelected = i;
            }
        }
        mGamePadGridAdapter = new GamePadGridAdapter(mContext, mGamePadGridItemBeans);
        mGridView = findViewById(R.id.all_opetation_key_name);
        mGridView.setAdapter(mGamePadGridAdapter);
        // A grid click moves the selection mark and stores the clicked index as the current key's
        // position, which getSelectedFunctionKeys reads later.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mGamePadGridItemBeans.get(mGridItemSelected).setSelected(false);
                mGamePadGridItemBeans.get(position).setSelected(true);
                mGridItemSelected = position;
                mGamePadGridAdapter.notifyDataSetChanged();
                mAllKeyBeans.get(mCurrentKeySelected).setPosition(position);
            }
        });
        // Focus lets the key listener below receive the gamepad's button events.
        requestFocus();
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                int type = 0;
                // Only key-up events count, and only from a device whose product id is not
                // Constant.BS_GAMEPAD3_PRODUCT_ID; other events and unlisted key codes are passed
                // on unconsumed.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (keyEvent.getDevice() != null
                            && keyEvent.getDevice().getProductId() != Constant.BS_GAMEPAD3_PRODUCT_ID) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BUTTON_A:
                                // A and B select different key types on "MIVAREX_H66" than on
                                // other devices.
                                type = mBtDevice.equals(Constant.BS_GAMEPAD1_DEVICENAME) ? GamePadKeyType.BUTTON_L1 : GamePadKeyType.BUTTON_A;
                                break;
                            case KeyEvent.KEYCODE_BUTTON_B:
                                type = mBtDevice.equals(Constant.BS_GAMEPAD1_DEVICENAME) ? GamePadKeyType.BUTTON_L2 : GamePadKeyType.BUTTON_B;
                                break;
                            case KeyEvent.KEYCODE_BUTTON_Y:
                                type = GamePadKeyType.BUTTON_Y;
                                break;
                            case KeyEvent.KEYCODE_BUTTON_X:
                                type = GamePadKeyType.BUTTON_X;
                                break;
                            case KeyEvent.KEYCODE_BUTTON_L1:
                                type = GamePadKeyType.BUTTON_L1;
                                break;
                            case KeyEvent.KEYCODE_BUTTON_L2:
                                type = GamePadKeyType.BUTTON_L2;
                                break;
                            default:
                                return false;
                        }
                        // A listed button is consumed even when no bean has the resulting type, in
                        // which case nothing changes.
                        setSelectedKeyBean(type);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * The previous key's grid item is cleared before the new key's item is marked, so when index
     * equals mCurrentKeySelected the item ends up selected. The last loop copies each bean's flag
     * onto its image so exactly the chosen image shows as selected.
     */
    public void updateKeyViews(int index) {
        int position = mAllKeyBeans.get(mCurrentKeySelected).getPosition();
        mGamePadGridItemBeans.get(position).setSelected(false);
        position = mAllKeyBeans.get(index).getPosition();
        mGamePadGridItemBeans.get(position).setSelected(true);
        mGridItemSelected = position;
        mGamePadGridAdapter.notifyDataSetChanged();
        mAllKeyBeans.get(mCurrentKeySelected).setSelected(false);
        mAllKeyBeans.get(index).setSelected(true);
        mCurrentKeySelected = index;
        for (GamePadKeyBean gamePadKeyBean : mAllKeyBeans) {
            gamePadKeyBean.getView().setSelected(gamePadKeyBean.isSelected());
        }
    }

    /**
     * Dispatches by view id to the listener; clicks come only from the views wired in init and
     * setDeviceList.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.details_close:
                if (onGamePadDetailsClickListener != null) {
                    onGamePadDetailsClickListener.closeGamePadDetailsView();
                }
                break;
            case R.id.details_restore:
                if (onGamePadDetailsClickListener != null) {
                    onGamePadDetailsClickListener.restoreDefault();
                }
                break;
            case R.id.details_save:
                if (onGamePadDetailsClickListener != null) {
                    onGamePadDetailsClickListener.saveModify();
                }
                break;
            case R.id.change_to_right_game_pad_view:
                if (onGamePadDetailsClickListener != null) {
                    onGamePadDetailsClickListener.changeToRightGamePadView();
                }
                break;
            default:
                break;
        }
    }

    public void setOnGamePadDetailsClickListener(OnGamePadDetailsClickListener onGamePadDetailsClickListener) {
        this.onGamePadDetailsClickListener = onGamePadDetailsClickListener;
    }

    /**
     * Implemented by GamePadSettingsWindowManager, which adds and removes this view's window.
     */
    interface OnGamePadDetailsClickListener {
        void closeGamePadDetailsView();
        void restoreDefault();
        void saveModify();
        void changeToRightGamePadView();
    }
}
