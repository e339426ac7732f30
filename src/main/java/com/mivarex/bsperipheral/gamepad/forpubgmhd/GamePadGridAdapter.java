/*
 * Adapter that shows a list of GamePadGridItemBean entries in a grid, one text cell per bean
 * carrying its name and selected state.
 */
package com.mivarex.bsperipheral.gamepad.forpubgmhd;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivarex.gamecontroller.R;

import java.util.ArrayList;

public class GamePadGridAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<GamePadGridItemBean> gamePadGridItemBeans;

    public GamePadGridAdapter(Context context, ArrayList<GamePadGridItemBean> list) {
        mContext = context;
        // Keeps a reference to the caller's list, not a copy, so changes made to it show up after
        // notifyDataSetChanged.
        gamePadGridItemBeans = list;
    }

    @Override
    public Object getItem(int position) {
        return gamePadGridItemBeans.get(position);
    }

    @Override
    public int getCount() {
        return gamePadGridItemBeans.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    class ViewHolder{
        TextView itemTv;
    }
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        // Inflates and caches the text view in a ViewHolder only for a new cell; recycled cells
        // reuse the holder from their tag, so every field must be rebound below.
        if(view == null){
            view = View.inflate(mContext, R.layout.game_pad_settings_gridview_item_layout,null);
            viewHolder = new ViewHolder();
            viewHolder.itemTv = view.findViewById(R.id.item_text);
            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)view.getTag();
        }
        GamePadGridItemBean bean = gamePadGridItemBeans.get(position);
        viewHolder.itemTv.setSelected(bean.isSelected());
        viewHolder.itemTv.setText(bean.getName());
        return view;
    }
}
