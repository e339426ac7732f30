/*
 * Shows the libraries known to DependenceManager as a single-column HTML table in a WebView.
 * onCreateView builds the markup in one pass and loads it as UTF-8 HTML. It writes a header row,
 * then one row per library, formatted by a string resource from the library's group id, artifact
 * id and version. The rows follow the order in which the map's values are returned.
 */
package com.realsil.sdk.support.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.realsil.sdk.core.utility.DependenceManager;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseFragment;

import java.util.Map;

public class DependenceFragment extends BaseFragment {
    public static final boolean D = true;
    public static final String TAG = "DependenceFragment";

    private WebView webView;

    public static DependenceFragment newInstance() {
        DependenceFragment fragment = new DependenceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the device-info layout, and only its webview is used here.
        rootView = inflater.inflate(R.layout.rtk_fragment_device_info, container, false);
        this.webView = (WebView) rootView.findViewById(R.id.webview);

        // preload useful info
        Map<String, DependenceManager.DependenceLib> dependenceLibList = DependenceManager.getInstance().getLibMap();

        StringBuilder table = new StringBuilder();
        table.append("<body><table>");

        table.append("<tr><th align='left'>Dependences</th></tr>");
        // An empty map still gives a valid page that holds only the header row.
        for (DependenceManager.DependenceLib lib : dependenceLibList.values()) {
            table.append(getString(R.string.rtk_td_dependence_lib_item, lib.groupId, lib.artifactId, lib.version));
        }

        table.append("</table></body>");
        webView.loadData(table.toString(), "text/html", "utf-8");
        return rootView;
    }
}
