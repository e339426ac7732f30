/*
 * Turns a firmware .bin path into parsed image streams for a device update. The file is first
 * tried as a merged package through MergeFileManager; when that returns null, the path is opened
 * as one image whose header parser is picked by the format code. In a merged package, a sub-image
 * is kept only if it suits the device's free app bank or version-indicator slot and
 * checkImageVersion accepts it; loadImageBinFile also requires its fileIndicator bit to be
 * enabled. loadImageBinFile returns the open streams, while loadImageBinInfo returns a BinInfo
 * summary and closes the streams it opened.
 */
package com.realsil.sdk.dfu.image;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.ota.ImageVersionInfo;
import com.realsil.sdk.dfu.ota.OtaDeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BinFactory {

    /**
     * Compared case-insensitively with the extension MimeTypeMap extracts from the path, so
     * "fw.bin" and "fw.BIN" both pass.
     */
    public static final String FILE_EXTENSION_BIN = "BIN";

    /**
     * Format codes taken as format or binFormat; openInputStream has parsers for the first three
     * only, so BIN_FILE_FORMAT_UNIFIED yields null there.
     */
    public static final int BIN_FILE_FORMAT_BEE1 = 1;
    public static final int BIN_FILE_FORMAT_BBPRO = 2;
    public static final int BIN_FILE_FORMAT_BEE2 = 3;
    public static final int BIN_FILE_FORMAT_UNIFIED = 4;

    /**
     * Builds a log label for a format code: 3 gives "0x03-BEE2", and 7 falls to the default
     * "Unknown (7)".
     */
    public static String parseBinFormat(int format) {
        switch (format) {
            case BIN_FILE_FORMAT_BEE1:
                return "0x01-BEE1";
            case BIN_FILE_FORMAT_BBPRO:
                return "0x02-BBPRO";
            case BIN_FILE_FORMAT_BEE2:
                return "0x03-BEE2";
            case BIN_FILE_FORMAT_UNIFIED:
                return "0x04-UNIFIED";
            default:
                return "Unknown (" + format + ")";
        }
    }

    /**
     * open BinInputStream by BinFileFormat
     */
    public static BaseBinInputStream openInputStream(int format, String filePath) throws IOException {
        // Opens the file from its first byte and wraps it in the parser for the format; both the
        // open and the parser's constructor can throw IOException. Any other format, including
        // BIN_FILE_FORMAT_UNIFIED, returns null.
        ZLogger.v(String.format(Locale.US, "filePath=%s, format=%d", filePath, format));
        BaseBinInputStream inputStream;
        InputStream in = new FileInputStream(filePath);
        switch (format) {
            case BIN_FILE_FORMAT_BEE1:
                inputStream = new BinInputStreamBee1(in);
                break;
            case BIN_FILE_FORMAT_BEE2:
                inputStream = new BinInputStreamBee2(in);
                break;
            case BIN_FILE_FORMAT_BBPRO:
                inputStream = new BinInputStreamBbpro(in);
                break;
            default:
                inputStream = null;
                break;
        }

        return inputStream;
    }

    /**
     * Variant that parses from byte offset startAddr: the raw stream is advanced with skip before
     * the parser wraps it, so the header is read at that offset. imageVersion is used only in the
     * log line.
     */
    public static BaseBinInputStream openInputStream(String path, int startAddr, int format, int imageVersion) throws IOException {
        ZLogger.v(String.format(Locale.US, "filePath=%s, startAddr=%d, format=%d, imageType=%d",
                path, startAddr, format, imageVersion));
        InputStream inputStream = new FileInputStream(path);
        inputStream.skip(startAddr);
        BaseBinInputStream binInputStream;
        if (format == BIN_FILE_FORMAT_BEE1) {
            binInputStream = new BinInputStreamBee1(inputStream);
        } else if (format == BIN_FILE_FORMAT_BEE2) {
            binInputStream = new BinInputStreamBee2(inputStream);
        } else if (format == BIN_FILE_FORMAT_BBPRO) {
            binInputStream = new BinInputStreamBbpro(inputStream);
        } else {
            binInputStream = null;
        }

        return binInputStream;
    }

    /**
     * Collects the image streams to send for one update. A blank path throws DfuException code
     * 4098, a path whose extension is not BIN throws 4099, and deviceInfo must be non-null because
     * its toString is logged. The result can be empty, for example when every sub-image is
     * disabled or filtered out, or when a single-file open fails.
     */
    public static List<BaseBinInputStream> loadImageBinFile(String filePath, int fileIndicator, int binFormat,
                                                            OtaDeviceInfo deviceInfo,
                                                            int versionCheckMechanism) throws DfuException {
        List<BaseBinInputStream> binInputStreams = new ArrayList<>();
        // TextUtils.isEmpty treats both null and "" as empty, so either throws before the file is
        // touched.
        if (TextUtils.isEmpty(filePath)) {
            ZLogger.w("the file path string is null");
            throw new DfuException("laod image file error", 4098);
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);

        if (!FILE_EXTENSION_BIN.equalsIgnoreCase(extension)) {
            ZLogger.w("the file extension is not right");
            throw new DfuException("laod image file error", 4099);
        }

        ZLogger.v(String.format(Locale.US, "fileIndicator=0x%08x, binFormat=%d, filePath=%s, versionCheckMechanism=0x%02x",
                fileIndicator, binFormat, filePath, versionCheckMechanism));
        ZLogger.v(deviceInfo.toString());

        // A non-null manager means the file is a merged package of sub-images; null means it is
        // handled as one plain image of binFormat.
        MergeFileManager mergeFileManager = MergeFileManager.getMergeFileManager(filePath, binFormat);
        if (mergeFileManager != null) { //merge file
            // Devices reporting otaVersion 0 are matched against the package's own sub-file list,
            // each entry carrying its bitNumber and version.
            if (deviceInfo.otaVersion == 0) {
                List<SubFileInfo> fileInfos = mergeFileManager.getSubFileArrayList();
                // A null or empty sub-file list leaves the result empty without an error.
                if (fileInfos != null && fileInfos.size() > 0) {
                    for (int i = 0; i < fileInfos.size(); i++) {
                        SubFileInfo subFileInfo = fileInfos.get(i);
                        ZLogger.v(subFileInfo.toString());
                        BaseBinInputStream iStream = null;
                        int bitNumber = subFileInfo.bitNumber;

                        // A sub-image is skipped unless fileIndicator has its bitNumber enabled,
                        // which lets callers choose which parts of the package to send.
                        if (!SubFileIndicator.isIndicatorEnabled(fileIndicator, bitNumber)) {
                            ZLogger.w("image file disable: bitNumber=" + bitNumber);
                            continue;
                        }

                        // Bits 1 and 2 hold the app image for the two banks, and only the copy for
                        // the device's free bank is opened: appFreeBank 0 takes bit 1, appFreeBank
                        // 1 takes bit 2, and any other value takes neither.
                        if (bitNumber == 1) { //app image
                            if (deviceInfo.appFreeBank == 0) {
                                iStream = subFileInfo.getBinInputStream(binFormat);
                            } else {
                                ZLogger.d("ignore subfile, appFreeBank=" + deviceInfo.appFreeBank);
                            }
                        } else if (bitNumber == 2) { //app image
                            if (deviceInfo.appFreeBank == 1) {
                                iStream = subFileInfo.getBinInputStream(binFormat);
                            } else {
                                ZLogger.d("ignore subfile, appFreeBank=" + deviceInfo.appFreeBank);
                            }
                        } else {
                            // Other bit numbers, such as the patch at 0, are opened with no bank
                            // check.
                            iStream = subFileInfo.getBinInputStream(binFormat);
                        }
                        // When versionCheckMechanism is 2, checkImageVersion throws instead of
                        // returning false, which aborts the whole load.
                        if (iStream != null && checkImageVersion(bitNumber, subFileInfo.version, deviceInfo, versionCheckMechanism)) {
                            // Tags the stream with the indicator bit it was selected under.
                            iStream.setIndicatorBitNumber(subFileInfo.bitNumber);
                            binInputStreams.add(iStream);
                        }
                    }
                }
            } else {
                // Newer devices describe 16 image slots with two bits each in
                // imageVersionIndicator, and those bits decide whether slot n is fetched as type n
                // or as type 16+n. Value 1 picks 16+n, 2 picks n, 0 picks 16+n only when
                // updateIndicator is 2, and 3 keeps n.
                for (int bitNumber = 0; bitNumber < 16; bitNumber++) {
                    // Example: for bitNumber 3 the value is shifted right by 6 and masked with
                    // 0x03, so an imageVersionIndicator of 0x40 gives 1 and therefore type 19.
                    int imageIndicator = ((deviceInfo.imageVersionIndicator >> (2 * bitNumber)) & 0x03);
                    int type = bitNumber;

                    if (imageIndicator == 0) {
                        if (deviceInfo.updateIndicator == 2) {
                            type = 16 + bitNumber;
                        } else {
                            type = bitNumber;
                        }
                    } else if (imageIndicator == 1) {
                        type = 16 + bitNumber;
                    } else if (imageIndicator == 2) {
                        type = bitNumber;
                    }

                    // The enable check tests the resolved type, which can be 16 to 31, not the
                    // slot number.
                    if (!SubFileIndicator.isIndicatorEnabled(fileIndicator, type)) {
                        ZLogger.w("image file disable: bitNumber=" + type);
                        continue;
                    }
                    // A null stream means the package holds no image of that type, so the slot is
                    // skipped; the version compared is the one parsed from the stream's own
                    // header.
                    BaseBinInputStream iStream = mergeFileManager.getBinInputStreamByType(type);
                    if (iStream != null && checkImageVersion(type, iStream.imageVersion, deviceInfo, versionCheckMechanism)) {
                        iStream.setIndicatorBitNumber(type);
                        binInputStreams.add(iStream);
                    }
                }
            }
            // The manager is closed once selection is done; a failed close is only logged, and the
            // method still returns the list.
            try {
                mergeFileManager.close();
            } catch (IOException e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
            }
        } else {  //single image file
            try {
                // A null parser or an IOException leaves the list empty rather than throwing.
                BaseBinInputStream iStream = openInputStream(binFormat, filePath);
                if (iStream != null) {//add to list
                    binInputStreams.add(iStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return binInputStreams;
    }

    /**
     * parse the image file and get the inputstream and subfile information
     */
    public static BinInfo loadImageBinInfo(String filePath, int binFormat,
                                           OtaDeviceInfo deviceInfo,
                                           int versionCheckMechanism) throws DfuException {
        // Same selection as loadImageBinFile, but with no fileIndicator filter, and both a blank
        // path and a wrong extension throw code 4098. Besides streams it records every sub-file
        // and the accepted ones for a merged file, or icType and version for a single image.
        List<BaseBinInputStream> binInputStreams = new ArrayList<>();
        if (TextUtils.isEmpty(filePath)) {
            throw new DfuException("file path is null", 4098);
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);

        if (!FILE_EXTENSION_BIN.equalsIgnoreCase(extension)) {
            throw new DfuException("file extension is invalid", 4098);
        }
        ZLogger.v(String.format(Locale.US, "binFormat=%d, filePath=%s, versionCheckMechanism=0x%02x",
                binFormat, filePath, versionCheckMechanism));
        ZLogger.v(deviceInfo.toString());

        // Path, name and size are filled before any parsing, so they are set even when no image is
        // accepted; File.length gives 0 for a missing file.
        BinInfo imageInfo = new BinInfo();
        File file = new File(filePath);
        imageInfo.path = file.getPath();
        imageInfo.fileName = file.getName();
        imageInfo.fileSize = file.length();
        List<SubFileInfo> supportSubFileInfo = new ArrayList<>();
        MergeFileManager mergeFileManager = MergeFileManager.getMergeFileManager(filePath, binFormat);
        if (mergeFileManager != null) { //merge file
            if (deviceInfo.otaVersion == 0) {
                List<SubFileInfo> fileInfos = mergeFileManager.getSubFileArrayList();
                if (fileInfos != null && fileInfos.size() > 0) {
                    for (int i = 0; i < fileInfos.size(); i++) {
                        SubFileInfo subFileInfo = fileInfos.get(i);
                        ZLogger.v(subFileInfo.toString());
                        BaseBinInputStream iStream = null;
                        int bitNumber = subFileInfo.bitNumber;
                        if (bitNumber == 1) { //app bank1 image
                            if (deviceInfo.appFreeBank == 0) {
                                iStream = subFileInfo.getBinInputStream(binFormat);
                            } else {
                                ZLogger.d("ignore subfile, appFreeBank=" + deviceInfo.appFreeBank);
                            }
                        } else if (bitNumber == 2) { //app bank2 image
                            if (deviceInfo.appFreeBank == 1) {
                                iStream = subFileInfo.getBinInputStream(binFormat);
                            } else {
                                ZLogger.d("ignore subfile, appFreeBank=" + deviceInfo.appFreeBank);
                            }
                        } else {
                            iStream = subFileInfo.getBinInputStream(binFormat);
                        }

                        if (iStream != null && checkImageVersion(bitNumber, subFileInfo.version, deviceInfo, versionCheckMechanism)) {
                            iStream.setIndicatorBitNumber(subFileInfo.bitNumber);
                            binInputStreams.add(iStream);
                            supportSubFileInfo.add(subFileInfo);
                        }
                    }
                }
            } else {
                // Slot-to-type mapping is the same as in loadImageBinFile.
                for (int bitNumber = 0; bitNumber < 16; bitNumber++) {
                    int imageIndicator = ((deviceInfo.imageVersionIndicator >> (2 * bitNumber)) & 0x03);
                    int type = bitNumber;
                    if (imageIndicator == 0) {
                        if (deviceInfo.updateIndicator == 2) {
                            type = 16 + bitNumber;
                        } else {
                            type = bitNumber;
                        }
                    } else if (imageIndicator == 1) {
                        type = 16 + bitNumber;
                    } else if (imageIndicator == 2) {
                        type = bitNumber;
                    }

                    BaseBinInputStream iStream = mergeFileManager.getBinInputStreamByType(type);
                    if (iStream != null && checkImageVersion(type, iStream.imageVersion, deviceInfo, versionCheckMechanism)) {
                        iStream.setIndicatorBitNumber(type);
                        binInputStreams.add(iStream);
                        // The sub-file record is looked up by the same type, and a null record is
                        // not added, so supportSubFileInfos can hold fewer entries than there are
                        // accepted streams.
                        SubFileInfo subFileInfo = mergeFileManager.getSubFileByType(type);
                        if (subFileInfo != null) {
                            supportSubFileInfo.add(subFileInfo);
                        }
                    }
                }
            }
            // subFileInfos is the whole package list, supportSubFileInfos only the entries that
            // passed selection, and icType comes from the package's extension data.
            imageInfo.subFileInfos = mergeFileManager.getSubFileArrayList();
            imageInfo.supportSubFileInfos = supportSubFileInfo;
            imageInfo.icType = (byte) mergeFileManager.getExtensionIcType();
            try {
                mergeFileManager.close();
            } catch (IOException e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
            }
        } else {  //single image file
            try {
                BaseBinInputStream iStream = openInputStream(binFormat, filePath);
                if (iStream != null) {//add to list
                    binInputStreams.add(iStream);
                    // For a single image, icType and version come from its parsed header; a BEE1
                    // stream always reports icType 3.
                    imageInfo.icType = iStream.getIcType();
                    imageInfo.version = iStream.getImageVersion();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The streams were opened only to read their headers; the DFU thread opens its own.
        for (BaseBinInputStream iStream : binInputStreams) {
            try {
                iStream.close();
            } catch (IOException e) {
                ZLogger.e(e.toString());
            }
        }
        return imageInfo;
    }

    /**
     * Checks the image version against the device's current version.
     * A check mechanism of 0 skips the check, 2 throws on a lower version.
     */
    private static boolean checkImageVersion(int type, int version,
                                             OtaDeviceInfo deviceInfo,
                                             int versionCheckMechanism) throws DfuException {
        // Any mechanism other than 0 and 2 makes a lower version return false, so the image is
        // dropped without an error. Only a strictly lower version fails; an equal one is accepted.
        if (versionCheckMechanism == 0) {
            return true;
        }

        // On otaVersion 0 devices the type selects the device version to compare: 0 the patch, 1
        // or 2 the app, 4 the patch extension; every other type skips the switch and returns true.
        if (deviceInfo.otaVersion == 0) {
            switch (type) {
                case 0: //patch image
                    if (version < deviceInfo.getPatchVersion()) {
                        ZLogger.w("0x0115-ERROR_VERSION_CHECK_LOW, imagePatchVersion: "
                                + version + " mOriginalPatchVersion: " + deviceInfo.getPatchVersion());
                        if (versionCheckMechanism == 2) {
                            throw new DfuException("patch image version low",
                                    278);
                        } else {
                            return false;
                        }
                    } else {
                        ZLogger.d("version validate ok: " + version);
                    }
                    break;
                case 1: //app image, App free bank 0
                case 2: //app image, App free bank 1
                    if (version < deviceInfo.getAppVersion()) {
                        ZLogger.w("0x0115-ERROR_VERSION_CHECK_LOW, app version low: "
                                + "originalVersion: " + version + " mOriginalAppVersion: "
                                + deviceInfo.getAppVersion());
                        if (versionCheckMechanism == 2) {
                            throw new DfuException("app image version low",
                                    278);
                        } else {
                            return false;
                        }
                    } else {
                        ZLogger.d("version validate ok: " + version);
                    }
                    break;
                case 4:
                    // The patch extension is compared only when the device icType is at most 3; a
                    // higher icType accepts any version.
                    if (deviceInfo.icType <= 3) {
                        if (version < deviceInfo.getPatchExtensionVersion()) {
                            ZLogger.w("0x0115-ERROR_VERSION_CHECK_LOW, imagePatchVersion: "
                                    + version + " mOriginalPatchExtensionVersion: " + deviceInfo.getPatchExtensionVersion());
                            if (versionCheckMechanism == 2) {
                                throw new DfuException("patch extension image version low",
                                        278);
                            } else {
                                return false;
                            }
                        } else {
                            ZLogger.d("version validate ok: " + version);
                        }
                    } else {
                        ZLogger.i("OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID only used for Bee1");
                    }
                    break;
            }
        } else {
            // On newer devices only the first entry whose bitNumber equals type is compared, since
            // either outcome leaves the loop. A null or empty list, or no matching entry, accepts
            // the image. Example: a device entry of 5 with an image version of 4 fails, while 5
            // passes.
            List<ImageVersionInfo> imageVersionInfos = deviceInfo.getImageVersionInfos();
            if (imageVersionInfos != null && imageVersionInfos.size() > 0) {
                for (ImageVersionInfo imageVersionInfo : imageVersionInfos) {
                    if (imageVersionInfo.getBitNumber() == type) {
                        if (version < imageVersionInfo.getVersion()) {
                            ZLogger.w("0x0115-ERROR_VERSION_CHECK_LOW, app version low: "
                                    + "originalVersion: " + version + " bitNumber: " + imageVersionInfo.getBitNumber()
                                    + " mOriginalAppVersion: " + imageVersionInfo.getVersion());
                            if (versionCheckMechanism == 2) {
                                throw new DfuException("image version low",
                                        278);
                            } else {
                                return false;
                            }
                        } else {
                            ZLogger.d("version validate ok: " + version);
                            break;
                        }
                    }
                }
            }
        }
        return true;
    }

}
