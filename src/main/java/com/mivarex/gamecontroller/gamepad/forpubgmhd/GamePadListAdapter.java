/*
 * Adapts a list of GamePadListItemBean to rows that each show an icon and a name, both marked
 * selected when the bean is. Each bound row stores its ViewHolder as the view tag and the bean's
 * drawable id as the icon's tag. GamePadSettingsEntranceView reads both tags back to find a row by
 * its icon. Each bind also installs a key listener that lights the row's icon while the gamepad
 * button tied to that icon is held.
 */
package com.mivarex.gamecontroller.gamepad.forpubgmhd;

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
    /**
     * The list is kept by reference, so changes the caller makes appear after
     * notifyDataSetChanged.
     */
    private ArrayList<GamePadListItemBean> gamePadListItemBeans;

    public GamePadListAdapter(Context context, ArrayList<GamePadListItemBean> gamePadListItemBeans) {
        mContext = context;
        this.gamePadListItemBeans = gamePadListItemBeans;
    }

    @Override
    public Object getItem(int position) {
        return gamePadListItemBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id changes when rows are reordered.
        return position;
    }

    @Override
    public int getCount() {
        return gamePadListItemBeans.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means there is no recycled row, so one is inflated and its child
        // views are cached in a ViewHolder tag. Otherwise the cached holder is reused, so
        // findViewById runs once per row view.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.game_pad_settings_listview_item_layout, null);
            holder = new ViewHolder();
            holder.itemLayout = convertView.findViewById(R.id.item_layout);
            holder.itemImg = convertView.findViewById(R.id.item_img);
            holder.itemTv = convertView.findViewById(R.id.item_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GamePadListItemBean bean = gamePadListItemBeans.get(position);
        holder.itemImg.setImageResource(bean.getDrawableId());
        // The icon is tagged with its drawable id. The entrance view's key listener compares this
        // tag with the id it picks for a pressed key.
        holder.itemImg.setTag(bean.getDrawableId());
        holder.itemTv.setSelected(bean.isSelected());
        holder.itemLayout.setSelected(bean.isSelected());
        holder.itemTv.setText(bean.getName());

        // The listener is replaced on every bind, so it always holds the bean for the row's
        // current position rather than one from a recycled row.
        convertView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // v is the row view, and its tag is the ViewHolder set above.
                ViewHolder viewHolder= (ViewHolder) v.getTag();
                // For a listed button, the icon is selected on ACTION_DOWN and cleared on any
                // other action, but only if this row's drawable matches that button. Example: L1
                // pressed on the lt row selects its icon. L1 on any other row reaches break and is
                // still consumed.
                switch (keyCode){
                    case KeyEvent.KEYCODE_BUTTON_L1:
                        if(bean.getDrawableId()==R.drawable.gamepad_key_left_lt_selector)
                        {
                            viewHolder.itemImg.setSelected(event.getAction() == KeyEvent.ACTION_DOWN);
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_L2:
                        if(bean.getDrawableId()==R.drawable.gamepad_key_left_lb_selector)
                        {
                            viewHolder.itemImg.setSelected(event.getAction() == KeyEvent.ACTION_DOWN);
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_Y:
                        if(bean.getDrawableId()==R.drawable.gamepad_key_left_up_selector)
                        {
                            viewHolder.itemImg.setSelected(event.getAction() == KeyEvent.ACTION_DOWN);
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_A:

                        if(bean.getDrawableId()==R.drawable.gamepad_key_left_down_selector)
                        {
                            viewHolder.itemImg.setSelected(event.getAction() == KeyEvent.ACTION_DOWN);
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_X:
                        if(bean.getDrawableId()==R.drawable.gamepad_key_left_left_selector)
                        {
                            viewHolder.itemImg.setSelected(event.getAction() == KeyEvent.ACTION_DOWN);
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_B:
                        if(bean.getDrawableId()==R.drawable.gamepad_key_left_right_selector)
                        {
                            viewHolder.itemImg.setSelected(event.getAction() == KeyEvent.ACTION_DOWN);
                            return true;
                        }
                        break;
                    // Buttons not listed here return false, so other handlers can receive them.
                    default:
                        return false;
                }
                // Reached when a listed button does not match this row's icon, and also for Y
                // after its update. Such events are consumed.
                return true;
            }
        });


        return convertView;
    }

    /**
     * Inner class kept package-visible so GamePadSettingsEntranceView can cast row tags to it.
     */
    class ViewHolder {
        View itemLayout;
        ImageView itemImg;
        TextView itemTv;
    }
}
