/*
 * Shows a five-page tutorial in a ViewPager. Back steps to the previous page and only leaves the
 * activity from page 0, while the action bar's Up item returns to MainActivity through NavUtils.
 */
package com.jaltatia.ecobici.model;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.map.TutorialPageFragment;
import com.jaltatia.ecobici.util.UiUtils;

public class TutorialSlidePagerActivity extends AppCompatActivity {


    private ViewPager pager;

    @Override
    public void onBackPressed() {
        // Only the first page lets Back leave the activity; any other page moves back by one.
        if (pager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.tutorial_activity_screen_slide);

        pager = (ViewPager) findViewById(R.id.pager);

        // The adapter uses the support FragmentManager so the pages can be support fragments.
        pager.setAdapter(new TutorialPagerAdapter(this.getSupportFragmentManager()));

        UiUtils.applyTitleFont(this);

        // The action bar can be null under a theme without one, so the title is set only when it
        // exists.
        if ((getSupportActionBar()) != null) {
            getSupportActionBar().setTitle(this.getResources().getString(R.string.how_to_title));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = new Intent(this, MainActivity.class);
                // navigateUpTo finishes this activity and returns to MainActivity.
                NavUtils.navigateUpTo(this, upIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * A simple pager adapter over the five tutorial pages, in
     * sequence.
     */
    private class TutorialPagerAdapter extends FragmentPagerAdapter {
        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions run 0–4 and each builds a fresh page fragment; FragmentPagerAdapter may
            // reuse pages it already created.
            return TutorialPageFragment.newInstance(position);

        }

        @Override
        public int getCount() {
            // Fixes the page range at 0–4; the pager never asks for a position outside it.
            return 5;
        }
    }
}
