/*
 * Hosts one info fragment under a toolbar and picks it from the launching intent's action. The
 * device-info action, and any unknown or missing action, show DeviceInfoFragment. The dependence
 * action shows DependenceFragment under the support title. The up arrow behaves like Back.
 */
package com.realsil.sdk.support.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseActivity;

public class LocalActivity extends BaseActivity {

    /**
     * The intent carries no action, so this entry point always lands in the default branch and
     * shows device info. Callers should pass an Activity context, since no new-task flag is added.
     */
    public static void startIntent(Context context) {
        Intent intent = new Intent(context, LocalActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtk_activity_fragment);
        Intent intent = getIntent();
        final String action = intent.getAction();
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        // Device info is the default title, and only the dependence branch changes it.
        myToolbar.setTitle(R.string.rtk_title_device_info);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalActivity.this.onBackPressed();
            }
        });

        if ("rtk.action.local.DEVICE_INFO".equals(action)) {
            myToolbar.setTitle(R.string.rtk_title_device_info);
            // replace empties the container before adding, so it holds one fragment at a time,
            // findable by its TAG.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, DeviceInfoFragment.newInstance(), DeviceInfoFragment.TAG).commit();
        } else if ("rtk.action.local.DEPENDENCE_INFO".equals(action)) {
            myToolbar.setTitle(R.string.rtk_title_support);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, DependenceFragment.newInstance(), DependenceFragment.TAG).commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, DeviceInfoFragment.newInstance(), DeviceInfoFragment.TAG).commit();
        }
    }
}
