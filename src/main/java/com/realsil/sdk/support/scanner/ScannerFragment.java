/*
 * Runs Bluetooth scanning in a full fragment: a pull-to-refresh list of bonded and found devices,
 * plus an address line from ReflectionHelper.getBluetoothAddress when no ScannerParams were
 * supplied. onCreateView builds the list and adapter, then a new ScannerPresenter whose callback
 * feeds the adapter. onResume asks for Bluetooth to be turned on if it is off and starts a scan,
 * and each pull to refresh starts another. Every scan first reloads the paired devices, then
 * appends results as they arrive. Tapping a device stops the scan and reports it through the
 * listener set by setListener.
 */
package com.realsil.sdk.support.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.sdk.core.bluetooth.ReflectionHelper;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseFragment;
import com.realsil.sdk.support.view.LineItemDecoration;

public class ScannerFragment extends BaseFragment {
    public static final String TAG = "ScannerFragment";
    /**
     * When true, onResume logs before requesting that Bluetooth be enabled.
     */
    public static final boolean D = true;

    public static final String EXTRA_KEY_SCAN_PARAMS = "scannerParams";
    public static final String EXTRA_KEY_TITLE = "title";
    public static final String EXTRA_KEY_DEVICE = "device";

    ScannerPresenter presenter;
    OnDeviceSelectedListener listener;

    private TextView addressView;
    private RecyclerView mRecyclerView;

    private SwipeRefreshLayout refreshLayout;
    private ScannerDeviceAdapter adapter;
    private boolean scanParamsMissing;
    /**
     * Every callback here posts its work to the UI thread and does nothing once getActivity() is
     * null after detach.
     */
    private ScannerCallback scannerCallback = new ScannerCallback() {
        @Override
        public void onNewDevice(final ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.appendEntity(device);
                    }
                });
            }
        }

        @Override
        public void onScanStateChanged(final int state) {
            super.onScanStateChanged(state);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // state 1: scanning
                        refreshLayout.setRefreshing(state == 1);
                    }
                });
            }
        }

        // When the presenter reports an automatic scan trigger, the list is reset to the paired
        // devices, as in startScan, so found devices are collected afresh.
        @Override
        public void onAutoScanTrigger() {
            super.onAutoScanTrigger();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setEntityList(presenter.getPairedDevices());
                    }
                });
            }
        }
    };

    /**
     * Returns a new instance of this fragment.
     */
    public static ScannerFragment newInstance() {
        ScannerFragment fragment = new ScannerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScannerParams scannerParams = null;
        Bundle args = getArguments();
        if (null != args) {
            scannerParams = (ScannerParams) args.getSerializable(EXTRA_KEY_SCAN_PARAMS);
            args.getString(EXTRA_KEY_TITLE);
        }
        // Null params are passed to the presenter as they are. This flag also decides whether the
        // address line below is shown or hidden.
        scanParamsMissing = false;
        if (null == scannerParams) {
            scanParamsMissing = true;
            //use default scan params
        }
        rootView = inflater.inflate(R.layout.rtk_fragment_scanner, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        addressView = (TextView) rootView.findViewById(R.id.tv_device_bluetooth_address);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.devices_list);

        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.colorAccent);
        // Pulling down starts a new scan. The spinner is then driven by onScanStateChanged rather
        // than by the refresh layout.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startScan();
            }
        });


        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new LineItemDecoration(getContext(),
                1, 8));

        adapter = new ScannerDeviceAdapter(getContext(), new ScannerDeviceAdapter.OnAdapterListener() {
            @Override
            public void onItemClick(ExtendedBluetoothDevice device) {
                // A pick stops scanning but leaves the list on screen; the listener, if one is
                // set, receives the device.
                presenter.scanDevice(false);

                if (null != listener) {
                    listener.onDeviceSelected(device);
                }
            }

            @Override
            public void onDataSetChanged() {

            }
        });
        mRecyclerView.setAdapter(adapter);

        // Created after the adapter, because the scanner callbacks append to it. A presenter left
        // from an earlier view of this fragment is released first.
        if (presenter != null) {
            presenter.onDestroy();
        }
        presenter = new ScannerPresenter(getContext(), scannerParams, scannerCallback);
        // Without Bluetooth support only an alert is shown. Setup continues, and the presenter is
        // still initialized below.
        if (!presenter.isBluetoothSupported()) {
            ZLogger.w("This device do not support Bluetooth");
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setMessage("This device do not support Bluetooth");
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        if (scanParamsMissing) {
            addressView.setText(getString(R.string.rtksdk_device_bluetooth_address,
                    ReflectionHelper.getBluetoothAddress(getContext(), presenter.getBluetoothAdapter())));
            addressView.setVisibility(View.VISIBLE);
        } else {
            addressView.setVisibility(View.GONE);
        }

        presenter.init();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ensure that the Bluetooth is enabled
        if (!presenter.isBluetoothEnabled()) {
            if (!presenter.isBluetoothEnabled()) {
                if (D) {
                    ZLogger.d("start bluetooth");
                }
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, 35);
            }
        }
        startScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The last presenter is released when the fragment is destroyed; earlier ones when a new
        // view replaces them.
        presenter.onDestroy();
    }

    /**
     * Reloads the list with the paired devices, dropping earlier scan results, then starts
     * scanning. It is synchronized on the fragment instance, so calls from different threads run
     * one at a time.
     */
    public synchronized void startScan() {
        adapter.setEntityList(presenter.getPairedDevices());
        presenter.scanDevice(true);
    }

    /**
     * Clicks made before a listener is set are not reported.
     */
    public void setListener(OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(ExtendedBluetoothDevice device);
    }
}
