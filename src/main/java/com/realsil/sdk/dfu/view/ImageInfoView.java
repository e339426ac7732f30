/*
 * Shows a loaded firmware image with its path, name, size, version, IC type and status, plus its
 * sub-file list. Unlike the file info view, it always fills the whole-file size and version rows
 * and never changes any row visibility. onSuccess fills everything, and a null file info falls
 * back to clearUi, which is onError with the no-file status text. onError blanks the texts, shows
 * the message and empties the list.
 */
package com.realsil.sdk.dfu.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.R;
import com.realsil.sdk.dfu.model.BinInfo;

/**
 * Image Info View
 */
public class ImageInfoView extends RelativeLayout {
    private TextView filePathText;//text_file_path
    private TextView fileNameText;//file_name
    private TextView fileSizeText;//file_size

    private TextView newFwVersionText;//newFwVersionTextView

    private TextView fileStatusText;//file_status
    private TextView icTypeText;//tv_ic_type

    private RecyclerView mRecyclerView;
    private TextView collapseText;

    private boolean expanded = true;
    private SubFileAdapter subFileAdapter;

    public ImageInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View root = View.inflate(getContext(), R.layout.rtk_dfu_view_image_info, this);
        filePathText = (TextView) root.findViewById(R.id.text_file_path);
        fileNameText = (TextView) root.findViewById(R.id.file_name);
        fileSizeText = (TextView) root.findViewById(R.id.file_size);
        newFwVersionText = (TextView) root.findViewById(R.id.newFwVersionTextView);

        fileStatusText = (TextView) root.findViewById(R.id.file_status);
        icTypeText = (TextView) root.findViewById(R.id.tv_ic_type);

        mRecyclerView = (RecyclerView) root.findViewById(R.id.lv_subfile);
        collapseText = (TextView) root.findViewById(R.id.tv_collapse);
        initSubFileList();
    }

    private void initSubFileList() {
        LinearLayoutManager subFileLayoutManager = new LinearLayoutManager(getContext());
        subFileLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(subFileLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        subFileAdapter = new SubFileAdapter(getContext(), null);
        mRecyclerView.setAdapter(subFileAdapter);
    }

    public void clearUi() {
        onError(getResources().getString(R.string.rtk_dfu_file_status_no_file));
    }

    public void onSuccess(BinInfo binInfo) {
        // Same as the two-argument form with OTA version 0.
        onSuccess(binInfo, 0);
    }

    public void onSuccess(BinInfo binInfo, int otaVersion) {
        if (binInfo == null) {
            clearUi();
            return;
        }

        fileStatusText.setText(R.string.rtk_dfu_file_status_ok);
        filePathText.setText(binInfo.path);
        fileNameText.setText(binInfo.fileName);
        // fileSize fills the size format resource as its argument.
        fileSizeText.setText(getContext().getString(R.string.rtk_dfu_file_size, binInfo.fileSize));
        newFwVersionText.setText(String.valueOf(binInfo.version));
        icTypeText.setText(DfuConstants.parseIcType(binInfo.icType));
        // The adapter settings go in before the list, so rows bound for these sub-files use this
        // image's IC type and OTA version.
        subFileAdapter.setIcType(binInfo.icType);
        subFileAdapter.setOtaVersion(otaVersion);
        // The sub-file list is passed as given, with no null or empty check, and the whole-file
        // rows above stay filled either way.
        subFileAdapter.setEntityList(binInfo.subFileInfos);
    }

    /**
     * Also blanks the path row, which only this view has.
     */
    public void onError(String msg) {
        filePathText.setText(null);
        fileNameText.setText(null);
        fileSizeText.setText(null);
        newFwVersionText.setText(null);
        icTypeText.setText(null);
        fileStatusText.setText(msg);
        subFileAdapter.setEntityList(null);
    }
}
