/*
 * Binds each image version entry to a row showing its bit number, the name that bit number has for
 * the current IC type, its indicator text and its version. The owning view calls updateConfig
 * before giving it a new list, because the IC type is read each time a row is bound.
 */
package com.realsil.sdk.dfu.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.sdk.core.base.BaseRecyclerViewAdapter;
import com.realsil.sdk.dfu.R;
import com.realsil.sdk.dfu.image.BinIndicator;
import com.realsil.sdk.dfu.ota.ImageVersionIndicator;
import com.realsil.sdk.dfu.ota.ImageVersionInfo;

import java.util.List;

/**
 * Image Version Adapter
 */
public class ImageVersionAdapter extends BaseRecyclerViewAdapter<ImageVersionInfo, ImageVersionAdapter.SubFileViewHolder> {
    /**
     * IC type 3 is used to name bit numbers until updateConfig is called.
     */
    private int icType = 3;
    private int otaVersion = 0;

    public ImageVersionAdapter(Context context, List<ImageVersionInfo> entities) {
        super(context, entities);
    }

    @Override
    public void onViewRecycled(SubFileViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public SubFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, the RecyclerView adds the row itself while the parent still
        // supplies the layout params.
        return new SubFileViewHolder(mLayoutInflater.inflate(R.layout.rtk_dfu_itemview_image_version, parent, false));
    }

    @Override
    public void onBindViewHolder(SubFileViewHolder holder, int position) {
        ImageVersionInfo info = getEntity(position);
        holder.bitNumberText.setText(String.valueOf(info.getBitNumber()));
        // The shown name depends on both the bit number and the stored IC type.
        holder.nameText.setText(BinIndicator.parseBitNumber(icType, info.getBitNumber()));
        holder.indicatorText.setText(ImageVersionIndicator.parseImageIndicator(info.getIndicatoin()));
        holder.versionText.setText(String.valueOf(info.getVersion()));
    }

    public class SubFileViewHolder extends RecyclerView.ViewHolder {
        private TextView bitNumberText;
        private TextView nameText;
        private TextView indicatorText;
        private TextView versionText;

        public SubFileViewHolder(View itemView) {
            super(itemView);
            bitNumberText = (TextView) itemView.findViewById(R.id.tv_bitnumber);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            indicatorText = (TextView) itemView.findViewById(R.id.tv_indicator);
            versionText = (TextView) itemView.findViewById(R.id.tv_version);
        }
    }

    /**
     * Only replaces the stored values; rows already bound keep their old names until they are
     * bound again.
     */
    public void updateConfig(int otaVersion, int icType) {
        this.otaVersion = otaVersion;
        this.icType = icType;
    }

}
