/*
 * Shows the left gamepad's configurable keys as a selectable list and passes clicks to an
 * OnGamePadEntranceClickListener. onFinishInflate wires the close and settings buttons and hides
 * the right-pad views. getFunctionKeys then parses a byte array of four-byte records into list
 * rows, binds a GamePadListAdapter, and installs item-click and key listeners. The key listener
 * reads the device name, so setBtDevice must be called before key events arrive. It lights the row
 * whose icon matches the pressed button, using the icon tags the adapter sets.
 */
package com.mivarex.gamecontroller.gamepad.forpubgmhd;

import android.content.Context;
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

import com.mivarex.gamecontroller.R;
import com.mivarex.gamecontroller.gamepad.Constant;

import java.util.ArrayList;

public class GamePadSettingsEntranceView extends RelativeLayout implements View.OnClickListener {

    private final String TAG = "GamePadEntranceView";
    private Context mContext;
    private ImageView mCloseImg;
    private ImageView mLeftBatteryImg;
    private ImageView mRightBatteryImg;
    private TextView mBtnSettings;
    private LinearLayout mLeftGamePadLayout;
    private LinearLayout mRightGamePadLayout;

    /**
     * Device name compared with Constant.BS_GAMEPAD1_DEVICE_NAME to choose the key mapping. It is
     * null until setBtDevice runs.
     */
    private String mBtDevice;

    private ListView mLeftGamePadListView;
    private ListView mRightGamePadListView;
    private ArrayList<GamePadListItemBean> mGamePadLeftBtnBeans;
    private ArrayList<GamePadListItemBean> mGamePadRightBtnBeans;
    private GamePadListAdapter mGameLeftBtnAdapter;
    private GamePadListAdapter mGameRightBtnAdapter;
    /**
     * Index of the selected row in mGamePadLeftBtnBeans. It starts at 0 with each new list, so the
     * first click clears row 0.
     */
    private int mCurrentLeftLabel = 0;
    private int mCurrentRightLabel = 0;
    private boolean isRightGamepad = false;//isRightGamepad : true 右手柄 ;false 左手柄

    /**
     * Receives close and detail requests. Each call site checks it for null, so clicks do nothing
     * while it is unset.
     */
    public OnGamePadEntranceClickListener onGamePadEntranceClickListener;

    interface OnGamePadEntranceClickListener {
        void showGamePadDetailsView(int key);

        void closeGamePadEntranceView();
    }

    private byte[] mLeftGamePadFunctionKeys;

    public GamePadSettingsEntranceView(Context context) {
        super(context);
        mContext = context;
    }

    public GamePadSettingsEntranceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Picks a battery icon by level band: above 90 shows power_100, above 70 power_80, and so on
     * down to above 0 for power_20. For example, 75 shows power_80 and 21 shows power_40. A level
     * of 0 or less leaves the current image in place. Only the left battery icon is updated.
     */
    public void setBattery(int amount) {
        ImageView battery = findViewById(R.id.left_handle_battery_icon);
        if (amount > 90)
            battery.setImageResource(R.drawable.power_100);
        else if (amount > 70)
            battery.setImageResource(R.drawable.power_80);
        else if (amount > 50)
            battery.setImageResource(R.drawable.power_60);
        else if (amount > 20)
            battery.setImageResource(R.drawable.power_40);
        else if (amount > 0)
            battery.setImageResource(R.drawable.power_20);
    }

    /**
     * 设置当前连接的手柄
     *
     * @param device
     */
    public void setBtDevice(String device) {
        this.mBtDevice = device;
    }

    /**
     * 获取当前左手柄的功能键
     *
     * @param functionKeys
     */
    public void getFunctionKeys(byte[] functionKeys) {
        // A null array leaves the existing list and listeners unchanged.
        if (functionKeys == null) {
            return;
        }
        Log.d(TAG, "getFunctionKeys : functionKeys = " + functionKeys.length);

        mLeftGamePadListView = findViewById(R.id.left_game_pad_list);

        String[] nameArray = mContext.getResources().getStringArray(R.array.gamepad_details_all_settings_name);
        int[] drawable = new int[]{R.drawable.gamepad_key_left_lt_selector, R.drawable.gamepad_key_left_lb_selector,
                R.drawable.gamepad_key_left_up_selector, R.drawable.gamepad_key_left_down_selector,
                R.drawable.gamepad_key_left_left_selector, R.drawable.gamepad_key_left_right_selector};
        // Parallel to drawable: padKeyType[i] is the key type whose row gets drawable[i]. This
        // order, not the order of the records, sets the row order.
        int[] padKeyType = new int[]{GamePadKeyType.BUTTON_L1, GamePadKeyType.BUTTON_L2, GamePadKeyType.BUTTON_Y,
                GamePadKeyType.BUTTON_A, GamePadKeyType.BUTTON_X, GamePadKeyType.BUTTON_B};
        mGamePadLeftBtnBeans = new ArrayList<>();
        mCurrentLeftLabel = 0;

        // Each record is four bytes: key type first, then key code, and the other two are not read
        // here. For each key type, the first matching record makes a row and later matches are
        // skipped. A type with no record gets no row, so the list can hold fewer than six.
        // Example: bytes {7, 2, 0, 0} give an L1 row named nameArray[1] with the lt icon.
        for (int i = 0; i < padKeyType.length; i++) {
            int keyType = padKeyType[i];
            for (int j = 0; j < functionKeys.length; j+=4) {
                if (keyType == functionKeys[j]) {
                    GamePadListItemBean bean = new GamePadListItemBean();
                    bean.setGamePadKeyType(keyType);// 设置type
                    bean.setCode(functionKeys[j + 1]);// 设置按键 GamePadCode
                    // The code is a 1-based index into the names array, so it must lie between 1
                    // and the array length. The record must also have a byte at j + 1.
                    bean.setName(nameArray[functionKeys[j + 1] - 1]);
                    bean.setDrawableId(drawable[i]);
                    mGamePadLeftBtnBeans.add(bean);
                    break;
                }
            }
        }
        // A new adapter replaces any earlier one, so calling this again rebuilds the list from the
        // new keys.
        mGameLeftBtnAdapter = new GamePadListAdapter(mContext, mGamePadLeftBtnBeans);
        mLeftGamePadListView.setAdapter(mGameLeftBtnAdapter);
        mLeftGamePadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The previous row is deselected before the clicked one is selected, so at most
                // one bean is selected. The list is then redrawn and details open for the clicked
                // key type.
                mGamePadLeftBtnBeans.get(mCurrentLeftLabel).setSelected(false);
                mGamePadLeftBtnBeans.get(position).setSelected(true);
                mCurrentLeftLabel = position;
                mGameLeftBtnAdapter.notifyDataSetChanged();
                if (onGamePadEntranceClickListener != null) {
                    onGamePadEntranceClickListener.showGamePadDetailsView(mGamePadLeftBtnBeans.get(position).getGamePadKeyType());
                }
            }
        });

        // Key events reaching this layout are mapped to an icon id, and the matching visible row's
        // icon is lit.
        setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // This starting value is always overwritten, because every unmapped key returns
                // early.
                int drawableId = R.drawable.gamepad_key_left_lt_selector;
                // setBtDevice must have been called before key events arrive. For MIVAREX_H66
                // only A and B are used, mapped to the first two icons.
                if(mBtDevice.equals(Constant.BS_GAMEPAD1_DEVICE_NAME)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BUTTON_A:
                            drawableId = R.drawable.gamepad_key_left_lt_selector;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_B:
                            drawableId = R.drawable.gamepad_key_left_lb_selector;
                            break;
                        default:
                            // Other keys are consumed with no effect on the list.
                            return true;
                    }
                }else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BUTTON_L1:
                            drawableId = R.drawable.gamepad_key_left_lt_selector;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_L2:
                            drawableId = R.drawable.gamepad_key_left_lb_selector;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Y:
                            drawableId = R.drawable.gamepad_key_left_up_selector;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_A:
                            drawableId = R.drawable.gamepad_key_left_down_selector;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_X:
                            drawableId = R.drawable.gamepad_key_left_left_selector;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_B:
                            drawableId = R.drawable.gamepad_key_left_right_selector;
                            break;
                        default:
                            return true;
                    }
                }
                // Only rows currently on screen are children, so a key whose row is scrolled out
                // of view lights nothing. The search stops at the first child whose icon tag
                // matches.
                ListView list = findViewById(R.id.left_game_pad_list);
                for (int i = 0; i < list.getChildCount(); i++) {
                    GamePadListAdapter.ViewHolder viewHolder = (GamePadListAdapter.ViewHolder) list.getChildAt(i).getTag();
                    // The tag was set by GamePadListAdapter.getView to the bean's drawable id.
                    // Unboxing it relies on every child having been bound by that adapter.
                    int id = (int) viewHolder.itemImg.getTag();
                    if (id == drawableId) {
                        viewHolder.itemImg.setSelected(event.getAction() == KeyEvent.ACTION_DOWN);
                        return true;
                    }
                }
                // No visible row carries the icon, for example when the records had no entry for
                // that key type.
                return false;
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        // Runs only when the view is inflated from XML, so the buttons are wired only in that
        // case. Only the left pad is shown: the right pad layout, its battery icon and its handle
        // icon are set GONE.
        super.onFinishInflate();
        mCloseImg = findViewById(R.id.button_close);
        mCloseImg.setOnClickListener(this);

        mBtnSettings = findViewById(R.id.button_setting);
        mBtnSettings.setOnClickListener(this);

        mRightGamePadLayout = findViewById(R.id.right_game_pad_layout);
        mRightGamePadLayout.setVisibility(GONE);
        mRightBatteryImg = findViewById(R.id.right_handle_battery_icon);
        mRightBatteryImg.setVisibility(GONE);
        findViewById(R.id.right_handle_icon).setVisibility(GONE);
    }


    @Override
    public void onClick(View v) {
        // Close asks the listener to dismiss the view, and settings opens details starting at
        // BUTTON_L1. Without a listener, both do nothing.
        switch (v.getId()) {
            case R.id.button_close:
                if (onGamePadEntranceClickListener != null) {
                    onGamePadEntranceClickListener.closeGamePadEntranceView();
                }
                break;
            case R.id.button_setting:
                if (onGamePadEntranceClickListener != null) {
                    onGamePadEntranceClickListener.showGamePadDetailsView(GamePadKeyType.BUTTON_L1);
                }
                break;
        }
    }

    public void setOnGamePadEntranceClickListener(OnGamePadEntranceClickListener onGamePadEntranceClickListener) {
        this.onGamePadEntranceClickListener = onGamePadEntranceClickListener;
    }
}
