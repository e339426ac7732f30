/*
 * Presents Bluetooth devices in a RecyclerView as one flat list of rows: an optional header
 * followed by the bonded devices, then a header followed by the devices found by scanning, or a
 * single placeholder row when none have been found. getItemCount, getItemViewType and
 * getItemObject each map a row position onto the two lists with the same arithmetic, so the three
 * must change together. setEntityList replaces both lists, and appendEntity adds or refreshes one
 * device as scan results arrive; each splits devices by their isBonded flag. A click on a device
 * row goes to the OnAdapterListener given at construction.
 */
package com.realsil.sdk.support.scanner;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.support.v4.util.ObjectsCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.support.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ScannerDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater mLayoutInflater;
    private OnAdapterListener listener;
    /**
     * Both lists are kept free of duplicates by the contains checks in setEntityList and
     * appendEntity, and bonded rows always come before available rows.
     */
    private List<ExtendedBluetoothDevice> bondedDevices = new ArrayList<>();
    private List<ExtendedBluetoothDevice> availableDevices = new ArrayList<>();

    private Context mContext;

    /**
     * Row kinds are handed to RecyclerView as their ordinal values by getItemViewType.
     * onCreateViewHolder and onBindViewHolder match them back the same way, so the constants'
     * order does not matter as long as all three keep using ordinal().
     */
    public enum ITEM_TYPE {
        ITEM_TYPE_CATEGORY,
        ITEM_TYPE_DEVICE,
        ITEM_TYPE_EMPTY
    }

    /**
     * Placeholder row shown in place of the available devices when none have been found; nothing
     * is bound to it.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by onBindViewHolder each time the holder is reused for another row, so a click
         * reports the device the row currently shows. It is null until the first bind.
         */
        private ExtendedBluetoothDevice boundDevice;
        private TextView nameView;
        private TextView typeView;
        private ImageView rssiView;
        private TextView addressView;

        public DeviceViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.textview_name);
            typeView = (TextView) view.findViewById(R.id.textview_type);
            rssiView = (ImageView) view.findViewById(R.id.rssi);
            addressView = (TextView) view.findViewById(R.id.textview_address);
            // The type label is hidden for every device row, and nothing in this adapter shows it
            // again.
            typeView.setVisibility(View.INVISIBLE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click before any bind, or with no listener, is ignored.
                    if (null != boundDevice) {
                        if (listener != null) {
                            listener.onItemClick(boundDevice);
                        }
                    }

                }
            });
        }
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public CategoryViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.tv_title);
        }

    }

    public ScannerDeviceAdapter(Context context, OnAdapterListener listener) {
        mContext = context;
        this.listener = listener;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is the ordinal returned by getItemViewType. Each kind inflates its own layout
        // without attaching it to the parent, because RecyclerView attaches rows itself.
        if (viewType == ITEM_TYPE.ITEM_TYPE_CATEGORY.ordinal()) {
            return new CategoryViewHolder(mLayoutInflater.inflate(R.layout.rtksdk_scanner_category, parent, false));
        } else if (viewType == ITEM_TYPE.ITEM_TYPE_DEVICE.ordinal()) {
            return new DeviceViewHolder(mLayoutInflater.inflate(R.layout.rtksdk_scanner_device, parent, false));
        } else if (viewType == ITEM_TYPE.ITEM_TYPE_EMPTY.ordinal()) {
            return new EmptyViewHolder(mLayoutInflater.inflate(R.layout.rtksdk_scanner_empty, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header text comes from getItemObject, which returns the bonded or available subtitle
        // string for a header position.
        if (holder.getItemViewType() == ITEM_TYPE.ITEM_TYPE_CATEGORY.ordinal()) {
            if (position == 0) {
                ((CategoryViewHolder) holder).titleView.setText((String) getItemObject(position));
            } else {
                ((CategoryViewHolder) holder).titleView.setText((String) getItemObject(position));
            }
        } else if (holder.getItemViewType() == ITEM_TYPE.ITEM_TYPE_DEVICE.ordinal()) {
            DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
            // For every position that getItemViewType marks as a device row, getItemObject returns
            // an ExtendedBluetoothDevice, so this cast holds for both lists.
            ExtendedBluetoothDevice device = (ExtendedBluetoothDevice) getItemObject(position);
            BluetoothDevice bluetoothDevice = device.device;
            deviceViewHolder.boundDevice = device;
            // A null or empty name falls back to the unknown-device string.
            String name = bluetoothDevice.getName();
            if (!TextUtils.isEmpty(name)) {
                deviceViewHolder.nameView.setText(name);

            } else {
                deviceViewHolder.nameView.setText(R.string.unknown_device);
            }

            deviceViewHolder.addressView.setText(bluetoothDevice.getAddress());
            // update RSSI value
            if (!device.isBonded && device.rssi != -1000) {
                float minLimit = -127.0f;
                float maxLimit = 20.0f;
                int percentage = (int) (100.0f * (device.rssi - minLimit) / (maxLimit - minLimit));
                deviceViewHolder.rssiView.setImageLevel(percentage);
                deviceViewHolder.rssiView.setVisibility(View.VISIBLE);
            } else {
                deviceViewHolder.rssiView.setVisibility(View.INVISIBLE);
            }
        } else if (holder.getItemViewType() == ITEM_TYPE.ITEM_TYPE_EMPTY.ordinal()) {

        }
    }

    /**
     * The bonded header is counted only when there are bonded devices, so an empty bonded list
     * adds no rows. An empty available list gives its header and the empty row. With 2 bonded
     * and 3 available the count is 3 + 4 = 7.
     */
    @Override
    public int getItemCount() {
        int bondedItemCount;

        // A null bonded list is counted the same as an empty one.
        if (bondedDevices != null) {
            bondedItemCount = bondedDevices.size() + 1;
        } else {
            bondedItemCount = 1;
        }
        int availableItemCount;
        if (availableDevices != null && !availableDevices.isEmpty()) {
            availableItemCount = availableDevices.size() + 1;
        } else {
            availableItemCount = 2; // category + empty device
        }

        if (bondedItemCount == 1) {
            return availableItemCount;
        } else {
            return bondedItemCount + availableItemCount;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 is always a header: the bonded header when bonded devices exist, the available
        // header otherwise.
        if (position == 0) {
            return ITEM_TYPE.ITEM_TYPE_CATEGORY.ordinal();
        } else if (!bondedDevices.isEmpty()) {
            // With bonded devices, the available header sits right after them; 2 bonded devices
            // put it at position 3.
            int bondedItemCount = bondedDevices.size() + 1;
            if (position == bondedItemCount) {
                return ITEM_TYPE.ITEM_TYPE_CATEGORY.ordinal();
            }
        }

        // The last row is the placeholder only when there are no available devices; every other
        // row is a device.
        if (position == getItemCount() - 1) {
            if (availableDevices.isEmpty()) {
                return ITEM_TYPE.ITEM_TYPE_EMPTY.ordinal();
            }
        }

        return ITEM_TYPE.ITEM_TYPE_DEVICE.ordinal();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Returns the header String or the ExtendedBluetoothDevice behind a position, following the
     * same layout as getItemViewType; callers cast the result by row type. onBindViewHolder does
     * not call it for the placeholder row, whose position would fall past the end of
     * availableDevices.
     */
    public Object getItemObject(int position) {

        if (bondedDevices.isEmpty()) {
            // No bonded devices
            if (position == 0) {
                return mContext.getString(R.string.rtksdk_scanner_subtitle_available_devices);
            } else {
                return availableDevices.get(position - 1);
            }
        } else {
            int bondedItemCount = bondedDevices.size() + 1;
            if (position == 0) {
                return mContext.getString(R.string.rtksdk_scanner_subtitle_bonded_devices);
            } else if (position < bondedItemCount) {
                return bondedDevices.get(position - 1);
            } else if (position == bondedItemCount) {
                return mContext.getString(R.string.rtksdk_scanner_subtitle_available_devices);
            } else {
                // Available devices start after the bonded rows and both headers. With 2 bonded
                // devices, position 4 maps to availableDevices index 4 - 3 - 1 = 0.
                return availableDevices.get(position - bondedItemCount - 1);
            }
        }
    }

    /**
     * Replaces both lists with the given devices, dropping duplicates, and notifies once at the
     * end. A null list leaves both lists empty.
     */
    public void setEntityList(List<ExtendedBluetoothDevice> devices) {
        // clear() does not notify, so the single notifyDataSetChanged below covers both the
        // clearing and the refill.
        clear();
        if (devices != null) {
            for (ExtendedBluetoothDevice device : devices) {
                if (device.isBonded) {
                    if (!bondedDevices.contains(device)) {
                        bondedDevices.add(device);
                    }
                } else {
                    if (!availableDevices.contains(device)) {
                        availableDevices.add(device);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Adds a scanned device to the bonded or available list according to isBonded, or refreshes
     * the stored entry when an equal device is already present. A null device is ignored. An
     * existing entry is rewritten in place, keeping its position, only when its name or scanRecord
     * differs. A change of rssi alone leaves the stored entry and the signal icon as they were.
     */
    public void appendEntity(ExtendedBluetoothDevice device) {
        if (device == null) {
            return;
        }
        if (device.isBonded) {
            // The list is also created here on demand, in case it is null.
            if (bondedDevices == null) {
                bondedDevices = new ArrayList<>();
            }
            if (!bondedDevices.contains(device)) {
                bondedDevices.add(device);
                notifyDataSetChanged();
            } else {
                int index = bondedDevices.indexOf(device);
                if (index >= 0) {
                    ExtendedBluetoothDevice oldDevice = bondedDevices.get(index);
                    // java.util.Objects exists only from API 19 (KitKat), so older releases use
                    // ObjectsCompat. Both branches do the same comparison and the same copy of
                    // name, rssi, device and scanRecord.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // KitKat
                        if (!Objects.equals(oldDevice.name, device.name)
                                || !Objects.equals(oldDevice.scanRecord, device.scanRecord)) {
                            oldDevice.name = device.name;
                            oldDevice.rssi = device.rssi;
                            oldDevice.device = device.device;
                            oldDevice.scanRecord = device.scanRecord;
                            notifyDataSetChanged();
                        }
                    } else {
                        if (!ObjectsCompat.equals(oldDevice.name, device.name) ||
                                !ObjectsCompat.equals(oldDevice.scanRecord, device.scanRecord)
                        ) {
                            oldDevice.name = device.name;
                            oldDevice.rssi = device.rssi;
                            oldDevice.device = device.device;
                            oldDevice.scanRecord = device.scanRecord;
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        } else {
            // The available branch repeats the bonded logic on availableDevices.
            if (availableDevices == null) {
                availableDevices = new ArrayList<>();
            }
            if (!availableDevices.contains(device)) {
                availableDevices.add(device);
                notifyDataSetChanged();
            } else {
                int index = availableDevices.indexOf(device);
                if (index >= 0) {
                    ExtendedBluetoothDevice oldDevice = availableDevices.get(index);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // KitKat
                        if (!Objects.equals(oldDevice.name, device.name)
                                || !Objects.equals(oldDevice.scanRecord, device.scanRecord)) {
                            oldDevice.name = device.name;
                            oldDevice.rssi = device.rssi;
                            oldDevice.device = device.device;
                            oldDevice.scanRecord = device.scanRecord;
                            notifyDataSetChanged();
                        }
                    } else {
                        if (!ObjectsCompat.equals(oldDevice.name, device.name) ||
                                !ObjectsCompat.equals(oldDevice.scanRecord, device.scanRecord)
                        ) {
                            oldDevice.name = device.name;
                            oldDevice.rssi = device.rssi;
                            oldDevice.device = device.device;
                            oldDevice.scanRecord = device.scanRecord;
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Empties both lists, creating them if null, without notifying RecyclerView. A caller that
     * uses clear on its own must call notifyDataSetChanged afterwards.
     */
    public void clear() {
        if (bondedDevices != null) {
            bondedDevices.clear();
        } else {
            bondedDevices = new ArrayList<>();
        }

        if (availableDevices != null) {
            availableDevices.clear();
        } else {
            availableDevices = new ArrayList<>();
        }
    }

    /**
     * Callbacks to the hosting screen. onItemClick fires on a device-row click and carries the
     * device bound to that row.
     */
    public interface OnAdapterListener {
        void onItemClick(ExtendedBluetoothDevice device);

        void onDataSetChanged();
    }
}
