package com.realsil.sdk.dfu.ota;

import com.realsil.sdk.core.bluetooth.BluetoothHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * What the device tells about its OTA abilities and current images.
 */
public class OtaDeviceInfo {

    /**
     * Length of the device info value, see {@link #parse(byte[])}.
     */
    private static final int DEVICE_INFO_LENGTH = 12;

    private final int deviceType;

    /**
     * 3 takes BEE1 images, 4 BBPRO, 5 BEE2.
     */
    public int icType;
    /**
     * 0: versions come from the patch/app version characteristics; otherwise from the image
     * version characteristics (0xFFE0 upwards).
     */
    public int otaVersion;
    /**
     * The device's temp buffer, in 4 KiB units.
     */
    public int otaTempBufferSize;
    public int maxBufferchecksize;
    /**
     * The app bank a merged file's bank image is written to: 0 or 1.
     */
    public int appFreeBank;
    /**
     * 2 bits per image slot, which bank each image runs from.
     */
    public int imageVersionIndicator;
    public int updateIndicator;

    private int flags;
    private byte[] deviceMac;
    private int patchVersion;
    private int appVersion;
    private int patchExtensionVersion;
    private byte[] imageVersionValues;

    /**
     * @param deviceType a BluetoothDevice.DEVICE_TYPE_* value
     */
    public OtaDeviceInfo(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Reads the value of the OTA device info characteristic. The layout is this project's own
     * definition, shared with the stand-in gamepad; little-endian, a shorter value leaves the
     * missing fields 0:
     * <pre>
     * byte 0      icType
     * byte 1      otaVersion
     * byte 2      flags: bit0 AES encryption enabled
     *                    bit1 AES mode: 1 encrypts every whole 16-byte block of a packet,
     *                         0 only the first
     *                    bit2 buffer check enabled (IC types above 3)
     *                    bit3 update image flag: 1 lets several images be sent before they
     *                         are activated
     * byte 3      appFreeBank
     * byte 4      otaTempBufferSize (4 KiB units)
     * bytes 5-6   maxBufferchecksize (bytes)
     * bytes 7-10  imageVersionIndicator
     * byte 11     updateIndicator
     * </pre>
     */
    public void parse(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(Arrays.copyOf(data, Math.max(data.length, DEVICE_INFO_LENGTH)));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        icType = buffer.get(0) & 0xff;
        otaVersion = buffer.get(1) & 0xff;
        flags = buffer.get(2) & 0xff;
        appFreeBank = buffer.get(3) & 0xff;
        otaTempBufferSize = buffer.get(4) & 0xff;
        maxBufferchecksize = buffer.getShort(5) & 0xffff;
        imageVersionIndicator = buffer.getInt(7);
        updateIndicator = buffer.get(11) & 0xff;
    }

    public boolean isAesEncryptEnabled() {
        return (flags & 0x01) != 0;
    }

    /**
     * 1 encrypts every whole 16-byte block of a packet, 0 only the first.
     */
    public int getAesEncryptMode() {
        return (flags >> 1) & 0x01;
    }

    public boolean isBufferCheckEnabled() {
        return (flags & 0x04) != 0;
    }

    public int getUpdateImageFlag() {
        return (flags >> 3) & 0x01;
    }

    public byte[] getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(byte[] deviceMac) {
        this.deviceMac = deviceMac;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

    public void setPatchVersion(int patchVersion) {
        this.patchVersion = patchVersion;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public int getPatchExtensionVersion() {
        return patchExtensionVersion;
    }

    public void setPatchExtensionVersion(int patchExtensionVersion) {
        this.patchExtensionVersion = patchExtensionVersion;
    }

    /**
     * The values of the image version characteristics, joined in order; null when there are none.
     */
    public void setImageVersionValues(byte[] imageVersionValues) {
        this.imageVersionValues = imageVersionValues;
    }

    /**
     * The joined image version values as consecutive 4-byte little-endian versions: entry i is the
     * version of the image with bit number i (this project's own definition, as for
     * {@link #parse(byte[])}). Empty when no values were read.
     */
    public List<ImageVersionInfo> getImageVersionInfos() {
        List<ImageVersionInfo> infos = new ArrayList<>();
        if (imageVersionValues == null) {
            return infos;
        }
        ByteBuffer buffer = ByteBuffer.wrap(imageVersionValues);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i + 4 <= imageVersionValues.length; i += 4) {
            infos.add(new ImageVersionInfo(i / 4, buffer.getInt(i)));
        }
        return infos;
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "OtaDeviceInfo{deviceType=%d, icType=0x%02x, otaVersion=%d, flags=0x%02x, appFreeBank=%d"
                        + ", otaTempBufferSize=%d, maxBufferchecksize=%d, imageVersionIndicator=0x%08x"
                        + ", updateIndicator=%d, mac=%s, patchVersion=0x%04x, appVersion=0x%04x"
                        + ", patchExtensionVersion=0x%04x, imageVersions=%s}",
                deviceType, icType, otaVersion, flags, appFreeBank, otaTempBufferSize,
                maxBufferchecksize, imageVersionIndicator, updateIndicator,
                BluetoothHelper.formatAddressPositive(deviceMac), patchVersion, appVersion,
                patchExtensionVersion, getImageVersionInfos());
    }
}
