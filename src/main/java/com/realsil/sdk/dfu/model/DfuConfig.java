package com.realsil.sdk.dfu.model;

import com.realsil.sdk.dfu.core.DfuProfile;
import com.realsil.sdk.dfu.image.BinFactory;

import java.util.Locale;

/**
 * Settings of one update. The defaults work for a device answering the DFU profile: all images of
 * the file, no version or battery check, 20-byte packets, no speed control.
 */
public class DfuConfig {

    private String address;
    private String filePath;
    /**
     * 0: the device starts in normal mode and is told to enter OTA mode first.
     */
    private int otaWorkMode = 0;
    /**
     * One bit per sub-image bit number; -1 sends all.
     */
    private int fileIndicator = -1;
    private int binFormat = BinFactory.BIN_FILE_FORMAT_BEE1;
    private final String serviceUuid = DfuProfile.DFU_SERVICE_UUID.toString();
    private final String dataUuid = DfuProfile.DFU_DATA_UUID.toString();
    private final String controlPointUuid = DfuProfile.DFU_CONTROL_POINT_UUID.toString();
    /**
     * 0 no check, 1 skip a lower image version, 2 fail on a lower image version.
     */
    private int versionCheckMechanism = 0;
    /**
     * 0 no battery read, 1 read and report, 2 also refuse a low battery.
     */
    private int batteryCheckMechanism = 0;
    private int maxPacketSize = 20;
    private int maxBufferCheckSize = 256;
    private boolean speedControlEnabled = false;
    /**
     * Bytes per second when speed control is enabled.
     */
    private int controlSpeed = 0;
    /**
     * AES key, needed only when the device asks for encrypted images.
     */
    private byte[] secretKey;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getOtaWorkMode() {
        return otaWorkMode;
    }

    public void setOtaWorkMode(int otaWorkMode) {
        this.otaWorkMode = otaWorkMode;
    }

    public int getFileIndicator() {
        return fileIndicator;
    }

    public void setFileIndicator(int fileIndicator) {
        this.fileIndicator = fileIndicator;
    }

    public int getBinFormat() {
        return binFormat;
    }

    public void setBinFormat(int binFormat) {
        this.binFormat = binFormat;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public String getDataUuid() {
        return dataUuid;
    }

    public String getControlPointUuid() {
        return controlPointUuid;
    }

    public int getVersionCheckMechanism() {
        return versionCheckMechanism;
    }

    public int getBatteryCheckMechanism() {
        return batteryCheckMechanism;
    }

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    public void setMaxPacketSize(int maxPacketSize) {
        this.maxPacketSize = maxPacketSize;
    }

    public int getMaxBufferCheckSize() {
        return maxBufferCheckSize;
    }

    public void setMaxBufferCheckSize(int maxBufferCheckSize) {
        this.maxBufferCheckSize = maxBufferCheckSize;
    }

    public boolean isSpeedControlEnabled() {
        return speedControlEnabled;
    }

    public void setSpeedControlEnabled(boolean speedControlEnabled) {
        this.speedControlEnabled = speedControlEnabled;
    }

    public int getControlSpeed() {
        return controlSpeed;
    }

    public void setControlSpeed(int controlSpeed) {
        this.controlSpeed = controlSpeed;
    }

    public byte[] getSecretKey() {
        return secretKey;
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "DfuConfig{address=%s, filePath=%s, otaWorkMode=%d, fileIndicator=0x%08x, binFormat=%s"
                        + ", service=%s, data=%s, controlPoint=%s, versionCheck=%d, batteryCheck=%d"
                        + ", maxPacketSize=%d, maxBufferCheckSize=%d, speedControl=%b(%d)}",
                address, filePath, otaWorkMode, fileIndicator, BinFactory.parseBinFormat(binFormat),
                serviceUuid, dataUuid, controlPointUuid, versionCheckMechanism, batteryCheckMechanism,
                maxPacketSize, maxBufferCheckSize, speedControlEnabled, controlSpeed);
    }
}
