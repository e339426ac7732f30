/*
 * Stand-in for Realsil's core library scan record parser (com.realsil.sdk.core, not served by any
 * registry): the members this project calls. Parses the advertising data structures
 * (length, type, data) of a raw scan record.
 */
package com.realsil.sdk.core.bluetooth.scanner;

import android.util.SparseArray;

import com.realsil.sdk.core.utility.DataConverter;

import java.util.Arrays;

public final class SpecScanRecord {
    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private final SparseArray<byte[]> mManufacturerSpecificData;

    private SpecScanRecord(SparseArray<byte[]> manufacturerSpecificData) {
        mManufacturerSpecificData = manufacturerSpecificData;
    }

    /** Never null; a null or malformed record gives the structures found before the fault. */
    public static SpecScanRecord parseFromBytes(byte[] scanRecord) {
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        int pos = 0;
        while (scanRecord != null && pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xff;
            if (length == 0 || pos + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xff;
            if (type == TYPE_MANUFACTURER_SPECIFIC_DATA && length >= 3) {
                // Company identifier (2 bytes, little-endian), then the data.
                int companyId = (scanRecord[pos + 2] & 0xff) | ((scanRecord[pos + 3] & 0xff) << 8);
                manufacturerData.put(companyId, Arrays.copyOfRange(scanRecord, pos + 4, pos + 1 + length));
            }
            pos += length + 1;
        }
        return new SpecScanRecord(manufacturerData);
    }

    /** The data after the company identifier, or null when the record has none for it. */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return mManufacturerSpecificData.get(manufacturerId);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("SpecScanRecord{manufacturerSpecificData={");
        for (int i = 0; i < mManufacturerSpecificData.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(mManufacturerSpecificData.keyAt(i)).append('=')
                    .append(DataConverter.bytes2Hex(mManufacturerSpecificData.valueAt(i)));
        }
        return builder.append("}}").toString();
    }
}
