/*
 * Checks the help and information screens and the custom fonts under Robolectric's legacy graphics
 * mode. checkPages is shared by the drawer test and the standalone TutorialSlidePagerActivity
 * test. For each of the five pager pages it finds the fragment that shows the page, then checks
 * its title text and typeface, its body text, its image and its row of dots. Other tests cover the
 * About links as ACTION_VIEW intents, the map's four-page help popup, and fonts being loaded from
 * the "fonts/" asset folder. UpRecorder captures the up intent so the test can check where up
 * navigation goes.
 */
package com.jaltatia.ecobici.ui;

import static com.jaltatia.ecobici.ui.ShellSupport.click;
import static com.jaltatia.ecobici.ui.ShellSupport.idle;
import static com.jaltatia.ecobici.ui.ShellSupport.startMain;
import static com.jaltatia.ecobici.ui.ShellSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.map.TutorialPageFragment;
import com.jaltatia.ecobici.model.TutorialSlidePagerActivity;
import com.jaltatia.ecobici.util.CachedTypefaceSpan;
import com.jaltatia.ecobici.util.MyTextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class HowToAboutFontsTest {
    /**
     * Page n's title resource is named from TITLES[n]: for example, page 2 looks up
     * how_to_third_page_title.
     */
    private static final String[] TITLES = {"first", "second", "third", "fourth", "fifth"};
    /**
     * Listed in page order, so DOTS[n] is the dot that must be on while page n shows.
     */
    private static final int[] DOTS = {R.id.bullet1, R.id.bullet2, R.id.bullet3, R.id.bullet4, R.id.bullet5};

    /** Shows each of the five pages and checks its title, text, image and that only its dot is on. */
    private static void checkPages(FragmentActivity activity, ViewPager pager) {
        assertEquals(5, pager.getAdapter().getCount());
        for (int page = 0; page < 5; page++) {
            pager.setCurrentItem(page);
            idle();
            View view = null;
            // The activity's own fragments are gathered first, then one level of their child
            // fragments, because in the drawer the pager sits inside a host fragment and its pages
            // are that host's children.
            List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                all.addAll(f.getChildFragmentManager().getFragments());
            }
            for (Fragment f : all) {
                // Only a page fragment whose view is attached to this pager counts, so an old
                // fragment for the same page number from an earlier screen is skipped; if several
                // match, the last one wins.
                if (f instanceof TutorialPageFragment && f.getArguments().getInt("page") == page
                        && f.getView() != null && f.getView().getParent() == pager) {
                    view = f.getView();
                }
            }
            assertNotNull("page " + page, view);
            TextView title = (TextView) view.findViewById(R.id.title_text);
            assertEquals(string(activity.getResources().getIdentifier("how_to_" + TITLES[page] + "_page_title", "string", activity.getPackageName())), title.getText().toString());
            // The shadow typeface records the asset path it was created from, which is how the
            // bold font is checked.
            assertEquals("fonts/gotham_bold.ttf", shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
            assertTrue(((TextView) view.findViewById(R.id.tutorial_text)).getText().length() > 0);
            assertNotNull(((ImageView) view.findViewById(R.id.tutorial_image)).getDrawable());
            for (int dot = 0; dot < 5; dot++) {
                // getCreatedFromResId gives the drawable resource the dot image was loaded from.
                int res = shadowOf(((ImageView) view.findViewById(DOTS[dot])).getDrawable()).getCreatedFromResId();
                // For example, on page 2 only DOTS[2] must show slider_dot_on, and the other four
                // must show slider_dot_off.
                assertEquals(dot == page ? R.drawable.slider_dot_on : R.drawable.slider_dot_off, res);
            }
        }
    }

    @Test
    public void howToInTheDrawerShowsFivePagesAgainAfterAnotherScreen() throws Exception {
        MainActivity activity = startMain(false);
        // Drawer position 5 opens the how-to and position 6 opens About, as the About test shows.
        // Going back to 5 checks that the pages are rebuilt after the screen was replaced.
        click(activity, 5);
        click(activity, 6);
        click(activity, 5);
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(string(R.string.how_to_title), activity.getSupportActionBar().getTitle().toString());
        checkPages(activity, (ViewPager) host.getView().findViewById(R.id.pager));
    }

    /** Records where NavUtils sends the activity up, which Robolectric does not follow. */
    public static class UpRecorder extends TutorialSlidePagerActivity {
        /**
         * Set by navigateUpTo and stays null until up navigation happens.
         */
        Intent up;

        @Override
        public boolean navigateUpTo(Intent upIntent) {
            up = upIntent;
            // Returning true without finishing keeps the activity alive, so the test can read the
            // intent afterwards.
            return true;
        }
    }

    @Test
    public void howToActivityGoesBackPageByPageAndUpToTheMainScreen() {
        ActivityController<TutorialSlidePagerActivity> controller = Robolectric.buildActivity(TutorialSlidePagerActivity.class).setup();
        TutorialSlidePagerActivity activity = controller.get();
        assertEquals(string(R.string.how_to_title), activity.getSupportActionBar().getTitle().toString());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        checkPages(activity, pager);
        // Back on any page after the first moves one page back. Back on the first page finishes
        // the activity.
        pager.setCurrentItem(1);
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        UpRecorder again = Robolectric.buildActivity(UpRecorder.class).setup().get();
        // The home item is handled, and its up intent must name MainActivity.
        assertTrue(again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), again.up.getComponent().getClassName());
    }

    @Test
    public void aboutShowsItsTextAndOpensTheThreeSocialLinks() throws Exception {
        MainActivity activity = startMain(false);
        click(activity, 6);
        View about = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(string(R.string.about_appname), activity.getSupportActionBar().getTitle().toString());
        assertTrue(((TextView) about.findViewById(R.id.full_text)).getText().length() > 0);
        int[] links = {R.id.twitter, R.id.fb, R.id.instagram};
        // The expected URI scheme for each link, in the same order as the links array.
        String[] schemes = {"twitter", "https", "http"};
        for (int i = 0; i < 3; i++) {
            about.findViewById(links[i]).performClick();
            // getNextStartedActivity takes the oldest recorded intent off the queue, so each pass
            // of the loop reads the intent from its own click.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(schemes[i], view.getData().getScheme());
        }
    }

    @Test
    public void mapHelpPopupPagesShowTheirBoxAndDotAndClose() throws Exception {
        MainActivity activity = startMain(false);
        // The help menu item on the map fragment opens the popup, so the popup can be reached
        // without drawing the menu.
        activity.getSupportFragmentManager().findFragmentById(R.id.container).onOptionsItemSelected(new RoboMenuItem(R.id.show_help));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View root = popup.getContentView();
        ViewPager pager = (ViewPager) root.findViewById(R.id.tutorial_popup_pager);
        LinearLayout dots = (LinearLayout) root.findViewById(R.id.tutorial_popup_pagination);
        int[] boxes = {R.id.help_box1, R.id.help_box2, R.id.help_box3, R.id.help_box4};
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page);
            // The popup keeps exactly four dots while paging, which shows that turning a page does
            // not add dots.
            assertEquals(4, dots.getChildCount());
            for (int i = 0; i < 4; i++) {
                // Only the help box for the current page is visible; the other three are GONE
                // rather than INVISIBLE.
                assertEquals(i == page ? View.VISIBLE : View.GONE, root.findViewById(boxes[i]).getVisibility());
                int res = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
                assertEquals(i == page ? R.drawable.slider_dot_on : R.drawable.slider_dot_off, res);
            }
        }
        // The close control must dismiss the popup.
        root.findViewById(R.id.close_help).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void fontsLoadFromAssets() throws Exception {
        MainActivity activity = startMain(false);
        activity.setTitle("City Bikes");
        Spanned title = (Spanned) activity.getSupportActionBar().getTitle();
        // setTitle wraps the title in exactly one CachedTypefaceSpan.
        assertEquals(1, title.getSpans(0, title.length(), CachedTypefaceSpan.class).length);
        // A fontName attribute of "regular.ttf" must load the font from "fonts/regular.ttf", so
        // MyTextView adds the asset folder to the name.
        MyTextView plain = new MyTextView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.fontName, "regular.ttf").build());
        assertEquals("fonts/regular.ttf", shadowOf(plain.getTypeface()).getFontDescription().getFamilyName());
    }
}
