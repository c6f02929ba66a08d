/*
 * Hosts three tabs in a TabHost, each backed by its own activity, with a custom bar of three views
 * that switch tabs on click. currentTab is the single index shared by the bar's selected state and
 * the TabHost page. A click changes both together and ignores the tab already showing. onCreate
 * also stores the instance in a static field for getInstance and applies status and navigation bar
 * styling through ImmersionBar.
 */
package com.tortelix.mcloud.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tortelix.mcloud.R;
import com.gyf.immersionbar.ImmersionBar;

public class MainActivity extends TabActivity implements View.OnClickListener {

    private View medicalRecordTab, patientTab, myTab;
    private TabHost tabHost;

    /**
     * Holds 0, 1 or 2, matching the order of the addTab calls in setupTabs.
     */
    private int currentTab = 0;

    private void initTabs() {
        medicalRecordTab = findViewById(R.id.tabBarMed);
        patientTab = findViewById(R.id.tabBarPat);
        myTab = findViewById(R.id.tabBarMy);

        ((ImageView) medicalRecordTab.findViewById(R.id.imageView))
                .setImageResource(R.drawable.tab_group_icon);
        ((TextView) medicalRecordTab.findViewById(R.id.textView))
                .setText(R.string.medical_record);

        ((ImageView) patientTab.findViewById(R.id.imageView))
                .setImageResource(R.drawable.tab_person_icon);
        ((TextView) patientTab.findViewById(R.id.textView))
                .setText(R.string.patient);

        ((ImageView) myTab.findViewById(R.id.imageView)).setImageResource(R.drawable.tab_me_icon);
        ((TextView) myTab.findViewById(R.id.textView)).setText(R.string.tab_label_my);

        medicalRecordTab.setOnClickListener(this);
        patientTab.setOnClickListener(this);
        myTab.setOnClickListener(this);

        // Marks tab 0 selected before the TabHost is set up; this touches only the bar views.
        updateTabSelection(currentTab);
    }

    /**
     * Null until the first onCreate assigns it.
     */
    private static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    private void setupTabs() {
        tabHost = getTabHost();

        // The order of these calls fixes indices 0 to 2, which currentTab and onClick rely on.
        addTab("medical_record", new Intent(this, MedicalRecordActivity.class));
        addTab("patient", new Intent(this, PatientListActivity.class));
        addTab("my", new Intent(this, MyInfoActivity.class));

        tabHost.setCurrentTab(currentTab);
    }

    /**
     * Values 0, 1 and 2 each select exactly one bar view; any other value leaves the selection
     * unchanged.
     */
    private void updateTabSelection(int currentTab) {
        if (currentTab == 0) {
            medicalRecordTab.setSelected(true);
            patientTab.setSelected(false);
            myTab.setSelected(false);
        } else if (currentTab == 1) {
            medicalRecordTab.setSelected(false);
            patientTab.setSelected(true);
            myTab.setSelected(false);
        } else if (currentTab == 2) {
            medicalRecordTab.setSelected(false);
            patientTab.setSelected(false);
            myTab.setSelected(true);
        }
    }

    private void addTab(String tabTag, Intent intent) {
        // Each TabSpec gets its own inflated indicator. The clickable bar is the set of views
        // found in initTabs, not these indicators.
        View indicatorView = LayoutInflater.from(this).inflate(R.layout.tab_bar, null);

        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTag).setIndicator(indicatorView).setContent(intent);

        tabHost.addTab(tabSpec);
    }

    private ImmersionBar immersionBar;

    protected ImmersionBar createImmersionBar() {
        return ImmersionBar.with(this).fitsSystemWindows(false).statusBarDarkFont(true).navigationBarColor(R.color.tabBarShadowColor).navigationBarDarkIcon(false);
    }

    public ImmersionBar getImmersionBar() {
        // Built on first use and reused afterwards.
        if (immersionBar == null) {
            immersionBar = createImmersionBar();
        }
        return immersionBar;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tabBarMed:
                // Tapping the tab already showing returns without touching the TabHost or the
                // selection.
                if (currentTab == 0) {
                    return;
                }

                currentTab = 0;
                tabHost.setCurrentTab(0);
                updateTabSelection(currentTab);
                break;

            case R.id.tabBarPat:
                if (currentTab == 1) {
                    return;
                }
                currentTab = 1;
                tabHost.setCurrentTab(1);
                updateTabSelection(currentTab);
                break;

            case R.id.tabBarMy:
                if (currentTab == 2) {
                    return;
                }
                currentTab = 2;
                tabHost.setCurrentTab(2);
                updateTabSelection(currentTab);
                break;

            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        instance = this;

        initTabs();
        setupTabs();
        getImmersionBar().init();
    }

}
