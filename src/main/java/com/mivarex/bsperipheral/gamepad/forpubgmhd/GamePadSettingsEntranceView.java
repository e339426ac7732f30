/*
 * Shows a settings entry screen for up to two gamepads: battery icons, a list of left-pad key
 * mappings and a preview image for a right pad, or a hint in place of all that when no left pad is
 * named. After inflation, onFinishInflate binds the child views that every other method uses, and
 * the host then feeds data through setDeviceList, setBtDevice, setBattery and getFunctionKeys.
 * getFunctionKeys turns a packed byte array into list rows and installs a key listener that lights
 * a row while the matching physical button is held. Row taps, the settings button, the close
 * button and the preview image are reported through the optional OnGamePadEntranceClickListener.
 * setDeviceList should run before setBtDevice, because setBtDevice shows or hides the right-pad
 * section from the device list at that moment.
 */
package com.mivarex.bsperipheral.gamepad.forpubgmhd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.bsperipheral.gamepad.Constant;
import com.mivarex.gamecontroller.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class GamePadSettingsEntranceView extends RelativeLayout implements View.OnClickListener{
    private final String TAG = "GamePadEntranceView";
    private boolean mIsRightGamePadConnected;
    private ImageView mLeftBatteryImg;
    private ImageView mRightBatteryImg;
    private TextView mTipsTopTextView;
    private TextView mTipsTopSecondaryTextView;
    private LinearLayout mLeftGamePadLayout;
    private LinearLayout mRightGamePadLayout;
    private ImageView mGamePadRightScreenShotImg;

    private ImageView mBtnSettings;
    private ImageView mCloseImg;
    private LinearLayout mBatteryLayout;

    private byte[] mLeftGamePadFunctionKeys;
    private ArrayList<GamePadListItemBean> mGamePadLeftBtnBeans;
    private ArrayList<GamePadListItemBean> mGamePadRightBtnBeans;
    private ListView mLeftGamePadListView;
    private ListView mRightGamePadListView;
    private GamePadListAdapter mGameLeftBtnAdapter;
    private GamePadListAdapter mGameRightBtnAdapter;

    private Context mContext;
    /**
     * Index into mGamePadLeftBtnBeans of the highlighted row; it must stay a valid index of the
     * current list, which getFunctionKeys ensures by resetting it to 0 on every rebuild.
     */
    private int mCurrentLeftLabel = 0;
    private int mCurrentRightLabel = 0;
    /**
     * Optional callback; every use below checks for null, so with no listener set, taps and clicks
     * change only the list highlight.
     */
    public OnGamePadEntranceClickListener onGamePadEntranceClickListener;

    private TextView mConnectLeftPadFirstTextView;
    private String mBtDevice;
    private boolean isRightGamepad = false;

    public GamePadSettingsEntranceView(Context context) {
        super(context);
        mContext = context;
    }

    public GamePadSettingsEntranceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void setBattery(String deviceName, int battery) {
        ImageView imgBattery = findViewById(R.id.left_handle_battery_icon);

        // Only "MIVAREX_H66R" selects the right icon. Any other name, including null, updates
        // the left one.
        if (deviceName != null && (deviceName.equals(Constant.BS_GAMEPAD3_DEVICENAME))) {
            imgBattery = findViewById(R.id.right_handle_battery_icon);
        }

        // Thresholds are strict, so 91 shows power_100, 90 shows power_80 and 21 shows power_40; a
        // reading of 0 or below matches no branch and leaves the current icon unchanged.
        if (battery > 90) {
            imgBattery.setImageResource(R.drawable.power_100);
        } else if (battery > 70) {
            imgBattery.setImageResource(R.drawable.power_80);
        } else if (battery > 50) {
            imgBattery.setImageResource(R.drawable.power_60);
        } else if (battery > 20) {
            imgBattery.setImageResource(R.drawable.power_40);
        } else if (battery > 0){
            imgBattery.setImageResource(R.drawable.power_20);
        }
    }

    /**
     * Starts empty rather than null, so showConnectLeftPadFirstTips(false) called before
     * setDeviceList hides the right-pad section instead of failing on size().
     */
    private ArrayList<String> mDeviceList = new ArrayList();

    public void setDeviceList(ArrayList<String> devices) {
        mDeviceList = devices;

        // Only reveals the right battery and pad icons; a later list without
        // BS_GAMEPAD3_DEVICENAME does not hide them again here.
        if (mDeviceList.contains(Constant.BS_GAMEPAD3_DEVICENAME)) {
            mRightBatteryImg = findViewById(R.id.right_handle_battery_icon);
            mRightBatteryImg.setVisibility(VISIBLE);

            findViewById(R.id.right_handle_icon).setVisibility(VISIBLE);
        }
    }

    /**
     * A null name means no left pad is known, so only the connect-left-pad hint stays visible; any
     * non-null name shows the full screen.
     */
    public void setBtDevice(String btName) {
        mBtDevice = btName;
        if (mBtDevice == null) {
            showConnectLeftPadFirstTips(true);
        } else {
            showConnectLeftPadFirstTips(false);
        }
    }

    public void getFunctionKeys(byte[] functionKeys) {
        if (functionKeys == null) {
            return;
        }
        Log.d(TAG, "getFunctionKeys : functionKeys = " + functionKeys.length);
        String[] keyNames = mContext.getResources().getStringArray(R.array.gamepad_details_all_settings_name);
        // drawableIds and keytypes are parallel arrays: the drawable for a row is taken from the
        // same index as its key type, not from the row position.
        int[] drawableIds = new int[] {
                R.drawable.gamepad_key_left_lt_selector,
                R.drawable.gamepad_key_left_lb_selector,
                R.drawable.gamepad_key_left_up_selector,
                R.drawable.gamepad_key_left_down_selector,
                R.drawable.gamepad_key_left_left_selector,
                R.drawable.gamepad_key_left_right_selector
        };
        int[] keytypes = new int[]{
                GamePadKeyType.BUTTON_L1,
                GamePadKeyType.BUTTON_L2,
                GamePadKeyType.BUTTON_Y,
                GamePadKeyType.BUTTON_A,
                GamePadKeyType.BUTTON_X,
                GamePadKeyType.BUTTON_B,
        };
        mGamePadLeftBtnBeans = new ArrayList<GamePadListItemBean>();
        // The list is rebuilt from scratch, so the saved selection index goes back to the first
        // row to stay within the new list.
        mCurrentLeftLabel = 0;
        // The outer loop runs over keytypes, so rows always appear in L1, L2, Y, A, X, B order
        // whatever order the entries have in the byte array; a type with no entry is simply left
        // out, giving at most six rows.
        for (int index = 0; index < keytypes.length; index++) {
            int type = keytypes[index];
            // entries are 4 bytes wide: key type first, then its code
            for (int i = 0; i < functionKeys.length; i+=4) {
                // The byte is widened to int for the compare, so the key type constants must fit
                // in a byte to ever match.
                if (type == functionKeys[i]) {
                    GamePadListItemBean gamePadListItemBean = new GamePadListItemBean();
                    gamePadListItemBean.setGamePadKeyType(type);
                    gamePadListItemBean.setCode(functionKeys[i+1]);
                    // Codes are one-based indexes into the names array, so each code byte must run
                    // from 1 up to the array length. Example: bytes {L2, 3, _, _, L1, 1, _, _}
                    // give an L1 row named keyNames[0] with the lt drawable, then an L2 row named
                    // keyNames[2] with the lb drawable.
                    gamePadListItemBean.setName(keyNames[functionKeys[i+1]-1]);
                    gamePadListItemBean.setDrawableId(drawableIds[index]);
                    mGamePadLeftBtnBeans.add(gamePadListItemBean);
                    // Only the first entry for a key type is used; later duplicates of that type
                    // are ignored.
                    break;
                }
            }

        }
        // A fresh adapter is created on each call, so the ListView always reflects the bean list
        // just built.
        mGameLeftBtnAdapter = new GamePadListAdapter(mContext, mGamePadLeftBtnBeans);

        mLeftGamePadListView.setAdapter(mGameLeftBtnAdapter);
        mLeftGamePadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears the previous row before marking the new one. mCurrentLeftLabel starts at
                // 0 and goes back to 0 when the list is rebuilt.
                mGamePadLeftBtnBeans.get(mCurrentLeftLabel).setSelected(false);
                mGamePadLeftBtnBeans.get(position).setSelected(true);
                mCurrentLeftLabel = position;
                mGameLeftBtnAdapter.notifyDataSetChanged();
                if (onGamePadEntranceClickListener != null) {
                    onGamePadEntranceClickListener.showGamePadDetailsView(mGamePadLeftBtnBeans.get(position).getGamePadKeyType());
                }
            }
        });
        // The view takes focus so key events reach the OnKeyListener set below; an unfocused view
        // is not handed key events.
        requestFocus();
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Events with no source device or from the right pad are consumed and ignored
                // here, so they never light a left-pad row.
                if (event.getDevice() == null || event.getDevice().getProductId() == Constant.BS_GAMEPAD3_PRODUCT_ID) {
                    return true;
                }

                // A device named exactly "MIVAREX_H66" maps only A and B. Any other name, or
                // none, uses the six-button mapping below.
                if (Constant.BS_GAMEPAD1_DEVICENAME.equals(mBtDevice)) {
                    int drawableId = R.drawable.gamepad_key_left_lt_selector;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BUTTON_A:
                            drawableId = R.drawable.gamepad_key_left_lt_selector;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_B:
                            drawableId = R.drawable.gamepad_key_left_lb_selector;
                            break;
                        default:
                            // Unmapped keys are consumed as well, so they do not reach other
                            // handlers while this view has focus.
                            return true;
                    }
                    ListView listView = findViewById(R.id.left_game_pad_list);
                    boolean isSelected = false;
                    // Only rows currently attached to the ListView are searched; each row's image
                    // tag is expected to hold its drawable id as an Integer.
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View item = listView.getChildAt(i);
                        GamePadListAdapter.ViewHolder holder = (GamePadListAdapter.ViewHolder) item.getTag();
                        if ((int) holder.itemImg.getTag() == drawableId) {
                            // The row is highlighted on key down and cleared on any other action,
                            // so it stays lit only while the button is held.
                            holder.itemImg.setSelected(event.getAction() == KeyEvent.ACTION_DOWN);
                            isSelected = true;
                            break;
                        }
                    }

                    // Returning false when no visible row matched lets the event go on to other
                    // handlers.
                    if (isSelected) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    int drawableId = R.drawable.gamepad_key_left_lt_selector;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BUTTON_A:
                            // In this six-button mapping each physical button lights the row whose
                            // key type matches it in getFunctionKeys, for example A lights the row
                            // built with the down drawable.
                            drawableId = R.drawable.gamepad_key_left_down_selector;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_B:
                            drawableId = R.drawable.gamepad_key_left_right_selector;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_X:
                            drawableId = R.drawable.gamepad_key_left_left_selector;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Y:
                            drawableId = R.drawable.gamepad_key_left_up_selector;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_L1:
                            drawableId = R.drawable.gamepad_key_left_lt_selector;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_L2:
                            drawableId = R.drawable.gamepad_key_left_lb_selector;
                            break;
                        default:
                            return true;
                    }
                    ListView listView = findViewById(R.id.left_game_pad_list);
                    boolean isSelected = false;
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View item = listView.getChildAt(i);
                        GamePadListAdapter.ViewHolder holder = (GamePadListAdapter.ViewHolder) item.getTag();
                        if ((int) holder.itemImg.getTag() == drawableId) {
                            holder.itemImg.setSelected(event.getAction() == KeyEvent.ACTION_DOWN);
                            isSelected = true;
                            break;
                        }
                    }

                    if (isSelected) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds the child views. setBattery, getFunctionKeys and showConnectLeftPadFirstTips rely
        // on these, so they must run after inflation.
        mCloseImg = findViewById(R.id.button_close);
        mCloseImg.setOnClickListener(this);

        mBtnSettings = findViewById(R.id.button_setting);
        mBtnSettings.setOnClickListener(this);
        mBatteryLayout = findViewById(R.id.layout_battery);
        mTipsTopTextView = findViewById(R.id.gamepad_entrance_tips_text_top);
        mTipsTopSecondaryTextView = findViewById(R.id.gamepad_entrance_tips_sencondary_text_top);
        mConnectLeftPadFirstTextView = findViewById(R.id.tips_for_connect_left_pad_first_textview);

        mLeftGamePadLayout = findViewById(R.id.left_game_pad_left);
        mLeftGamePadListView = findViewById(R.id.left_game_pad_list);
        mRightGamePadLayout = findViewById(R.id.right_game_pad_layout);
        mGamePadRightScreenShotImg = findViewById(R.id.game_pad_right_screen_shot_img);
        mGamePadRightScreenShotImg.setOnClickListener(this);
    }

    public void showConnectLeftPadFirstTips(boolean isTrue) {
        if (isTrue) {
            mConnectLeftPadFirstTextView.setVisibility(VISIBLE);
            mBtnSettings.setVisibility(GONE);
            mBatteryLayout.setVisibility(GONE);
            mTipsTopTextView.setVisibility(GONE);
            mTipsTopSecondaryTextView.setVisibility(INVISIBLE);
            mLeftGamePadLayout.setVisibility(GONE);
            mRightGamePadLayout.setVisibility(GONE);
        } else {
            mConnectLeftPadFirstTextView.setVisibility(GONE);
            mBtnSettings.setVisibility(VISIBLE);
            mBatteryLayout.setVisibility(VISIBLE);
            mTipsTopTextView.setVisibility(VISIBLE);
            mTipsTopSecondaryTextView.setVisibility(VISIBLE);
            mLeftGamePadLayout.setVisibility(VISIBLE);
            // The right-pad section and its secondary tip are shown only when at least one device
            // name has been set through setDeviceList; only then is the preview image loaded.
            boolean isDeviceListEmpty = mDeviceList.size() == 0;
            if (isDeviceListEmpty) {
                mRightGamePadLayout.setVisibility(GONE);
                mTipsTopSecondaryTextView.setVisibility(INVISIBLE);
            } else {
                mRightGamePadLayout.setVisibility(VISIBLE);
                mTipsTopSecondaryTextView.setVisibility(VISIBLE);
                showGamePadRightScreenShotImg();
            }
        }
    }

    private void showGamePadRightScreenShotImg () {
        // The preview is read from the app's private files directory; when that file is absent or
        // cannot be opened, the bundled default image is shown instead.
        String filePath = mContext.getFilesDir().getAbsolutePath();
        File targetFile = new File(filePath, Constant.GAMEPAD_RIGHT_KEYMAP_PNG);
        if (targetFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(targetFile.getAbsolutePath());
                Bitmap b = BitmapFactory.decodeStream(fis);
                mGamePadRightScreenShotImg.setImageBitmap(b);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mGamePadRightScreenShotImg.setImageResource(R.drawable.game_pad_right_default);
            } finally {
                if (fis != null) {
                    try {
                        // The stream is closed in finally whether decoding succeeded or not; a
                        // failure to close is only logged.
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            mGamePadRightScreenShotImg.setImageResource(R.drawable.game_pad_right_default);
        }
    }
    @Override
    public void onClick(View v) {
        // The three ids here are the only views given this class as click listener in
        // onFinishInflate.
        switch (v.getId()) {
            case R.id.button_close:
                if (onGamePadEntranceClickListener != null) {
                    onGamePadEntranceClickListener.closeGamePadEntranceView();
                }
                break;

            case R.id.button_setting:
                if (onGamePadEntranceClickListener != null) {
                    // The settings button always opens the details screen at the L1 key, whatever
                    // row is highlighted.
                    onGamePadEntranceClickListener.showGamePadDetailsView(GamePadKeyType.BUTTON_L1);
                }
                break;
            case R.id.game_pad_right_screen_shot_img:
                if (onGamePadEntranceClickListener != null) {
                    onGamePadEntranceClickListener.gotoRightGamePadSettingView();
                }

        }
    }

    public void setOnGamePadEntranceClickListener(OnGamePadEntranceClickListener onGamePadEntranceClickListener) {
        this.onGamePadEntranceClickListener = onGamePadEntranceClickListener;
    }

    /**
     * Implemented by the host to close this view, open the details screen for a key type, or open
     * the right-pad settings.
     */
    interface OnGamePadEntranceClickListener {
        void closeGamePadEntranceView();
        void showGamePadDetailsView(int type);
        void gotoRightGamePadSettingView();
    }
}
