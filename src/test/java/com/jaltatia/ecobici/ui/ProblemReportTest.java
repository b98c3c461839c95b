/*
 * Drives the problem-report screens of MainActivity through clicks, typed text and check boxes,
 * and checks both the form feedback (field errors, alert dialogs, login prompts) and the reports
 * BikeShareServer stores. Each test starts logged out on the screen reached from drawer entry 3,
 * so the first send that passes validation brings up a LoginDialog. The helpers look up the
 * current fragment's view on every call, because Next, Back and the ticket dialog replace the
 * fragment in R.id.container. ticket(n) links the server's n-th stored incident to the dialog
 * showing its ticket number, then checks that the app returns to IncidenceMainFragment.
 */
package com.jaltatia.ecobici.ui;

import static com.jaltatia.ecobici.tasks.StationSyncTest.waitFor;
import static com.jaltatia.ecobici.ui.ShellSupport.idle;
import static com.jaltatia.ecobici.ui.ShellSupport.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.incidence.IncidenceBicycleFragment;
import com.jaltatia.ecobici.incidence.IncidenceMainFragment;
import com.jaltatia.ecobici.util.LoginDialog;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BikeShareServer;

/** Problem reports through the report screens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProblemReportTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server is started before the activity is built and stopped in tearDown, and each
        // test counts stored incidents from zero, as its first ticket(1) expects.
        BikeShareServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No is_logged key, as on a fresh install: not logged in.
        activity.getSharedPreferences("MyPrefsFile", 0).edit().remove("is_logged").commit();
        ListView drawer = activity.getDrawerList();
        // Drawer position 3 opens the report screen; idle() then runs the fragment transaction so
        // that screen() can find its view.
        drawer.performItemClick(null, 3, 3);
        idle();
    }

    @After
    public void tearDown() {
        BikeShareServer.stop();
    }


    /**
     * Looked up on every call, since the fragment in R.id.container changes as a test moves
     * between screens.
     */
    private View screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /**
     * idle() drains the main looper after the click, so fragment changes and dialogs posted by the
     * click are in place before the next assertion.
     */
    private void click(int id) {
        screen().findViewById(id).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((EditText) screen().findViewById(id)).setText(text);
    }

    /**
     * Returns null while the field has no error, which the slot check relies on.
     */
    private CharSequence error(int id) {
        return ((EditText) screen().findViewById(id)).getError();
    }

    private CheckBox box(int id) {
        return (CheckBox) screen().findViewById(id);
    }

    private TextView row(int id) {
        return (TextView) screen().findViewById(id);
    }

    /** Waits for the n-th stored report and its ticket dialog, confirms it; returns the stored report. */
    private JSONObject ticket(int n) throws Exception {
        // The class must be exactly AlertDialog, so a LoginDialog that is still showing does not
        // count; both conditions must hold, meaning the server has stored the n-th incident and
        // the app has shown its result.
        waitFor(() -> BikeShareServer.incidents().size() == n && ShadowDialog.getLatestDialog().getClass() == AlertDialog.class);
        // n counts from 1, so after two earlier reports ticket(3) waits for a third stored
        // incident and reads index 2.
        JSONObject incident = BikeShareServer.incidents().get(n - 1);
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The dialog's message must end with the ticket number the server gave this incident.
        assertTrue(message, message.endsWith(incident.getString("ticketNumber")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the ticket must lead back to IncidenceMainFragment, where the next report in
        // the same test starts.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof IncidenceMainFragment);
        return incident;
    }

    /**
     * Only fits a send that asks for no login, such as one after an earlier login in the same
     * test; otherwise the latest dialog is a LoginDialog and the ticket condition is not met.
     */
    private JSONObject send(int n) throws Exception {
        click(R.id.incidence_send);
        return ticket(n);
    }

    @Test
    public void damagePickerTogglesRowsAndNextCarriesTheValues() {
        // Picked parts fill the rows in click order, so Brakes lands in the first row and Tires in
        // the second.
        click(R.id.inc_bicycle);
        click(R.id.img_brakes);
        click(R.id.img_tires);
        assertEquals("Brakes", row(R.id.inc_item1).getText().toString());
        assertEquals("Tires", row(R.id.inc_item2).getText().toString());
        // Clicking Brakes again removes it: Tires moves up to the first row and the second row is
        // hidden.
        click(R.id.img_brakes);
        assertEquals("Tires", row(R.id.inc_item1).getText().toString());
        assertEquals(View.GONE, row(R.id.inc_item2).getVisibility());
        // Clicking a row removes that entry and sets the matching part's tag back to OFF.
        click(R.id.inc_item1);
        assertEquals(View.GONE, row(R.id.inc_item1).getVisibility());
        assertEquals("OFF", screen().findViewById(R.id.img_tires).getTag());

        click(R.id.img_seat);
        click(R.id.img_dirty);
        // Seat and dirty were picked, and the form opens with boxes 1 and 8 checked while boxes 3
        // and 4 stay clear.
        click(R.id.incidence_next);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof IncidenceBicycleFragment);
        assertTrue(box(R.id.checkBox1).isChecked() && box(R.id.checkBox8).isChecked());
        assertFalse(box(R.id.checkBox3).isChecked() || box(R.id.checkBox4).isChecked());

        // Changes to the boxes travel back to the picker on Back: box 1 stays as Seat, box 3 adds
        // Brakes, and clearing box 8 leaves only two rows.
        box(R.id.checkBox8).setChecked(false);
        box(R.id.checkBox3).setChecked(true);
        screen().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("Seat", row(R.id.inc_item1).getText().toString());
        assertEquals("Brakes", row(R.id.inc_item2).getText().toString());
        assertEquals(View.GONE, row(R.id.inc_item3).getVisibility());
    }

    @Test
    public void bicycleFormRefusesEmptyFieldsThenSendsOnceLoggedIn() throws Exception {
        click(R.id.inc_bicycle);
        click(R.id.img_seat);
        click(R.id.incidence_next);
        Dialog before = ShadowDialog.getLatestDialog();
        // With no bicycle id the send only sets the field error and opens no dialog, so the latest
        // dialog is still the one from before.
        click(R.id.incidence_send);
        assertEquals(activity.getString(R.string.empty_bic_id_alert), error(R.id.idbicycle).toString());
        assertSame(before, ShadowDialog.getLatestDialog());

        type(R.id.idbicycle, "B-042");
        // An id is given but no part is checked, so the send stops at the fields_to_fill alert.
        box(R.id.checkBox1).setChecked(false);
        click(R.id.incidence_send);
        assertEquals(activity.getString(R.string.fields_to_fill),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        box(R.id.checkBox3).setChecked(true);
        box(R.id.checkBox9).setChecked(true);
        // The form is now valid but the user is not logged in, so a LoginDialog comes up with its
        // error line hidden.
        click(R.id.incidence_send);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof LoginDialog);
        assertEquals(View.GONE, first.findViewById(R.id.error).getVisibility());
        // A refused password brings up a new LoginDialog with the error line shown, and no
        // incident is stored.
        submit("ana@example.com", "wrong");
        waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.error).getVisibility());
        assertTrue(BikeShareServer.incidents().isEmpty());

        // After a good login the report is stored with the login name as user, and boxes 3 and 9
        // become the failure list Brakes, Other.
        submit("ana@example.com", "bici2016");
        JSONObject incident = ticket(1);
        assertEquals("bicycle", incident.getString("type"));
        assertEquals("ana@example.com", incident.getString("user"));
        JSONObject report = incident.getJSONObject("report");
        assertEquals("B-042", report.getString("plateNumber"));
        assertEquals("[\"Brakes\",\"Other\"]", report.getJSONArray("failure").toString());
    }

    @Test
    public void stationCardUnrecognizedBicycleAndCommentReports() throws Exception {
        click(R.id.inc_station);
        // Sending without a station number sets the field error and sends nothing.
        click(R.id.incidence_send);
        assertEquals(activity.getString(R.string.empty_sta_id_alert), error(R.id.id_station).toString());
        type(R.id.id_station, "27");
        // Checking box 4 unchecks box 2, so only one of them stays checked and the stored failure
        // holds just its label.
        box(R.id.checkBox2).setChecked(true);
        box(R.id.checkBox4).setChecked(true);
        assertFalse(box(R.id.checkBox2).isChecked());
        click(R.id.incidence_send);
        submit("ana@example.com", "bici2016");
        JSONObject station = ticket(1).getJSONObject("report");
        assertEquals("27", station.getString("number"));
        assertEquals("[\"Station is damaged\"]", station.getJSONArray("failure").toString());

        click(R.id.inc_lost);
        // An address with no domain suffix is refused with wrong_email_alert; the full address
        // then passes.
        type(R.id.id_email, "ana@example");
        click(R.id.incidence_send);
        assertEquals(activity.getString(R.string.wrong_email_alert), error(R.id.id_email).toString());
        type(R.id.id_email, "ana@example.com");
        type(R.id.id_name, "Ana");
        // A refused refresh asks for the login again, and the report is sent after it.
        activity.getSharedPreferences("MyPrefsFile", 0).edit().putString("access_token", "old").putString("refresh_token", "old").commit();
        click(R.id.incidence_send);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog);
        submit("ana@example.com", "bici2016");
        JSONObject card = ticket(2);
        assertEquals("lostCard", card.getString("type"));
        assertEquals("Ana", card.getJSONObject("report").getString("name"));

        click(R.id.inc_bicycle_not_rec);
        type(R.id.id_slot, "3");
        // All empty required fields are flagged in one send: slot 3 passes while bicycle and
        // station both get their errors.
        click(R.id.incidence_send);
        assertNull(error(R.id.id_slot));
        assertEquals(activity.getString(R.string.empty_bic_id_alert), error(R.id.id_bicycle).toString());
        assertEquals(activity.getString(R.string.empty_sta_id_alert), error(R.id.id_station).toString());
        type(R.id.id_bicycle, "B-7");
        type(R.id.id_station, "12");
        // No login is asked here, so send(3) clicks and waits for the third stored report at once.
        JSONObject slot = send(3).getJSONObject("report");
        assertEquals("3/B-7/12", slot.getString("slotNumber") + "/" + slot.getString("plateNumber") + "/" + slot.getString("stationNumber"));

        click(R.id.inc_other);
        // A comment of spaces only counts as empty.
        type(R.id.comment, "   ");
        click(R.id.incidence_send);
        assertEquals(activity.getString(R.string.empty_comment_alert), error(R.id.comment).toString());
        type(R.id.comment, "The map is great");
        // failNext with 1 makes the next comment request fail, so the first send ends in the
        // incidence_sent_error alert; the resend becomes the fourth stored report.
        BikeShareServer.failNext("/api/v1/incidences/comment", 1);
        click(R.id.incidence_send);
        waitFor(() -> ShadowDialog.getLatestDialog().getClass() == AlertDialog.class);
        assertEquals(activity.getString(R.string.incidence_sent_error), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        JSONObject comment = send(4);
        assertEquals("The map is great", comment.getJSONObject("report").getString("comment"));
    }
}
