/*
 * Runs a Bluetooth scan inside an AlertDialog that shows a device list built by
 * ScannerDeviceAdapter and a button that either starts a scan or, while one runs, closes the
 * dialog. onCreate builds a ScannerPresenter from the ScannerParams in the arguments.
 * onCreateDialog then creates the list, adapter and button before calling presenter.init() and
 * starting the first scan, so the callbacks that append devices and relabel the button find them
 * ready. Picking a device stops the scan, closes the dialog and passes the device to
 * OnDeviceSelectedListener; onDestroyView releases the presenter.
 */
package com.realsil.sdk.support.scanner;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter;
import com.realsil.sdk.support.R;

public class ScannerDialogFragment extends DialogFragment {
    public static final String TAG = "ScannerDialogFragment";

    public static final String EXTRA_KEY_SCAN_PARAMS = "scannerParams";

    private AlertDialog dialog;
    private RecyclerView mRecyclerView;
    private Button scanButton;
    private ScannerDeviceAdapter adapter;

    private OnDeviceSelectedListener listener;

    private ScannerPresenter presenter;
    /**
     * Scan results arrive through this callback. New devices are posted to the UI thread before
     * they reach the adapter.
     */
    private ScannerCallback scannerCallback = new ScannerCallback() {
        @Override
        public void onNewDevice(final ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            // getActivity() returns null once the fragment is detached, so results arriving after
            // that are dropped.
            if (null != getActivity()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.appendEntity(device);
                    }
                });
            }
        }

        @Override
        public void onScanStateChanged(int state) {
            super.onScanStateChanged(state);
            // state 1: scanning
            if (state == 1) {
                scanButton.setText(R.string.rtksdk_action_cancel);
            } else {
                scanButton.setText(R.string.rtksdk_action_scan);
            }
        }
    };

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(ExtendedBluetoothDevice device);
    }

    public static ScannerDialogFragment getInstance(Context context) {
        ScannerDialogFragment fragment = new ScannerDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is kept only in a field, not in the arguments bundle, so a fragment recreated
     * from its arguments has no listener. A null bundle leaves the fragment without arguments, and
     * onCreate then passes null params to the presenter.
     */
    public static ScannerDialogFragment getInstance(Bundle bundle, OnDeviceSelectedListener listener) {
        ScannerDialogFragment fragment = new ScannerDialogFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScannerParams scannerParams = null;
        Bundle args = getArguments();
        if (null != args) {
            // If the arguments or the key are missing, ScannerParams stays null and is passed to
            // the presenter as it is.
            scannerParams = (ScannerParams) args.getSerializable(EXTRA_KEY_SCAN_PARAMS);
        }

        presenter = new ScannerPresenter(getContext(), scannerParams, scannerCallback);
    }

    @Override
    public void onDestroyView() {
        presenter.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        if (listener != null) {
            // Once the listener is cleared, a later item click reports to no one.
            listener = null;
        }
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.rtksdk_dialog_scanner, null);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView = (RecyclerView) dialogLayout.findViewById(R.id.devices_list);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rtksdk_title_scanner);


        dialog = builder.setView(dialogLayout)
                .create();

        // Selecting a row stops scanning before closing the dialog, and only then reports the
        // device.
        adapter = new ScannerDeviceAdapter(getActivity(), new ScannerDeviceAdapter.OnAdapterListener() {
            @Override
            public void onItemClick(ExtendedBluetoothDevice device) {
                presenter.scanDevice(false);
                dialog.cancel();

                if (null != listener) {
                    listener.onDeviceSelected(device);
                }
            }

            @Override
            public void onDataSetChanged() {

            }
        });
        mRecyclerView.setAdapter(adapter);

        scanButton = (Button) dialogLayout.findViewById(R.id.action_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.action_scan) {
                    // While a scan runs, the same button closes the dialog; otherwise it starts a
                    // new scan.
                    if (presenter.isScanning()) {
                        dialog.cancel();
                    } else {
                        startScan();
                    }
                }

            }
        });

        presenter.init();

        // Only a freshly created dialog starts scanning by itself. After recreation from saved
        // state, scanning waits for the button.
        if (savedInstanceState == null) {
            startScan();
        }
        return dialog;
    }

    /**
     * Relabels the button for cancelling, reloads the list with the paired devices (which discards
     * earlier scan results), then starts scanning. It needs scanButton and adapter, which
     * onCreateDialog sets before calling it.
     */
    private void startScan() {
        scanButton.setText(R.string.rtksdk_action_cancel);
        adapter.setEntityList(presenter.getPairedDevices());
        presenter.scanDevice(true);
    }
}
