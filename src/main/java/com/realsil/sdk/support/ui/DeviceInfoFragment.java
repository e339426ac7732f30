/*
 * Builds a read-only report of the phone, both for display and for the log. onCreateView assembles
 * one HTML string in three tables (build properties, Bluetooth LE capabilities and screen metrics)
 * and loads it into the layout's WebView. Each row comes from a string resource, and a separate
 * warning resource is used for each NO capability. The values are read only when the view is
 * created, so the page shows the device as it was at that moment. A separate plain-text summary,
 * including the adapter's name and address, goes to ZLogger at debug level.
 */
package com.realsil.sdk.support.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseFragment;

import java.util.Arrays;
import java.util.Locale;

public class DeviceInfoFragment extends BaseFragment {
    public static final boolean D = true;
    public static final String TAG = "DeviceInfoFragment";

    private WebView webView;

    /**
     * The arguments bundle is empty, because the fragment needs no input.
     */
    public static DeviceInfoFragment newInstance() {
        DeviceInfoFragment fragment = new DeviceInfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rtk_fragment_device_info, container, false);
        this.webView = (WebView) rootView.findViewById(R.id.webview);

        // preload useful info
        StringBuilder table = new StringBuilder();
        table.append("<body><table>");
        table.append("<tr><th align='left'>Hardware</th></tr>");
        // Each row passes a fixed English label and the Build value as the two format arguments of
        // the item resource.
        table.append(getString(R.string.rtk_td_device_info_item, "Device name", Build.DEVICE));
        table.append(getString(R.string.rtk_td_device_info_item, "Android Version", Build.VERSION.RELEASE));
        table.append(getString(R.string.rtk_td_device_info_item, "Manufacture", Build.MANUFACTURER));
        table.append(getString(R.string.rtk_td_device_info_item, "Model", Build.MODEL));
        table.append(getString(R.string.rtk_td_device_info_item, "Build version", Build.DISPLAY));
        table.append(getString(R.string.rtk_td_device_info_item, "Board", Build.BOARD));
        table.append(getString(R.string.rtk_td_device_info_item, "Product", Build.PRODUCT));
        table.append(getString(R.string.rtk_td_device_info_item, "Brand", Build.BRAND));
        table.append(getString(R.string.rtk_td_device_info_item, "Bootloader", Build.BOOTLOADER));
        table.append(getString(R.string.rtk_td_device_info_item, "Hardware", Build.HARDWARE));

        // The three branches exclude each other. From API 26 the only extra row is Serial, and
        // only when READ_PHONE_STATE is granted, so no ABI row appears there. API 21 to 25 list
        // every supported ABI through Arrays.toString, e.g. "[arm64-v8a, armeabi-v7a]". Older
        // releases show the single CPU_ABI value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                // Build.getSerial throws SecurityException without the permission, which is why
                // the grant is checked first.
                table.append(getString(R.string.rtk_td_device_info_item, "Serial", Build.getSerial()));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            table.append(getString(R.string.rtk_td_device_info_item, "SUPPORTED_ABIS", Arrays.toString(Build.SUPPORTED_ABIS)));
        } else {
            table.append(getString(R.string.rtk_td_device_info_item, "cupABI", Build.CPU_ABI));
        }
        table.append("</table><br><br>");


        // Null on a device without Bluetooth, and every use below checks for that first.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        table.append("<table>");
        table.append("<tr><th align='left'>Bluetooth Low Energy</th></tr>");
        // BLE support is asked through BluetoothHelper with the context, not the adapter, so this
        // row is present even when there is no adapter.
        table.append(getString(R.string.rtk_td_device_info_item,
                "Bluetooth Low Energy supported", toYesNo(BluetoothHelper.isBleSupported(getContext()))));

        // lollipop scanner API and features; a device without Bluetooth has no adapter to ask
        if (bluetoothAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (bluetoothAdapter.getBluetoothLeAdvertiser() != null) {
                table.append(getString(R.string.rtk_td_device_info_item, "Peripheral mode supported", "YES"));
            } else {
                table.append(getString(R.string.rtk_td_device_info_item_warn, "Peripheral mode supported", "NO"));
            }

            // The advertiser and scanner getters also return null while Bluetooth is turned off,
            // so these two rows can read NO on capable hardware whose radio is off. Every
            // capability follows one pattern: YES uses the item resource, NO uses the warn
            // resource, and the label is the same in both.
            if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                table.append(getString(R.string.rtk_td_device_info_item, "Lollipop scanner API supported", "YES"));
            } else {
                table.append(getString(R.string.rtk_td_device_info_item_warn, "Lollipop scanner API supported", "NO"));
            }
            // The offload and multiple-advertisement answers come straight from the adapter and
            // need no null check beyond the one on the adapter itself.
            if (bluetoothAdapter.isOffloadedFilteringSupported()) {
                table.append(getString(R.string.rtk_td_device_info_item, "Offloaded Filtering supported", "YES"));
            } else {
                table.append(getString(R.string.rtk_td_device_info_item_warn, "Offloaded Filtering supported", "NO"));
            }
            if (bluetoothAdapter.isOffloadedScanBatchingSupported()) {
                table.append(getString(R.string.rtk_td_device_info_item, "Offloaded Scan Batching supported", "YES"));
            } else {
                table.append(getString(R.string.rtk_td_device_info_item_warn, "Offloaded Scan Batching supported", "NO"));
            }
            if (bluetoothAdapter.isMultipleAdvertisementSupported()) {
                table.append(getString(R.string.rtk_td_device_info_item, "Multiple advertisement supported", "YES"));
            } else {
                table.append(getString(R.string.rtk_td_device_info_item_warn, "Multiple advertisement supported", "NO"));
            }
        } else {
            // Before API 21, or without an adapter, these features are reported as NO without
            // querying it, keeping the same rows in the same order as the branch above.
            table.append(getString(R.string.rtk_td_device_info_item_warn, "Peripheral mode supported", "NO"));
            table.append(getString(R.string.rtk_td_device_info_item_warn, "Lollipop scanner API supported", "NO"));
            table.append(getString(R.string.rtk_td_device_info_item_warn, "Offloaded Filtering supported", "NO"));
            table.append(getString(R.string.rtk_td_device_info_item_warn, "Offloaded Scan Batching supported", "NO"));
            table.append(getString(R.string.rtk_td_device_info_item_warn, "Multiple advertisement supported", "NO"));
        }

        // android 8.0
        if (bluetoothAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The PHY and advertising-extension queries are API 26 calls. Older releases, or no
            // adapter, get NO rows in the same order below.
            if (bluetoothAdapter.isLe2MPhySupported()) {
                table.append(getString(R.string.rtk_td_device_info_item, "High speed(PHY 2M) supported", "YES"));
            } else {
                table.append(getString(R.string.rtk_td_device_info_item_warn, "High speed(PHY 2M) supported", "NO"));
            }
            if (bluetoothAdapter.isLeCodedPhySupported()) {
                table.append(getString(R.string.rtk_td_device_info_item, "Long range(PHY Codec) supported", "YES"));
            } else {
                table.append(getString(R.string.rtk_td_device_info_item_warn, "Long range(PHY Codec) supported", "NO"));
            }
            if (bluetoothAdapter.isLePeriodicAdvertisingSupported()) {
                table.append(getString(R.string.rtk_td_device_info_item, "Periodic advertisement supported", "YES"));
            } else {
                table.append(getString(R.string.rtk_td_device_info_item_warn, "Periodic advertisement supported", "NO"));
            }
            if (bluetoothAdapter.isLeExtendedAdvertisingSupported()) {
                table.append(getString(R.string.rtk_td_device_info_item, "Extended advertisement supported", "YES"));
            } else {
                table.append(getString(R.string.rtk_td_device_info_item_warn, "Extended advertisement supported", "NO"));
            }
            // A reported maximum of 0 bytes counts as no support, and any non-zero length shows
            // YES; the length itself is not displayed.
            if (bluetoothAdapter.getLeMaximumAdvertisingDataLength() != 0) {
                table.append(getString(R.string.rtk_td_device_info_item, "Maximum Advertising supported", "YES"));
            } else {
                table.append(getString(R.string.rtk_td_device_info_item_warn, "Maximum Advertising supported", "NO"));
            }
        } else {
            table.append(getString(R.string.rtk_td_device_info_item_warn, "High speed(PHY 2M) supported", "NO"));
            table.append(getString(R.string.rtk_td_device_info_item_warn, "Long range(PHY Codec) supported", "NO"));
            table.append(getString(R.string.rtk_td_device_info_item_warn, "Periodic advertisement supported", "NO"));
            table.append(getString(R.string.rtk_td_device_info_item_warn, "Extended advertisement supported", "NO"));
            table.append(getString(R.string.rtk_td_device_info_item_warn, "Maximum Advertising supported", "NO"));
        }

        table.append("</table><br><br>");

        // screen
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        int pxWidth = displayMetrics.widthPixels;
        int pxHeight = displayMetrics.heightPixels;
        // Dividing pixels by density converts them to dp, and the int cast truncates. For example,
        // 1080 px at density 2.625 gives 411.43, shown as 411.
        int dpWidth = (int) (pxWidth / displayMetrics.density);
        int dpHeight = (int) (pxHeight / displayMetrics.density);

        table.append("<table>");
        table.append("<tr><th align='left'>Screen</th></tr>");
        // Locale.US keeps the digits ASCII whatever the user's locale, giving text such as "1080 x
        // 2340".
        table.append(getString(R.string.rtk_td_device_info_item, "Dimensions(px)", String.format(Locale.US, "%d x %d", pxWidth, pxHeight)));
        table.append(getString(R.string.rtk_td_device_info_item, "Dimensions(dp)", String.format(Locale.US, "%d x %d", dpWidth, dpHeight)));
        // density is the scale factor (e.g. 2.625), while densityDpi is that factor times 160
        // (e.g. 420).
        table.append(getString(R.string.rtk_td_device_info_item, "Density", String.valueOf(displayMetrics.density)));
        table.append(getString(R.string.rtk_td_device_info_item, "DensityDpi", String.valueOf(displayMetrics.densityDpi)));

        table.append("</table></body>");

        // The page is loaded once, after the whole string is built, and nothing updates it
        // afterwards, so new values appear only when the view is created again.
        webView.loadData(table.toString(), "text/html", "utf-8");

        // The adapter name and address only go to the log, never to the page, and both are skipped
        // when there is no adapter.
        StringBuilder logBuilder = new StringBuilder();
        if (bluetoothAdapter != null) {
            logBuilder.append("\n Local Bluetooth Name: ").append(bluetoothAdapter.getName());
            logBuilder.append("\n Local Bluetooth Addr: ").append(bluetoothAdapter.getAddress());
        }
        logBuilder.append("\n TAGS: ").append(Build.TAGS);
        // VERSION_CODES.BASE is the constant 1, not the running release; the running API level is
        // SDK_INT on the next line.
        logBuilder.append("\n VERSION_CODES.BASE: ").append(Build.VERSION_CODES.BASE);
        logBuilder.append("\n SDK_INT: ").append(Build.VERSION.SDK_INT);
        logBuilder.append("\n FINGERPRINT: ").append(Build.FINGERPRINT);
        logBuilder.append("\n ID: ").append(Build.ID);
        logBuilder.append("\n USER: ").append(Build.USER);

        ZLogger.d(logBuilder.toString());

        return rootView;
    }

    /**
     * Used only for the BLE-supported row, which always uses the plain item resource, so a NO
     * there gets no warning style.
     */
    private static String toYesNo(boolean value) {
        return value ? "YES" : "NO";
    }
}
