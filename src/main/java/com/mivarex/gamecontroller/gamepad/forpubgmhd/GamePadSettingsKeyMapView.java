/*
 * Shows a gamepad's function keys as icons next to a grid of in-game actions, and lets the user
 * choose which grid action each key triggers. Key records arrive through getFunctionKeys, which
 * runs init. init builds one GamePadKeyBean per recognised key and one GamePadGridItemBean per
 * action, ordered by a resource array, and each bean's position is an index into that ordered grid
 * list. Tapping a key icon, pressing a gamepad button or calling setSelectedKeyBean moves the
 * selected key through updateKeyViews, and tapping a grid cell reassigns that key.
 * getSelectedFunctionKeys packs the mapping back into bytes, and the three buttons report to
 * OnGamePadDetailsClickListener.
 */
package com.mivarex.gamecontroller.gamepad.forpubgmhd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.gamecontroller.R;
import com.mivarex.gamecontroller.gamepad.Constant;

import java.util.ArrayList;

/**
 * 手柄按键映射设置视图
 */

public class GamePadSettingsKeyMapView extends RelativeLayout implements View.OnClickListener{

    public OnGamePadDetailsClickListener onGamePadDetailsClickListener;
    private TextView mRestoreDefaultTV;
    private TextView mSaveModifyTV;
    private ImageView mCloseImg;
    private LinearLayout mSecondLeftGamepadLayout;
    private LinearLayout mSecondRightGamepadLayout;

    //2代左手柄的按键图标
    private ImageView mKeyUpImg;
    private ImageView mKeyDownImg;
    private ImageView mKeyLeftImg;
    private ImageView mKeyRightImg;
    private ImageView mKeyLtImg;
    private ImageView mKeyLbImg;

    //2代右手柄的按键图标
    private ImageView mKeyAImg;
    private ImageView mKeyBImg;
    private ImageView mKeyXImg;
    private ImageView mKeyYImg;
    private ImageView mKeyRtImg;
    private ImageView mKeyRbImg;

    private Context mContext;
    /**
     * One bean per matched key record, in the key order init walks (L1, L2, Y, A, X, B). Once init
     * finishes, each bean's position is an index into mGamePadGridItemBeans.
     */
    private ArrayList<GamePadKeyBean> mAllKeyBeans;
    /**
     * Grid cells in the order of the gamepad_details_all_settings_code array. The adapter shows
     * this same list object.
     */
    private ArrayList<GamePadGridItemBean> mGamePadGridItemBeans;
    private GridView mGridView;
    /**
     * Index in mGamePadGridItemBeans of the highlighted cell. The grid click handler clears this
     * cell before highlighting the tapped one.
     */
    private int mGridItemSelected = 0;
    /**
     * Index in mAllKeyBeans of the selected key. init does not reset it, so after a rebuild the
     * bean at the same index starts selected.
     */
    private int mCurrentKeySelected = 0;
    private GamePadGridAdapter mGamePadGridAdapter;
    private int mDefaultGamePadKeyType;
    private boolean isSecondRightGamepad = false;
    private boolean isSecondLeftGamepad = true;
    /**
     * Must be set before a key-up event or a save, because the key listener and
     * getSelectedFunctionKeys call equals on it.
     */
    private String mBtDevice;
    private byte[] mFunctionKeys;
    /**
     * Read and written only under the lock on this. It is set once defaults are loaded and is not
     * cleared anywhere in this class.
     */
    private boolean mIsReset = false;

    public GamePadSettingsKeyMapView(Context context) {
        super(context);
        mContext = context;
    }

    public GamePadSettingsKeyMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Records the type, then moves the selection to the bean of that type. With no beans yet it
     * only records the type, so init must run first for the selection to show. If several beans
     * share the type, each is selected in turn and the last one stays selected.
     */
    public void setSelectedKeyBean(int defaultGamePadKeyType){
        mDefaultGamePadKeyType = defaultGamePadKeyType;
        if (mAllKeyBeans == null || mAllKeyBeans.size() <= 0)
            return;
        for(int i = 0; i < mAllKeyBeans.size(); i++){
            if (mAllKeyBeans.get(i).getGamePadKeyType() == defaultGamePadKeyType) {
                updateKeyViews(i);
            }
        }
    }
    public void setBtDevice(String btDevice) {
        mBtDevice = btDevice;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Packs each key bean into 4 bytes: key type, grid code, a device-dependent byte, then 0.
     * Unused bytes stay 0, and the 32-byte buffer holds at most 8 beans. Example: type 7 mapped to
     * a cell with code 5, on a device other than MIVAREX_H66, gives 7, 5, 0x1e, 0.
     */
    public byte[] getSelectedFunctionKeys() {
        int index = 0;
        byte out[] = new byte[32];
        byte extra = 0x00;
        // Bean order sets record order, so records come out as L1, L2, Y, A, X, B, and absent keys
        // are skipped.
        for (int i = 0; i < mAllKeyBeans.size(); i++) {
            byte keyType = (byte) (mAllKeyBeans.get(i).getGamePadKeyType()&0xff);
            byte code;
            out[index++] = keyType;

            // PUBG code
            code = (byte) (mGamePadGridItemBeans.get(mAllKeyBeans.get(i).getPosition()).getCode() & 0xff);
            out[index++] = code;

            if(mBtDevice.equals(Constant.BS_GAMEPAD1_DEVICE_NAME)) {
                out[index++] = extra;
            } else {
                switch (keyType) {
                    case GamePadKeyType.BUTTON_A:
                        out[index++] = 0x17;
                        break;
                    case GamePadKeyType.BUTTON_B:
                        out[index++] = 0x19;
                        break;
                    case GamePadKeyType.BUTTON_X:
                        out[index++] = 0x18;
                        break;
                    case GamePadKeyType.BUTTON_Y:
                        out[index++] = 0x16;
                        break;
                    case GamePadKeyType.BUTTON_L1:
                        out[index++] = 0x1e;
                        break;
                    default:
                        out[index++] = extra;
                        break;
                }
            }
            out[index++] = extra;
        }
        return out;
    }

    public void setResetFlag() {
        synchronized (this) {
            mIsReset = true;
        }
    }

    public boolean isReset() {
        boolean isReset = false;
        synchronized (this) {
            isReset = mIsReset;
        }
        return isReset;
    }

    /**
     * Stores the records and rebuilds both bean lists from them. It can run again on the same
     * view, as when defaults arrive, and each run replaces both lists.
     */
    public void getFunctionKeys(byte[] functionKeys){
        mFunctionKeys = functionKeys;
        init(functionKeys);
    }

    /**
     * Builds the beans from records of 4 bytes each. Byte 0 is the key type and byte 1 is the
     * 1-based grid code. Records whose type is not in keyTypes are ignored.
     */
    private void init(byte[] functionKeys) {

        //隐藏右手柄布局
        findViewById(R.id.second_right_gamepad_layout).setVisibility(GONE);
        // Name i in this array becomes the grid cell with code i + 1.
        String[] allSettingsNames = mContext.getResources().getStringArray(R.array.gamepad_details_all_settings_name);
        //功能键类型: LT, LB, UP, DOWN, LEFT, RIGHT
        int[] keyTypes = new int[]{GamePadKeyType.BUTTON_L1, GamePadKeyType.BUTTON_L2, GamePadKeyType.BUTTON_Y,
                GamePadKeyType.BUTTON_A, GamePadKeyType.BUTTON_X, GamePadKeyType.BUTTON_B};

        mRestoreDefaultTV = findViewById(R.id.details_restore);
        mRestoreDefaultTV.setOnClickListener(this);
        mSaveModifyTV = findViewById(R.id.details_save);
        mSaveModifyTV.setOnClickListener(this);
        mCloseImg = findViewById(R.id.details_close);
        mCloseImg.setOnClickListener(this);

        //获取所有的ImageView
        mKeyRtImg = findViewById(R.id.key_rt_img);
        mKeyRbImg = findViewById(R.id.key_rb_img);
        mKeyXImg = findViewById(R.id.key_x_img);
        mKeyBImg = findViewById(R.id.key_b_img);
        mKeyYImg = findViewById(R.id.key_y_img);
        mKeyAImg = findViewById(R.id.key_a_img);

        mSecondLeftGamepadLayout = findViewById(R.id.second_left_gamepad_layout);
        mAllKeyBeans = new ArrayList<>();
        mGridView = findViewById(R.id.all_opetation_key_name);
        ArrayList<GamePadGridItemBean> gamePadGridItemBeans = new ArrayList<>();
        mGamePadGridItemBeans = new ArrayList<>();

        ArrayList<ImageView> allKeyImgViews = new ArrayList<>();
        // The outer loop over keyTypes fixes the bean order. The inner loop steps through the
        // 4-byte records and compares byte 0, sign-extended, with the int key type.
        for (int i = 0; i < keyTypes.length; i++) {
            for (int j = 0; j < functionKeys.length; j += 4) {
                if (keyTypes[i] == functionKeys[j]) {
                    ImageView keyImg = null;
                    switch (keyTypes[i]) {
                        case GamePadKeyType.BUTTON_A:
                            keyImg = findViewById(R.id.key_down_img);
                            break;
                        case GamePadKeyType.BUTTON_B:
                            keyImg = findViewById(R.id.key_right_img);
                            break;
                        case GamePadKeyType.BUTTON_X:
                            keyImg = findViewById(R.id.key_left_img);
                            break;
                        case GamePadKeyType.BUTTON_Y:
                            keyImg = findViewById(R.id.key_up_img);
                            break;
                        case GamePadKeyType.BUTTON_L1:
                            keyImg = findViewById(R.id.key_lt_img);
                            break;
                        case GamePadKeyType.BUTTON_L2:
                            keyImg = findViewById(R.id.key_lb_img);
                            break;
                    }
                    if (keyImg != null) {

                        keyImg.setVisibility(VISIBLE);
                        allKeyImgViews.add(keyImg);
                        GamePadKeyBean gamePadKeyBean = new GamePadKeyBean();
                        //set key type
                        gamePadKeyBean.setGamePadKeyType(keyTypes[i]);
                        gamePadKeyBean.setView(keyImg);
                        // Stores the code minus one for now; it is converted to a grid index after
                        // the grid is ordered below.
                        gamePadKeyBean.setPosition(functionKeys[j+1]-1);
                        // Only the bean whose index equals mCurrentKeySelected starts selected.
                        // That is the first bean, unless a selection carries over from an earlier
                        // init.
                        if(mAllKeyBeans.size() == mCurrentKeySelected ){
                            gamePadKeyBean.setSelected(true);
                            keyImg.setSelected(true);
                        } else {
                            gamePadKeyBean.setSelected(false);
                            keyImg.setSelected(false);
                        }
                        mAllKeyBeans.add(gamePadKeyBean);
                        // The tag is the bean's index in mAllKeyBeans, which the click listener
                        // passes to updateKeyViews.
                        keyImg.setTag(mAllKeyBeans.size() - 1);
                        keyImg.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateKeyViews((Integer) v.getTag());
                            }
                        });
                        // The full grid is built once, on the first matched record. Only the cell
                        // whose code equals that record's code byte starts highlighted. For
                        // example, a first record with code byte 3 highlights the cell named by
                        // entry 2 of the names array.
                        if (gamePadGridItemBeans.size() == 0) {
                            for (int index = 0; index < allSettingsNames.length; index++) {
                                GamePadGridItemBean gamePadGridItemBean = new GamePadGridItemBean();
                                gamePadGridItemBean.setCode(index + 1);
                                gamePadGridItemBean.setName(allSettingsNames[index]);
                                if (gamePadGridItemBean.getCode() == functionKeys[j + 1])
                                    gamePadGridItemBean.setSelected(true);
                                else
                                    gamePadGridItemBean.setSelected(false);
                                gamePadGridItemBeans.add(gamePadGridItemBean);
                            }
                        }

                    }
                }
            }
        }
        int[] codes = mContext.getResources().getIntArray(R.array.gamepad_details_all_settings_code);
        // Keeps only cells whose code appears in the codes array, in that array's order. A cell
        // whose code is absent is dropped, and a code with no matching cell is skipped.
        for (int i = 0; i < codes.length; i++) {
            for (int j = 0; j < gamePadGridItemBeans.size(); j++) {
                if (codes[i] == gamePadGridItemBeans.get(j).getCode()) {
                    mGamePadGridItemBeans.add(gamePadGridItemBeans.get(j));
                    break;
                }
            }
        }
        // Turns each bean's position from code minus one into the index of that code in codes,
        // which is also its index in mGamePadGridItemBeans. For example, with codes {3, 1, 2} and
        // code byte 1, the position starts at 0; codes[1] is 1, so the position becomes 1. A code
        // missing from the array leaves the position unchanged.
        for (int i = 0; i < mAllKeyBeans.size(); i++) {
            for (int j = 0; j < codes.length; j++) {
                if (codes[j] == mAllKeyBeans.get(i).getPosition()+1) {
                    mAllKeyBeans.get(i).setPosition(j);
                    break;
                }
            }
        }
        // The first key's cell is the one highlighted above, so the first grid click clears it.
        if (mAllKeyBeans.size() > 0) {
            mGridItemSelected = mAllKeyBeans.get(0).getPosition();
        }




        mGamePadGridAdapter = new GamePadGridAdapter(mContext, mGamePadGridItemBeans);
        mGridView = findViewById(R.id.all_opetation_key_name);
        mGridView.setAdapter(mGamePadGridAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears the old cell, highlights the tapped one and assigns its index to the
                // currently selected key. The key icons' selection does not change.
                mGamePadGridItemBeans.get(mGridItemSelected).setSelected(false);
                mGamePadGridItemBeans.get(position).setSelected(true);
                mGridItemSelected = position;
                mGamePadGridAdapter.notifyDataSetChanged();
                mAllKeyBeans.get(mCurrentKeySelected).setPosition(position);

            }
        });

        setOnKeyListener(((v, keyCode, event) ->{
            // Only key-up events are handled. Down events and unlisted key codes return false, so
            // they are not consumed.
            if(event.getAction() != KeyEvent.ACTION_UP){
                return false;
            }

            // Falls back to 7 (LT), which L1 and, on MIVAREX_H66, A both use.
            int keyType = GamePadKeyType.BUTTON_L1;
            switch (keyCode){
                case KeyEvent.KEYCODE_BUTTON_A:
                    if (mBtDevice.equals(Constant.BS_GAMEPAD1_DEVICE_NAME))
                        break;
                    keyType = GamePadKeyType.BUTTON_A;
                    break;
                case KeyEvent.KEYCODE_BUTTON_B:
                    keyType = GamePadKeyType.BUTTON_B;
                    if (mBtDevice.equals(Constant.BS_GAMEPAD1_DEVICE_NAME))
                        keyType = GamePadKeyType.BUTTON_L2;
                    break;
                case KeyEvent.KEYCODE_BUTTON_X:
                    keyType = GamePadKeyType.BUTTON_X;
                    break;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    keyType = GamePadKeyType.BUTTON_Y;
                    break;
                case KeyEvent.KEYCODE_BUTTON_L1:
                    break;
                case KeyEvent.KEYCODE_BUTTON_L2:
                    keyType = GamePadKeyType.BUTTON_L2;
                    break;
                default:
                    return false;
            }
            // A key type with no matching bean leaves the selection unchanged.
            setSelectedKeyBean(keyType);
            return true;
        }));
    }

    /**
     * Both arguments and mCurrentKeySelected index into mAllKeyBeans. The old key's cell is
     * unhighlighted and the new key's cell highlighted, so the grid shows the mapping of the
     * selected key. The final loop copies each bean's selected flag onto its icon view.
     */
    public void updateKeyViews(int currentKeySelected){
        int selected = mAllKeyBeans.get(mCurrentKeySelected).getPosition();
        mGamePadGridItemBeans.get(selected).setSelected(false);
        int newSelected = mAllKeyBeans.get(currentKeySelected).getPosition();
        mGamePadGridItemBeans.get(newSelected).setSelected(true);
        mGridItemSelected = newSelected;
        mGamePadGridAdapter.notifyDataSetChanged();
        mAllKeyBeans.get(mCurrentKeySelected).setSelected(false);
        mAllKeyBeans.get(currentKeySelected).setSelected(true);
        mCurrentKeySelected = currentKeySelected;
        for(GamePadKeyBean gamePadKeyBean : mAllKeyBeans){
            gamePadKeyBean.getView().setSelected(gamePadKeyBean.isSelected());
        }
    }

    @Override
    public void onClick(View v) {
        // Each button is forwarded only when a listener is set; other view ids are ignored.
        switch (v.getId()){
            case R.id.details_close:
                if(onGamePadDetailsClickListener != null){
                    onGamePadDetailsClickListener.closeGamePadDetailsView();
                }
                break;
            case R.id.details_restore:
                if(onGamePadDetailsClickListener != null){
                    onGamePadDetailsClickListener.restoreDefault();
                }
                break;
            case R.id.details_save:
                if(onGamePadDetailsClickListener != null){
                    onGamePadDetailsClickListener.saveModify();
                }
                break;
        }
    }

    public void setOnGamePadDetailsClickListener (OnGamePadDetailsClickListener onGamePadDetailsClickListener) {
        this.onGamePadDetailsClickListener = onGamePadDetailsClickListener;
    }

    /**
     * Implemented by GamePadSettingsWindowManager, which closes the window, requests defaults or
     * saves in response.
     */
    interface OnGamePadDetailsClickListener {
        public void closeGamePadDetailsView();
        public void restoreDefault();
        public void saveModify();
    }
}
