/*
 * Shows the result of loading a firmware file: its name, IC type and status, and either the
 * whole-file size and version or a list of sub-files. onSuccess fills the view from a parsed file
 * info, and onError blanks it and puts the message in the status row. clearUi is onError with the
 * no-file status text, and a null file info passed to onSuccess also ends in clearUi. Before the
 * list is set, the sub-file adapter receives the IC type and OTA version it reads when binding
 * rows.
 */
package com.realsil.sdk.dfu.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.R;
import com.realsil.sdk.dfu.model.BinInfo;

/**
 * File Info View
 */
public class FileInfoView extends RelativeLayout {
    private LinearLayout fileSizeLayout;
    private TextView fileNameText;//file_name
    private TextView fileSizeText;//file_size

    private LinearLayout imageVersionLayout;
    private TextView newFwVersionText;//newFwVersionTextView

    private TextView fileStatusText;//file_status
    private TextView icTypeText;//tv_ic_type

    private RecyclerView mRecyclerView;
    private TextView collapseText;

    private boolean expanded = true;
    private SubFileAdapter subFileAdapter;

    public FileInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View root = View.inflate(getContext(), R.layout.rtk_dfu_view_file_info, this);
        fileNameText = (TextView) root.findViewById(R.id.file_name);
        fileSizeLayout = (LinearLayout) root.findViewById(R.id.ll_file_size);
        fileSizeText = (TextView) root.findViewById(R.id.file_size);

        imageVersionLayout = (LinearLayout) root.findViewById(R.id.ll_image_version);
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
        // Logs the whole parsed file info at debug level before it is displayed.
        ZLogger.d("binInfo=" + binInfo.toString());

        fileStatusText.setText(R.string.rtk_dfu_file_status_ok);
        fileNameText.setText(binInfo.fileName);
        icTypeText.setText(DfuConstants.parseIcType(binInfo.icType));
        // These adapter settings come before setEntityList below, so the rows bound for the new
        // list see this file's IC type and OTA version.
        subFileAdapter.setIcType(binInfo.icType);
        subFileAdapter.setOtaVersion(otaVersion);

        // A file with sub-files shows size and version per sub-file, so the whole-file size and
        // version rows are hidden. A null or empty sub-file list empties the list and shows the
        // whole-file rows instead.
        if (binInfo.subFileInfos != null && binInfo.subFileInfos.size() > 0) {
            subFileAdapter.setEntityList(binInfo.subFileInfos);
            fileSizeLayout.setVisibility(GONE);
            imageVersionLayout.setVisibility(GONE);
        } else {
            subFileAdapter.setEntityList(null);
            // The size resource is a format string filled with fileSize as its argument.
            fileSizeText.setText(getContext().getString(R.string.rtk_dfu_file_size, binInfo.fileSize));
            newFwVersionText.setText(String.valueOf(binInfo.version));
            fileSizeLayout.setVisibility(VISIBLE);
            imageVersionLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Blanks the texts and empties the sub-file list but leaves row visibility alone, so after a
     * success with sub-files the size and version rows stay hidden until a success without
     * sub-files.
     */
    public void onError(String msg) {
        fileNameText.setText(null);
        fileSizeText.setText(null);
        newFwVersionText.setText(null);
        icTypeText.setText(null);
        fileStatusText.setText(msg);
        subFileAdapter.setEntityList(null);
    }
}
