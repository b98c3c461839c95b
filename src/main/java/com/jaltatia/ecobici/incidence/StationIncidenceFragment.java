/*
 * Shows a station problem form with a station id field and five check boxes, of which at most one
 * stays checked, and sends the choice as an "INC_STA" incidence. On send, an empty id shows a
 * field error. Otherwise NumberReport collects the checked items: an empty selection shows an
 * alert, and a non-empty one is built into a JSON payload with the station id. That payload goes
 * through AuthTask if "is_logged" is set, or to a LoginDialog if not. The fragment registers with
 * the shared API client while its view exists and, in the "ecobicivelo" flavor, reports a screen
 * view to analytics on resume.
 */
package com.jaltatia.ecobici.incidence;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ecobici.BuildConfig;
import com.jaltatia.ecobici.FlavourApplication;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.tasks.AuthTask;
import com.jaltatia.ecobici.util.AppServices;
import com.jaltatia.ecobici.util.LoginDialog;
import com.jaltatia.ecobici.util.UiUtils;
import com.jaltatia.ecobici.util.payload.NumberReport;

import java.util.ArrayList;

import org.json.JSONObject;

public class StationIncidenceFragment extends Fragment {

	private EditText stationIdInput;
	/**
	 * Holds the last station id sent; it is set only just before a payload is built.
	 */
	private String stationId;
	/**
	 * Kept as a field because the send listener passes it to NumberReport.collectCheckedItems
	 * after onCreateView has returned.
	 */
	private RelativeLayout layout;
	private final String incidenceType = "INC_STA";

	public StationIncidenceFragment() {

	}

	/**
	 * Clears the four given boxes; each cleared box fires its own listener with isChecked false,
	 * which does nothing, so the listeners never call one another in a loop.
	 */
	private void clearChecks(CheckBox c1, CheckBox c2, CheckBox c3,
			CheckBox c4) {
		c1.setChecked(false);
		c2.setChecked(false);
		c3.setChecked(false);
		c4.setChecked(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Balanced by the unregister call in onDestroyView, so each built view registers once.
		AppServices.getApiClient().register(this);
		
		layout = (RelativeLayout) inflater.inflate(
				R.layout.incidence_station, container, false);
		TextView send = (TextView) layout.findViewById(R.id.incidence_send);
		stationIdInput = (EditText) layout.findViewById(R.id.id_station);
		//Set this as numeric always
		stationIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		// The flavor checks can override the numeric default: the three flavors in the second
		// branch switch to free text, while "ecobicizaragoza" and every other flavor stay numeric.
		if(BuildConfig.FLAVOR.equals("ecobicizaragoza")) {
			stationIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);	
		}else if(BuildConfig.FLAVOR.equals("ecobicimalmo")
				|| BuildConfig.FLAVOR.equals("ecobicichile")
				|| BuildConfig.FLAVOR.equals("ecobicimex")) {
			stationIdInput.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An id of only spaces counts as empty, and the check boxes are not examined until
				// an id is present.
				if (stationIdInput.getText().toString().trim().equals("")) {
					stationIdInput.setError(getActivity().getResources()
							.getString(R.string.empty_sta_id_alert));
					stationIdInput.setHint(getActivity().getResources()
							.getString(R.string.empty_sta_id_mg));
				} else {
					getActivity().getSharedPreferences("MyPrefsFile",
							Context.MODE_PRIVATE);

					// The number of check boxes to scan comes from the inc_sta_number string
					// resource; Integer.parseInt throws NumberFormatException if that string is
					// not a whole number.
					int numCheckBox = Integer.parseInt(getActivity()
							.getResources().getString(R.string.inc_sta_number));
					String packageName = getActivity().getPackageName();
					new NumberReport(getActivity());
					// The layout, the count, the name "inc_sta_val" and the package name are
					// handed to NumberReport; the size of the returned list decides whether
					// anything is sent.
					ArrayList<String> checkedItems = NumberReport
							.collectCheckedItems(layout, numCheckBox,
									"inc_sta_val", packageName);

					// With no box checked, a cancelable dialog with an OK button asks for the
					// missing fields, and nothing is sent.
					if (checkedItems.size() == 0) {
						new AlertDialog.Builder(getActivity())
								.setMessage(
										getActivity()
												.getResources()
												.getString(
														R.string.fields_to_fill))
								.setCancelable(true)
								.setPositiveButton(
										getActivity().getResources()
												.getString(R.string.ok), null)
								.create().show();
					} else {
						if(UiUtils.isNetworkAvailable(getActivity())){
							// Stored untrimmed, so surrounding spaces pass into the payload.
							stationId = stationIdInput.getText().toString();
							JSONObject payload = NumberReport.buildFailureJson(checkedItems,
									stationId);

							// A missing "is_logged" key counts as logged out, so a fresh
							// preferences file shows the login dialog.
							boolean isLogged = getActivity()
									.getSharedPreferences("MyPrefsFile",
											Context.MODE_PRIVATE).getBoolean(
											"is_logged", false);
							if (isLogged) {
								AuthTask auth = new AuthTask(getActivity(), payload);
								auth.execute("", "", incidenceType);
							} else {
								LoginDialog ld = new LoginDialog(
										getContext(), incidenceType, payload, false);
								ld.show();
								
								// The flag is read again after show(); AuthTask starts here only
								// if it is now true.
								isLogged = getActivity().getSharedPreferences(
										"MyPrefsFile", Context.MODE_PRIVATE)
										.getBoolean("is_logged", false);
								if(isLogged){
									AuthTask auth = new AuthTask(
											getActivity(), payload);
									auth.execute("", "", incidenceType);
								}
							}
						}else{
							// Without a network no payload is built; only the connection dialog
							// appears.
							UiUtils.showInternetDialog(getActivity());
						}
					}
				}
			}
		});

		String fontType = getResources().getString(R.string.font_regular);
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/" + fontType);

		stationIdInput.setTypeface(font);

		// clearChecks takes four boxes, so each listener below passes the other four; e.g.
		// checking c3 clears c1, c2, c4 and c5, leaving exactly one checked. Unchecking a box
		// clears nothing, so zero checked is also possible.
		final CheckBox c1 = (CheckBox) layout.findViewById(R.id.checkBox1);
		c1.setTypeface(font);
		final CheckBox c2 = (CheckBox) layout.findViewById(R.id.checkBox2);
		c2.setTypeface(font);
		final CheckBox c3 = (CheckBox) layout.findViewById(R.id.checkBox3);
		c3.setTypeface(font);
		final CheckBox c4 = (CheckBox) layout.findViewById(R.id.checkBox4);
		c4.setTypeface(font);
		final CheckBox c5 = (CheckBox) layout.findViewById(R.id.checkBox5);
		c5.setTypeface(font);

		c1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					clearChecks(c2, c3, c4, c5);
				}
			}
		});

		c2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					clearChecks(c1, c3, c4, c5);
				}
			}
		});

		c3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					clearChecks(c1, c2, c4, c5);
				}
			}
		});

		c4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					clearChecks(c1, c2, c3, c5);
				}
			}
		});

		c5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					clearChecks(c1, c2, c3, c4);
				}
			}
		});

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}
	

	@Override
	public void onResume(){
		super.onResume();
		// Only this flavor sends analytics; the cast needs the application to be a
		// FlavourApplication, and a null tracker skips the hit.
		if (BuildConfig.FLAVOR.equals("ecobicivelo")) {
			com.google.android.gms.analytics.Tracker tracker = ((FlavourApplication) getActivity()
					.getApplication()).getTracker();
			if(tracker != null){
				tracker.setScreenName(getString(R.string.incidence_station));
				tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
			}
		}
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Undoes the registration made in onCreateView.
		AppServices.getApiClient().unregister(this);
	}

}
