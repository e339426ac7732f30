/*
 * Adapter that lists GamePadListItemBean rows, each with an image, a name and a selected state
 * applied to both the text and the row layout. Each row view also gets a key listener that
 * highlights the row's image while a matching gamepad button is down, so the list gives live
 * feedback as buttons on the pad are pressed.
 */
package com.mivarex.bsperipheral.gamepad.forpubgmhd;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivarex.gamecontroller.R;

import java.util.ArrayList;

public class GamePadListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<GamePadListItemBean> gamePadListItemBeans;

    public GamePadListAdapter(Context context, ArrayList<GamePadListItemBean> list) {
        mContext = context;
        // Holds the caller's list itself, so edits to it reach the rows once the adapter is told
        // its data changed.
        gamePadListItemBeans = list;
    }

    @Override
    public Object getItem(int position) {
        return gamePadListItemBeans.get(position);
    }

    @Override
    public int getCount() {
        return gamePadListItemBeans.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    class ViewHolder{
        View itemLayout;
        TextView itemTv;
        ImageView itemImg;
    }
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        // Views are inflated and looked up once per new row; recycled rows take their ViewHolder
        // from the tag set here.
        if(view == null){
            view = View.inflate(mContext,R.layout.game_pad_settings_listview_item_layout,null);
            viewHolder = new ViewHolder();
            viewHolder.itemLayout = view.findViewById(R.id.item_layout);
            viewHolder.itemImg = view.findViewById(R.id.item_img);
            viewHolder.itemTv = view.findViewById(R.id.item_text);
            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)view.getTag();
        }
        final GamePadListItemBean bean = gamePadListItemBeans.get(position);
        viewHolder.itemImg.setImageResource(bean.getDrawableId());
        // The image's own tag holds the drawable id, separate from the row's tag, which holds the
        // ViewHolder.
        viewHolder.itemImg.setTag(bean.getDrawableId());
        viewHolder.itemTv.setSelected(bean.isSelected());
        viewHolder.itemLayout.setSelected(bean.isSelected());

        viewHolder.itemTv.setText(bean.getName());
        // Highlight the item's image while the gamepad button it shows is held down
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // The row view passed in carries the ViewHolder set at inflation, giving access to
                // its image.
                ViewHolder rowHolder = (ViewHolder)view.getTag();
                // Each handled key lights up just one drawable: L2 the lb image, L1 the lt image,
                // X left, B right, Y up, A down. ACTION_DOWN selects the image; ACTION_UP or any
                // other action clears it.
                switch (keyCode){
                    case KeyEvent.KEYCODE_BUTTON_L2:
                        if(bean.getDrawableId() == R.drawable.gamepad_key_left_lb_selector) {
                            rowHolder.itemImg.setSelected(keyEvent.getAction() == KeyEvent.ACTION_DOWN);
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_L1:
                        if(bean.getDrawableId() == R.drawable.gamepad_key_left_lt_selector) {
                            rowHolder.itemImg.setSelected(keyEvent.getAction() == KeyEvent.ACTION_DOWN);
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_X:
                        if(bean.getDrawableId() == R.drawable.gamepad_key_left_left_selector) {
                            rowHolder.itemImg.setSelected(keyEvent.getAction() == KeyEvent.ACTION_DOWN);
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_B:
                        if(bean.getDrawableId() == R.drawable.gamepad_key_left_right_selector) {
                            rowHolder.itemImg.setSelected(keyEvent.getAction() == KeyEvent.ACTION_DOWN);
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_Y:
                        if(bean.getDrawableId() == R.drawable.gamepad_key_left_up_selector) {
                            rowHolder.itemImg.setSelected(keyEvent.getAction() == KeyEvent.ACTION_DOWN);
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_A:
                        if(bean.getDrawableId() == R.drawable.gamepad_key_left_down_selector) {
                            rowHolder.itemImg.setSelected(keyEvent.getAction() == KeyEvent.ACTION_DOWN);
                        }
                        break;
                    default:
                        // Unlisted keys return false so they pass on to normal handling.
                        return false;
                }
                // The six listed keys are consumed even on rows whose drawable does not match.
                return true;
            }

        });
        return view;
    }
}
