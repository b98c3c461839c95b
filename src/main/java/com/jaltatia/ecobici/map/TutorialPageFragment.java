/*
 * Renders one page of the tutorial pager, chosen by a page index passed through the fragment
 * arguments. newInstance stores the index and onCreate reads it back. onCreateView resolves the
 * page's image, title and description by resource name, then highlights the bullet for that page.
 * Because the index is kept in the arguments, it is restored when the system recreates the
 * fragment.
 */
package com.jaltatia.ecobici.map;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.util.HowToPages;

public class TutorialPageFragment extends Fragment {

    private int position;

    /**
     * Use this factory rather than the constructor, since onCreate requires the "page" argument.
     */
    public static TutorialPageFragment newInstance(int position) {
        TutorialPageFragment pageFragment = new TutorialPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("page", position);
        pageFragment.setArguments(bundle);
        return pageFragment;
    }

    /**
     * Resolves a string resource by its name at run time. getIdentifier returns 0 for an unknown
     * name and getString(0) then throws, so every key in HowToPages must exist as a string
     * resource.
     */
    private String getLocalizedString(String key) {
        String packageName = getActivity().getPackageName();
        int resId = getResources().getIdentifier(key, "string", packageName);
        return getString(resId);
    }

    /**
     * Same name lookup for drawables; an unknown name fails the same way.
     */
    private Drawable getDrawableByName(String key) {
        String packageName = getActivity().getPackageName();
        int resId = getResources().getIdentifier(key, "drawable", packageName);
        return getResources().getDrawable(resId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Resources are chosen by index: page 0 uses image tutorial_image1 and the first entries
        // of HowToPages.titleKeys and descriptionKeys, so both arrays need an entry for every
        // pager position.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.tutorial_screen_slide_page, container, false);
        ((ImageView) rootView.findViewById(R.id.tutorial_image)).setImageDrawable(getDrawableByName("tutorial_image" + (position + 1)));
        ((TextView) rootView.findViewById(R.id.title_text)).setText(getLocalizedString(HowToPages.titleKeys[position]));
        ((TextView) rootView.findViewById(R.id.tutorial_text)).setText(getLocalizedString(HowToPages.descriptionKeys[position]));
        ImageView bullet1Image = (ImageView) rootView.findViewById(R.id.bullet1);
        ImageView bullet2Image = (ImageView) rootView.findViewById(R.id.bullet2);
        ImageView bullet3Image = (ImageView) rootView.findViewById(R.id.bullet3);
        ImageView bullet4Image = (ImageView) rootView.findViewById(R.id.bullet4);
        ImageView bullet5Image = (ImageView) rootView.findViewById(R.id.bullet5);
        // Only the current page's bullet is switched on; the other four keep whatever the layout
        // sets. A position above 4 lights none.
        switch (position) {
            case 0:
                bullet1Image.setImageDrawable(getResources().getDrawable(R.drawable.slider_dot_on));
                break;
            case 1:
                bullet2Image.setImageDrawable(getResources().getDrawable(R.drawable.slider_dot_on));
                break;
            case 2:
                bullet3Image.setImageDrawable(getResources().getDrawable(R.drawable.slider_dot_on));
                break;
            case 3:
                bullet4Image.setImageDrawable(getResources().getDrawable(R.drawable.slider_dot_on));
                break;
            case 4:
                bullet5Image.setImageDrawable(getResources().getDrawable(R.drawable.slider_dot_on));
                break;
            default:
                break;
        }
        return rootView;
    }

    @Override
    public void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, which depends on this index.
        position = getArguments().getInt("page");
    }
}
