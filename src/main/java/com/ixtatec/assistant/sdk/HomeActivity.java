package com.ixtatec.assistant.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ixtatec.assistant.RateGuideFacade;
import com.ixtatec.assistant.UpgradeChecker;
import com.ixtatec.assistant.MainStartFragment;
import com.ixtatec.assistant.ResourceListFragment;
import com.ixtatec.assistant.sdk.account.AccountFragment;

/**
 * The launcher Activity: a pager with the main, resources and account tabs.
 */
public class HomeActivity extends FragmentActivity {
    public static final int TAB_MAIN = 0;
    public static final int TAB_RESOURCE = 1;
    public static final int TAB_ACCOUNT = 2;

    private ViewPager pager;
    private TextView[] tabViews;

    private final BroadcastReceiver changeTabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pager.setCurrentItem(TAB_RESOURCE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        pager = (ViewPager) findViewById(R.id.pager_tabs);
        tabViews = new TextView[]{(TextView) findViewById(R.id.tab_main),
                (TextView) findViewById(R.id.tab_resource), (TextView) findViewById(R.id.tab_account)};
        pager.setOffscreenPageLimit(tabViews.length);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return createTab(position);
            }

            @Override
            public int getCount() {
                return tabViews.length;
            }
        });
        for (int i = 0; i < tabViews.length; i++) {
            final int position = i;
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        selectTab(TAB_MAIN);

        IntentFilter filter = new IntentFilter("changeTabResource");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(changeTabReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(changeTabReceiver, filter);
        }
        UpgradeChecker.checkForUpgrade(this);
        RateGuideFacade.showRateGuideIfNeeded(this);
    }

    private Fragment createTab(int position) {
        if (position == TAB_RESOURCE) {
            return new ResourceListFragment();
        }
        if (position == TAB_ACCOUNT) {
            return AccountFragment.newInstance(null);
        }
        return new MainStartFragment();
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == position);
        }
    }

    /**
     * GoogleAccountManager starts the add-account screen from this Activity with request code 0:
     * the tabs that handle its result get it here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(changeTabReceiver);
        super.onDestroy();
    }
}
