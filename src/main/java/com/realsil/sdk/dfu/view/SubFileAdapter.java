/*
 * Binds each sub-file of a firmware file to a row showing its size, its type name, a bank label
 * and its version. The owning views set the IC type and OTA version before setting a list, and the
 * IC type decides how the type name is derived.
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
import com.realsil.sdk.dfu.image.SubFileInfo;

import java.util.List;

/**
 * dfu framework view class - adapter about file
 */
public class SubFileAdapter extends BaseRecyclerViewAdapter<SubFileInfo, SubFileAdapter.SubFileViewHolder> {
    /**
     * Stored as a byte; 3 is used until setIcType is called.
     */
    private byte icType = 3;
    private int otaVersion = 0;

    public SubFileAdapter(Context context, List<SubFileInfo> entities) {
        super(context, entities);
    }

    @Override
    public void onViewRecycled(SubFileViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public SubFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SubFileViewHolder(mLayoutInflater.inflate(R.layout.rtk_dfu_itemview_sub_file_info, parent, false));
    }

    @Override
    public void onBindViewHolder(SubFileViewHolder holder, int position) {
        SubFileInfo info = getEntity(position);
        // The size resource serves as the format string and is filled with the sub-file size.
        holder.sizeText.setText(String.format(mContext.getString(R.string.rtk_dfu_file_size), info.size));
        // IC types up to 3 name the sub-file by its bit number, and higher ones by its bin ID; for
        // example, icType 3 goes through parseBitNumber and icType 5 through parseSubBinId.
        if (icType <= 3) {
            holder.fileTypeText.setText(BinIndicator.parseBitNumber(icType, info.bitNumber));
        } else {
            holder.fileTypeText.setText(BinIndicator.parseSubBinId(icType, info.binId));
        }
        if (info.bitNumber >= 16) { // bit numbers from 16 up are shown as bank 1
            holder.bankText.setText("Bank1");
            holder.bankText.setVisibility(View.VISIBLE);
        } else {
            // Hiding is needed because a recycled row may still show the label from an earlier row
            // whose bit number was 16 or more.
            holder.bankText.setVisibility(View.GONE);
        }
        holder.versionText.setText(String.valueOf(info.version));
    }

    public class SubFileViewHolder extends RecyclerView.ViewHolder {
        private TextView fileTypeText;//file_type
        private TextView bankText;//tv_bank
        private TextView versionText;//file_size
        private TextView sizeText;//file_version

        public SubFileViewHolder(View itemView) {
            super(itemView);
            fileTypeText = (TextView) itemView.findViewById(R.id.file_type);
            bankText = (TextView) itemView.findViewById(R.id.tv_bank);
            versionText = (TextView) itemView.findViewById(R.id.file_size);
            sizeText = (TextView) itemView.findViewById(R.id.file_version);
        }
    }

    /**
     * Only stores the value; rows already bound keep their type names until they are bound again.
     */
    public void setIcType(byte icType) {
        this.icType = icType;
    }

    public void setOtaVersion(int otaVersion) {
        this.otaVersion = otaVersion;
    }
}
