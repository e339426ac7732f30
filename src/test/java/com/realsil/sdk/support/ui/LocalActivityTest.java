/*
 * Robolectric-built LocalActivity instances are checked by the HTML their WebView last loaded and
 * by their toolbar title. An intent with no action gives the device-information table, while the
 * DEPENDENCE_INFO action gives the library table. Rows are matched by formatting the same string
 * resources the activity uses, so the expected text follows any change to those resources.
 */
package com.realsil.sdk.support.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.realsil.sdk.support.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class LocalActivityTest {

    @Test
    public void noActionShowsDeviceInfoTable() {
        LocalActivity activity = Robolectric.buildActivity(LocalActivity.class).setup().get();

        String html = pageOf(activity);
        assertTrue(html, html.contains(activity.getString(R.string.rtk_td_device_info_item,
                "Android Version", Build.VERSION.RELEASE)));
        // The LE advertiser has a row of its own, and periodic advertisement only one.
        assertTrue(html, html.contains("Peripheral mode supported"));
        // Equal first and last positions mean the label occurs at most once, though both are -1 if
        // it is missing altogether.
        assertEquals(html, html.indexOf("Periodic advertisement supported"),
                html.lastIndexOf("Periodic advertisement supported"));
        assertEquals(activity.getString(R.string.rtk_title_device_info), titleOf(activity));
    }

    @Test
    public void dependenceActionShowsLibraryTable() {
        // This action string selects the library table instead of the default device-information
        // table.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalActivity.class)
                .setAction("rtk.action.local.DEPENDENCE_INFO");
        LocalActivity activity = Robolectric.buildActivity(LocalActivity.class, intent).setup().get();

        String html = pageOf(activity);
        assertTrue(html, html.contains(activity.getString(R.string.rtk_td_dependence_lib_item,
                "com.android.support", "appcompat-v7", "28.0.0")));
        assertEquals(activity.getString(R.string.rtk_title_support), titleOf(activity));
    }

    @Test
    public void deviceWithoutBluetoothShowsTheBleFeaturesAsNo() {
        // This is set before the activity is built, so the setup already sees a device without
        // Bluetooth support.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        LocalActivity activity = Robolectric.buildActivity(LocalActivity.class).setup().get();

        String html = pageOf(activity);
        // The warn variant of the row resource is expected, with "NO" as the value for each
        // unsupported BLE feature.
        assertTrue(html, html.contains(activity.getString(R.string.rtk_td_device_info_item_warn,
                "Lollipop scanner API supported", "NO")));
        assertTrue(html, html.contains(activity.getString(R.string.rtk_td_device_info_item_warn,
                "High speed(PHY 2M) supported", "NO")));
    }

    private static String pageOf(LocalActivity activity) {
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // Only HTML passed through WebView.loadData is read here, so the test fails if the page is
        // loaded any other way.
        return shadowOf(webView).getLastLoadData().data;
    }

    private static String titleOf(LocalActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getTitle().toString();
    }
}
