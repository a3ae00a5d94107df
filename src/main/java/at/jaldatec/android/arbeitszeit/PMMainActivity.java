/*
 * Builds the launcher screen. onCreate inflates the layout, keeps the progress view and attaches a
 * four-page adapter to the ViewPager, which picks each page's fragment and title by position. Bus
 * events reach onActivityEvent, which shows the progress view while evt.activityStarted is true
 * and hides it otherwise. That handler reads mProgress, so it relies on onCreate having set the
 * field first.
 */
package at.jaldatec.android.arbeitszeit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import at.jaldatec.android.arbeitszeit.events.PMActivityEvent;
import at.jaldatec.android.arbeitszeit.fragments.PMDashboardFragment;
import at.jaldatec.android.arbeitszeit.fragments.PMInfoFragment;
import at.jaldatec.android.arbeitszeit.fragments.PMJobFragment;
import at.jaldatec.android.arbeitszeit.fragments.PMTimeFragment;

import com.squareup.otto.Subscribe;

/**
 * Launcher screen: dashboard, times, jobs and history as pages of a ViewPager. It shows a progress
 * indicator while a stamp is being written.
 */
public class PMMainActivity extends PMActivity {

    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mProgress = findViewById(R.id.progress);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PMPagerAdapter(getSupportFragmentManager()));
    }

    /**
     * Declared here rather than in PMActivity, because the bus only looks at the registered
     * class's own methods.
     */
    @Subscribe
    public void onActivityEvent(PMActivityEvent evt) {
        // GONE rather than INVISIBLE also frees the indicator's space in the layout.
        mProgress.setVisibility(evt.activityStarted ? View.VISIBLE : View.GONE);
    }

    /**
     * FragmentPagerAdapter asks getItem for a page's fragment only when the FragmentManager holds
     * none for that position. The position order here must match getPageTitle.
     */
    private class PMPagerAdapter extends FragmentPagerAdapter {

        public PMPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return PMDashboardFragment.newInstance();
                case 1:
                    return PMTimeFragment.newInstance();
                case 2:
                    return PMJobFragment.newInstance();
                // Any position other than 0 to 2 gets the info page. Since getCount returns 4, in
                // practice that is position 3.
                default:
                    return PMInfoFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle. Raising it without adding cases
            // would show extra info pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same position order as getItem, so position 2 gives tab_job for the
            // PMJobFragment page.
            switch (position) {
                case 0:
                    return getString(R.string.tab_dashboard);
                case 1:
                    return getString(R.string.tab_time);
                case 2:
                    return getString(R.string.tab_job);
                default:
                    return getString(R.string.tab_info);
            }
        }
    }
}
