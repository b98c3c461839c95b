package com.jaltatia.ecobici.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltatia.ecobici.R;

/**
 * Hosts the how-to pager and sets the activity title every time its view is created.
 */
public class TutorialFragment extends Fragment {
    /**
     * Demonstrates a "screen-slide" animation using a {@link ViewPager}.
     * Because {@link ViewPager} automatically plays such an animation when
     * navigating between pages, no work is needed on our part other than
     * providing the {@link ViewPager} with a {@link PagerAdapter}.
     */

    /**
     * The pager widget, which handles animation and allows swiping horizontally
     * to access previous and next wizard steps.
     */
    private ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(
                getResources().getString(R.string.how_to_title));
        // The layout's root must be a DrawerLayout, or this cast throws ClassCastException.
        DrawerLayout rootView = (DrawerLayout) inflater.inflate(
                R.layout.tutorial_activity_screen_slide, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.pager);

        // The pager adapter, which provides the pages to the view pager widget.
        TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(getChildFragmentManager());
        // The adapter is given this fragment's child manager, so the pages go with this fragment.
        pager.setAdapter(pagerAdapter);

        return rootView;

    }

    /**
     * A simple pager adapter that represents screen-slide fragments, in
     * sequence.
     */
    private class TutorialPagerAdapter extends FragmentPagerAdapter {
        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            return TutorialPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // The count must match the lengths of the HowToPages key arrays, the tutorial_image1
            // to tutorial_image5 drawables and the five bullet views in TutorialPageFragment.
            return 5;
        }
    }
}
