/*
 * Shows a Bluetooth target's name and address and the details read from an OTA device info object,
 * all in an inflated layout. The constructor inflates the layout, caches every text, row and list
 * view, and attaches one adapter to each of the two lists, so setDevice, showTargetInfo and
 * clearUi must only be called after construction. setDevice fills only the name and address rows.
 * showTargetInfo fills or blanks everything else and picks which rows are visible from the info's
 * IC type and OTA version. clearUi blanks the detail texts but leaves the name, address, row
 * visibility and both lists as they are.
 */
package com.realsil.sdk.dfu.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.R;
import com.realsil.sdk.dfu.ota.OtaDeviceInfo;

/**
 * Target Device Info View
 */
public class DeviceInfoView extends RelativeLayout {
    /**
     * Name and address from the last setDevice call, both null after a null device; only setDevice
     * writes them back into their two rows.
     */
    private String deviceName;
    private String deviceAddress;
    private TextView deviceNameText;//target_device_name
    private TextView deviceAddressText;//target_device_bd_addr
    private TextView macText;//target_device_mac

    private LinearLayout imageVersionLayout;
    private TextView oldFwVersionText;//oldFwVersionTextView
    private TextView oldPatchVersionText;//oldPatchVersionTextView
    private LinearLayout patchBankInfoLayout;

    private RecyclerView imageVersionList;
    private RecyclerView debugInfoList;
    private LinearLayout maxBufferCheckSizeLayout;
    private LinearLayout appData0Layout;
    private LinearLayout appData1Layout;
    private LinearLayout appData2Layout;
    private LinearLayout appData3Layout;

    private TextView bankInfoText;
    private TextView patchExtendInfoText;
    private TextView patchBankInfoText;

    private TextView icTypeText;
    private TextView aesModeText;
    private TextView bufferCheckText;
    private TextView maxBufferCheckSizeText;
    private TextView appData0Text;
    private TextView appData1Text;
    private TextView appData2Text;
    private TextView appData3Text;

    /**
     * Last info passed to showTargetInfo, kept even when that info is null.
     */
    private OtaDeviceInfo targetDeviceInfo;

    private ImageVersionAdapter imageVersionAdapter;
    private DebugInfoAdapter debugInfoAdapter;

    public DeviceInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root attaches the inflated layout as children of this view and
        // returns this view, so every lookup below searches the inflated tree.
        View root = View.inflate(getContext(), R.layout.rtk_dfu_view_device_info, this);
        deviceNameText = (TextView) root.findViewById(R.id.target_device_name);
        deviceAddressText = (TextView) root.findViewById(R.id.target_device_bd_addr);
        macText = (TextView) root.findViewById(R.id.target_device_mac);

        imageVersionLayout = (LinearLayout) root.findViewById(R.id.ll_image_version_0);
        oldFwVersionText = (TextView) root.findViewById(R.id.oldFwVersionTextView);
        oldPatchVersionText = (TextView) root.findViewById(R.id.oldPatchVersionTextView);
        patchBankInfoLayout = (LinearLayout) root.findViewById(R.id.trTargetPatchBankInfo);
        imageVersionList = (RecyclerView) root.findViewById(R.id.image_version_list);
        // Must follow the lookup above, because the helper configures the list through the field
        // it assigns; the debug list below keeps the same order.
        initImageVersionList();
        debugInfoList = (RecyclerView) root.findViewById(R.id.debug_characteristic_info_list);
        initDebugInfoList();
        maxBufferCheckSizeLayout = (LinearLayout) root.findViewById(R.id.trTargeMaxBufferCheckSizeInfo);
        appData0Layout = (LinearLayout) root.findViewById(R.id.trTargetAppData0Version);
        appData1Layout = (LinearLayout) root.findViewById(R.id.trTargetAppData1Version);
        appData2Layout = (LinearLayout) root.findViewById(R.id.trTargetAppData2Version);
        appData3Layout = (LinearLayout) root.findViewById(R.id.trTargetAppData3Version);

        bankInfoText = (TextView) root.findViewById(R.id.tvTargetBankInfo);
        patchExtendInfoText = (TextView) root.findViewById(R.id.tvTargetPatchExtendInfo);
        patchBankInfoText = (TextView) root.findViewById(R.id.tvTargetPatchBankInfo);

        icTypeText = (TextView) root.findViewById(R.id.tvTargetIcTypeInfo);
        aesModeText = (TextView) root.findViewById(R.id.tvTargetAes_Mode);
        bufferCheckText = (TextView) root.findViewById(R.id.tvTargetBufferCheckInfo);
        maxBufferCheckSizeText = (TextView) root.findViewById(R.id.tvTargeMaxBufferCheckSizeInfo);
        appData0Text = (TextView) root.findViewById(R.id.tvTargetAppData0Version);
        appData1Text = (TextView) root.findViewById(R.id.tvTargetAppData1Version);
        appData2Text = (TextView) root.findViewById(R.id.tvTargetAppData2Version);
        appData3Text = (TextView) root.findViewById(R.id.tvTargetAppData3Version);
    }

    private void initImageVersionList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        imageVersionList.setLayoutManager(layoutManager);
        // Fixed size tells the list that adapter changes do not resize the list itself, so updates
        // can skip a full relayout.
        imageVersionList.setHasFixedSize(true);
        // Entries arrive only through showTargetInfo, which sets or empties this adapter's list.
        imageVersionAdapter = new ImageVersionAdapter(getContext(), null);
        imageVersionList.setAdapter(imageVersionAdapter);
    }

    private void initDebugInfoList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        debugInfoList.setLayoutManager(layoutManager);
        debugInfoList.setHasFixedSize(true);
        debugInfoAdapter = new DebugInfoAdapter(getContext(), null);
        debugInfoList.setAdapter(debugInfoAdapter);
    }

    /**
     * Blanks every detail text that showTargetInfo fills. The device name and address, row
     * visibility and both lists keep their state, whereas showTargetInfo with null also empties
     * both lists and shows the image version rows.
     */
    public void clearUi() {
        macText.setText(null);
        oldFwVersionText.setText(null);
        oldPatchVersionText.setText(null);
        patchExtendInfoText.setText(null);
        bankInfoText.setText(null);

        icTypeText.setText(null);
        patchBankInfoText.setText(null);
        aesModeText.setText(null);
        bufferCheckText.setText(null);
        maxBufferCheckSizeText.setText(null);
        appData0Text.setText(null);
        appData1Text.setText(null);
        appData2Text.setText(null);
        appData3Text.setText(null);
    }

    /**
     * A null device blanks both rows; otherwise the name and address are read from the device and
     * cached in the fields before they are shown.
     */
    public void setDevice(BluetoothDevice device) {
        if (device == null) {
            deviceName = null;
            deviceAddress = null;
        } else {
            // getName can return null when the name cannot be read, and the row then shows empty
            // text, as in the null-device case.
            deviceName = device.getName();
            deviceAddress = device.getAddress();
        }
        deviceNameText.setText(deviceName);
        deviceAddressText.setText(deviceAddress);
    }

    /**
     * call this method to update the target device image version info
     */
    public void showTargetInfo(OtaDeviceInfo info) {
        // Stored before the null check, so the field always mirrors the latest call.
        targetDeviceInfo = info;
        if (targetDeviceInfo != null) {
            macText.setText(BluetoothHelper.formatAddressPositive(info.getDeviceMac()));

            icTypeText.setText(DfuConstants.parseIcType(targetDeviceInfo.icType));
            // The AES and buffer check rows show the literal text ON or OFF from the two flags.
            aesModeText.setText(targetDeviceInfo.isAesEncryptEnabled() ?
                    "ON" : "OFF");
            bufferCheckText.setText(targetDeviceInfo.isBufferCheckEnabled() ?
                    "ON" : "OFF");
            // Only IC types above 3 fill and show the six extra rows. For example, icType 4 shows
            // the patch bank, the max buffer check size and four app data rows, while icType 3
            // hides them all. The hiding branch does not reset those texts, so values from an
            // earlier device stay in the hidden views until clearUi or a null call.
            if (targetDeviceInfo.icType > 3) {
                maxBufferCheckSizeText.setText(String.valueOf(targetDeviceInfo.maxBufferchecksize));
                patchBankInfoText.setText(DfuConstants.parsePatchBankInfo(targetDeviceInfo.patchFreeBank));
                appData0Text.setText(String.valueOf(targetDeviceInfo.appData0));
                appData1Text.setText(String.valueOf(targetDeviceInfo.appData1));
                appData2Text.setText(String.valueOf(targetDeviceInfo.appData2));
                appData3Text.setText(String.valueOf(targetDeviceInfo.appData3));

                patchBankInfoLayout.setVisibility(VISIBLE);
                maxBufferCheckSizeLayout.setVisibility(VISIBLE);
                appData0Layout.setVisibility(VISIBLE);
                appData1Layout.setVisibility(VISIBLE);
                appData2Layout.setVisibility(VISIBLE);
                appData3Layout.setVisibility(VISIBLE);
            } else {
                patchBankInfoLayout.setVisibility(GONE);
                maxBufferCheckSizeLayout.setVisibility(GONE);
                appData0Layout.setVisibility(GONE);
                appData1Layout.setVisibility(GONE);
                appData2Layout.setVisibility(GONE);
                appData3Layout.setVisibility(GONE);
            }

            // OTA version 0 shows the single set of patch, app, bank and patch extension values
            // and empties the per-image list; any other version hides that set and lists each
            // existing image instead.
            if (targetDeviceInfo.otaVersion == 0) {
                imageVersionLayout.setVisibility(VISIBLE);
                oldPatchVersionText.setText(String.valueOf(info.getPatchVersion()));
                oldFwVersionText.setText(String.valueOf(info.getAppVersion()));
                bankInfoText.setText(DfuConstants.parseAppBankInfo(targetDeviceInfo.appFreeBank));
                patchExtendInfoText.setText(String.valueOf(info.getPatchExtensionVersion()));

                // Empties the list so that entries from an earlier device with a nonzero OTA
                // version disappear.
                imageVersionAdapter.setEntityList(null);
            } else {
                imageVersionLayout.setVisibility(GONE);
                // The config is set before the entries, so rows bound for these entries name each
                // bit number with this device's IC type.
                imageVersionAdapter.updateConfig(targetDeviceInfo.otaVersion, targetDeviceInfo.icType);
                imageVersionAdapter.setEntityList(targetDeviceInfo.getExistImageVersionInfos());
            }

            /**use the getDebugCharacteristicInfos*/
            debugInfoAdapter.setEntityList(targetDeviceInfo.getDebugCharacteristicInfos());
        } else {
            // Null info blanks every detail text, empties both lists and makes the image version
            // rows visible again; the six rows gated by IC type keep the visibility that the last
            // non-null call gave them.
            macText.setText(null);
            imageVersionLayout.setVisibility(VISIBLE);
            oldFwVersionText.setText(null);
            oldPatchVersionText.setText(null);
            patchExtendInfoText.setText(null);
            imageVersionAdapter.setEntityList(null);
            bankInfoText.setText(null);

            icTypeText.setText(null);
            patchBankInfoText.setText(null);
            aesModeText.setText(null);
            bufferCheckText.setText(null);
            maxBufferCheckSizeText.setText(null);
            appData0Text.setText(null);
            appData1Text.setText(null);
            appData2Text.setText(null);
            appData3Text.setText(null);

            /**use the getDebugCharacteristicInfos*/
            debugInfoAdapter.setEntityList(null);
        }
    }

}
