/*
 * Declares an empty support-library Fragment base class holding only a private log tag.
 */
package com.jaltatia.ecobici.map;

import android.support.v4.app.Fragment;

public class BaseMapFragment extends Fragment {

    private static final String LOG_TAG = BaseMapFragment.class.getName();
}
