/*
 * Hosts a navigation drawer whose ten entries, built in onCreate, sit at positions matching the
 * cases of displayView; the last entry shows login or logout according to the is_logged
 * preference. A drawer click hands its position to displayView, which either swaps a section
 * fragment into the container or runs an action such as a dialog, a call, a share intent or a
 * background task. The logout confirmation and LogoutEvent both rewrite the last entry of
 * drawerItems and bind a new adapter, so the views and adapter must exist first, which onCreate
 * ensures before displayView(0).
 */
package com.jaltatia.ecobici;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jaltatia.ecobici.adapter.MenuAdapter;
import com.jaltatia.ecobici.event.LogoutEvent;
import com.jaltatia.ecobici.tasks.AuthTask;
import com.jaltatia.ecobici.map.AboutFragment;
import com.jaltatia.ecobici.map.MapFragment;
import com.jaltatia.ecobici.map.RoutesFragment;
import com.jaltatia.ecobici.map.StationsListFragment;
import com.jaltatia.ecobici.map.TutorialHostFragment;
import com.jaltatia.ecobici.incidence.IncidenceMainFragment;
import com.jaltatia.ecobici.model.LabeledCount;
import com.jaltatia.ecobici.util.AppServices;
import com.jaltatia.ecobici.util.FormatUtils;
import com.jaltatia.ecobici.util.LoginDialog;
import com.jaltatia.ecobici.util.UiUtils;
import com.jaltatia.ecobici.util.history.HistoryLoader;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private final String className = MainActivity.class.getName();

    // Navigation drawer title
    private CharSequence defaultTitle;
    /**
     * Holds the bold-formatted title set through setTitle; onCreate initialises it and
     * defaultTitle to the activity's own title.
     */
    private CharSequence currentTitle;

    /**
     * Non-null only for sections shown as fragments (positions 0, 1, 2, 3, 5 and 6); displayView
     * resets it on each call.
     */
    private Fragment currentFragment;

    // Slide menu items
    private String[] menuTitles;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Assigned only in onCreate to choose the last drawer entry; displayView reads the preference
     * again instead of this field.
     */
    private boolean isLoggedIn = false;
    private boolean isFirstLaunch = true;
    /**
     * Ten entries in displayView case order; index 9 is the login or logout entry, replaced in
     * place when the login state changes.
     */
    private ArrayList<LabeledCount> drawerItems;
    /**
     * Remembers the clicked position for the logout dialog's listener, which runs after
     * displayView has returned and removes that index.
     */
    private int pendingPosition;
    /**
     * Replaced by a new MenuAdapter over drawerItems whenever the last entry is swapped;
     * refreshMenu notifies whichever adapter is current.
     */
    private MenuAdapter adapter;

    /**
     * Slide menu item click listener
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list position is passed through unchanged, so it must keep matching the order in
            // which onCreate adds drawerItems.
            isFirstLaunch = false;
            displayView(position);
        }
    }

    /**
     * Example: position 2 creates a RoutesFragment, clears the back stack, commits it into
     * R.id.container, checks entry 2 and closes the drawer; position 7 creates no fragment and
     * shows the emergency call dialog, yet still checks entry 7 and closes the drawer.
     */
    private void displayView(int position) {
        // Reset first so action entries, which set no fragment, do not recommit the fragment from
        // an earlier call.
        currentFragment = null;
        switch (position) {
            case 0:
                Log.d(className, "displayView: Constants.MAP");
                currentFragment = new MapFragment();
                break;
            case 1:
                Log.d(className, "displayView: Constants.STATIONS");
                currentFragment = new StationsListFragment();
                break;
            case 2:
                Log.d(className, "displayView: Constants.ROUTES");
                currentFragment = new RoutesFragment();
                break;
            case 3:
                Log.d(className, "displayView: Constants.INCIDENCES");
                currentFragment = new IncidenceMainFragment();
                break;
            case 4:
                Log.d(className, "displayView: Constants.USERS");
                // A missing is_logged key counts as logged out, as in onCreate.
                if (getSharedPreferences("MyPrefsFile", 0).getBoolean("is_logged",false)) {
                    (new HistoryLoader(this)).execute("", "");
                } else {
                    new LoginDialog(this,"LOGIN_USAGE").show();
                }
                break;
            case 5:
                Log.d(className, "displayView: Constants.TUTORIAL ");
                currentFragment = new TutorialHostFragment();
                break;
            case 6:
                Log.d(className, "displayView: Constants.ABOUT");
                currentFragment = new AboutFragment();
                break;
            case 7:
                Log.d(className, "displayView: Constants.EMERGENCY");
                callEmergency();
                break;
            case 8:
                Log.d(className, "displayView: Constants.SHARE");
                shareApp();
                break;
            case 9:
                Log.d(className, "displayView: Constants.LOGIN");
                // Both login and logout need the network; without it only the internet dialog is
                // shown and nothing else changes.
                if (UiUtils.isNetworkAvailable(getApplicationContext())) {

                    // Reads the preference rather than isLoggedIn, which is only assigned in
                    // onCreate and can be stale.
                    if (getSharedPreferences("MyPrefsFile", 0).getBoolean("is_logged",false)) {
                        pendingPosition = position;
                        final String message = getResources().getString(R.string.want_to_logout);
                        // Captured because inside the anonymous listener this refers to the
                        // listener, while AuthTask needs the activity.
                        final MainActivity activity = this;
                        new AlertDialog.Builder(this)
                                .setMessage(message)
                                .setIcon(getResources().getDrawable(R.drawable.appicon))
                                .setPositiveButton(getResources().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {

                                                (new AuthTask(activity)).logoutWithProgress();

                                                // The menu is rewritten right after the logout task
                                                // is started, without waiting for its result.
                                                // Removing index 9, the last of ten entries, then
                                                // appending keeps the login entry at index 9.
                                                drawerItems.remove(pendingPosition);
                                                drawerItems.add(new LabeledCount(getResources().getString(R.string.login),
                                                        R.drawable.ic_menu_login));
                                                // A fresh adapter is bound over the same list so the
                                                // ListView redraws the changed entry.
                                                adapter = new MenuAdapter(getApplicationContext(),
                                                        drawerItems);
                                                drawerList.setAdapter(adapter);
                                            }
                                        })
                                .setNegativeButton(getResources().getString(R.string.cancel),
                                        null).show();

                    } else {
                        new LoginDialog(this,"LOGIN").show();
                    }
                } else {
                    UiUtils.showInternetDialog(this);
                }
                break;
            default:
                break;
        }
        // Records every position, including action entries such as 7 and 8 that leave the current
        // fragment on screen.
        BaseApplication.getInstance().setSelectedPosition(position);

        if (currentFragment != null) {
            Log.d(className, "displayView: fragmentManager");
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            // Pops every back stack entry so the new section replaces, rather than stacks on,
            // earlier ones and Back leaves the activity.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction().replace(R.id.container, currentFragment).commit();

            // update selected item, then close the drawer
            drawerList.setItemChecked(position, true);
            drawerList.setSelection(position);
            drawerLayout.closeDrawer(drawerList);
        } else {
            drawerList.setItemChecked(position, true);
            drawerList.setSelection(position);
            drawerLayout.closeDrawer(drawerList);

        }
        Log.d(className, "displayView: end");

    }

    /**
     * Sends App Info via Implict-intent
     */
    private void shareApp() {
        // Builds a plain-text ACTION_SEND intent whose text is the share message, a space, then
        // the web URL; the system picks the receiving app.
        Intent compartirIntent = new Intent();
        compartirIntent.setAction(Intent.ACTION_SEND);
        compartirIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_general)
                + " " + getResources().getString(R.string.web_url));

        compartirIntent.setType("text/plain");
        startActivity(compartirIntent);
    }

    /**
     * Calls to the Emergency Service
     */
    private void callEmergency() {
        // The prompt reads as the question string, a space, the emergency number and a question
        // mark.
        final String message = getResources().getString(R.string.want_call_phone) +
                " " + getResources().getString(R.string.emergency_call_number) + "?";

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setIcon(getResources().getDrawable(R.drawable.appicon))
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ACTION_CALL places the call directly without showing the dialer,
                                // which Android permits only when the app holds the CALL_PHONE
                                // permission.
                                final Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:" + getResources().getString(R.string.emergency_call_number)));
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .show();

    }

    // Replaces the login item with the logout item
    private void showLogoutMenu(){
        // Assumes the ten-entry list from onCreate: index 9 is the last entry, so removing it and
        // appending puts the new entry back at index 9.
        drawerItems.remove(9);
        drawerItems.add(new LabeledCount(getResources().getString(R.string.logout), R.drawable.ic_menu_logout));
        adapter = new MenuAdapter(getApplicationContext(), drawerItems);
        drawerList.setAdapter(adapter);
    }

    @Subscribe
    public void changingLogout(LogoutEvent e){
        showLogoutMenu();
    }

    public ListView getDrawerList() {
        return drawerList;
    }

    public String[] getMenuTitles() {
        return menuTitles;
    }

    /**
     * Returns the live list; callers that change it should call refreshMenu so the adapter
     * redraws.
     */
    public ArrayList<LabeledCount> getDrawerItems() {
        return drawerItems;
    }

    /**
     * Notifies the current adapter that drawerItems changed; adapter is only set from onCreate on,
     * so this must not run earlier.
     */
    public void refreshMenu() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it reach the default
        // handling.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Decides which of the last two labels and icons the drawer shows; defaults to logged out.
        isLoggedIn = getSharedPreferences("MyPrefsFile", 0).getBoolean("is_logged", false);
        // Paired with the unregister(this) call in onDestroy.
        AppServices.getApiClient().register(this);
        setContentView(R.layout.activity_main);
        currentTitle = defaultTitle = getTitle();

        // Get the list drawer menu items icons
        TypedArray navMenuIcons = getResources().obtainTypedArray(
                R.array.nav_drawer_icons);

        // Find the nav drawer views
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.list_slidermenu);
        // Insertion order sets each entry's position, which must match the case numbers in
        // displayView; icons 0 to 8 come from the same indices of nav_drawer_icons.
        drawerItems = new ArrayList<LabeledCount>();

        drawerItems.add(new LabeledCount(getResources().getString(R.string.menu_Map),
                navMenuIcons.getResourceId(0, -1)));
        drawerItems.add(new LabeledCount(getResources().getString(R.string.menu_Stations),
                navMenuIcons.getResourceId(1, -1)));
        drawerItems.add(new LabeledCount(getResources().getString(R.string.menu_Routes),
                navMenuIcons.getResourceId(2, -1)));
        drawerItems.add(new LabeledCount(getResources().getString(R.string.menu_report_problem),
                navMenuIcons.getResourceId(3, -1)));
        drawerItems.add(new LabeledCount(getResources().getString(R.string.menu_UserInfo),
                navMenuIcons.getResourceId(4, -1)));
        drawerItems.add(new LabeledCount(getResources().getString(R.string.menu_how_to),
                navMenuIcons.getResourceId(5, -1)));
        drawerItems.add(new LabeledCount(getResources().getString(R.string.menu_about_appname),
                navMenuIcons.getResourceId(6, -1)));
        drawerItems.add(new LabeledCount(getResources().getString(R.string.menu_emergency_call),
                navMenuIcons.getResourceId(7, -1)));
        drawerItems.add(new LabeledCount(getResources().getString(R.string.menu_share),
                navMenuIcons.getResourceId(8, -1)));

        // Index 9 of the array is the login icon and index 10 the logout icon; exactly one of them
        // is added, so the list ends with ten entries.
        if (!isLoggedIn) {
            drawerItems.add(new LabeledCount(getResources().getString(R.string.login),
                    navMenuIcons.getResourceId(9, -1)));
        } else {
            drawerItems.add(new LabeledCount(getResources().getString(R.string.logout),
                    navMenuIcons.getResourceId(10, -1)));
        }

        // Recycled only after every getResourceId call, since a recycled TypedArray must not be
        // read again.
        navMenuIcons.recycle();

        adapter = new MenuAdapter(getApplicationContext(), drawerItems);

        drawerList.setAdapter(adapter);

        // Enable ActionBar app icon to behave as action to toggle nav drawer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.app_name_title, R.string.app_name_title);

        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer);
        drawerLayout.setDrawerListener(drawerToggle);
        // A recreated activity gets its fragments back from the FragmentManager, so only a fresh
        // start shows the map section.
        if (savedInstanceState == null) {
            // on first time display view for first nav item
            displayView(0);
        }

        // Set after the initial displayView(0), so that call is not treated as a click and
        // isFirstLaunch stays true.
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppServices.getApiClient().unregister(this);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        final Uri url = intent.getData();
        // Intents without data, or with a URI not starting with the OAuth response prefix, are
        // ignored.
        if (url != null && url.toString().startsWith("myapp://oauthresponse")) {
            final String code = url.getQueryParameter("code");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // toggle nav drawer on selecting action bar app icon/title
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Every title goes through bold formatting and is stored in currentTitle before reaching
        // the action bar.
        this.currentTitle = FormatUtils.applyBoldFont(title, this);
        getSupportActionBar().setTitle(this.currentTitle);
    }

}
