/*
 * Shows a form for reporting a bicycle that a docking slot did not recognize, and sends it as an
 * "INC_UNREC" incidence. When send is tapped, the slot, bicycle and station fields are checked,
 * and the three values are packed into a JSON payload through SlotPayload. The payload goes to
 * AuthTask when the stored "is_logged" flag is set, and to a LoginDialog otherwise. The fragment
 * registers with the shared API client when its view is built and unregisters when the view is
 * destroyed.
 */
package com.jaltatia.ecobici.incidence;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ecobici.BuildConfig;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.tasks.AuthTask;
import com.jaltatia.ecobici.util.AppServices;
import com.jaltatia.ecobici.util.LoginDialog;
import com.jaltatia.ecobici.util.UiUtils;
import com.jaltatia.ecobici.util.payload.SlotPayload;

import org.json.JSONObject;

public class BicycleNotRecognizedFragment extends Fragment {

	private final String TAG = BicycleNotRecognizedFragment.class.getName();
	/**
	 * Incidence code passed both to AuthTask.execute as its third argument and to LoginDialog, so
	 * both send paths carry the same type.
	 */
	private final String incidenceType = "INC_UNREC";
	private EditText slotIdInput, bicycleIdInput, stationIdInput;

	public BicycleNotRecognizedFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		// Paired with the unregister call in onDestroyView; each view rebuild registers again, so
		// the two calls stay balanced while both lifecycle methods run.
		AppServices.getApiClient().register(this);
		
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.incidence_bicycle_not_recognized, container, false);

		TextView send = (TextView) layout.findViewById(R.id.incidence_send);
		
		slotIdInput = (EditText) layout.findViewById(R.id.id_slot);
		bicycleIdInput = (EditText) layout.findViewById(R.id.id_bicycle);
		stationIdInput = (EditText) layout.findViewById(R.id.id_station);

		// For these three flavors the bicycle and station ids accept letters; other flavors, and
		// the slot field in every flavor, keep the input type set in the layout.
		if (BuildConfig.FLAVOR.equals("ecobicimalmo")
				|| BuildConfig.FLAVOR.equals("ecobicichile")
				|| BuildConfig.FLAVOR.equals("ecobicimex")) {
			bicycleIdInput.setInputType(InputType.TYPE_CLASS_TEXT);
			stationIdInput.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each field is checked without stopping early, so all empty fields show their
				// errors at once; trim() makes a field of only spaces count as empty, e.g. "  "
				// fails.
				boolean canSend = true;

				if (slotIdInput.getText().toString().trim().equals("")) {
					slotIdInput.setError(getActivity().getResources()
							.getString(R.string.empty_slot_id_alert));
					slotIdInput.setHint(getActivity().getResources().getString(
							R.string.empty_slot_id_mg));
					canSend = false;
				}
				if (bicycleIdInput.getText().toString().trim().equals("")) {
					bicycleIdInput.setError(getActivity().getResources()
							.getString(R.string.empty_bic_id_alert));
					bicycleIdInput.setHint(getActivity().getResources()
							.getString(R.string.empty_bic_id_mg));
					canSend = false;
				}
				if (stationIdInput.getText().toString().trim().equals("")) {
					stationIdInput.setError(getActivity().getResources()
							.getString(R.string.empty_sta_id_alert));
					stationIdInput.setHint(getActivity().getResources()
							.getString(R.string.empty_sta_id_mg));
					canSend = false;
				}

				if (canSend) {
					if(UiUtils.isNetworkAvailable(getActivity())){
						// The constructed SlotPayload is not kept; the payload itself comes from
						// the static calls below.
						new SlotPayload(getActivity());

						// The values sent are untrimmed, so " 12" reaches the payload with its
						// leading space even though validation trimmed it.
						JSONObject payload = SlotPayload.buildSlotJson(SlotPayload.createSlot(slotIdInput.getText()
								.toString(), bicycleIdInput.getText().toString(),
								stationIdInput.getText().toString()));

						// A missing "is_logged" key counts as logged out, so a fresh preferences
						// file shows the login dialog.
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

							// The flag is read again right after show(); AuthTask is started here
							// only if it is now true, and otherwise this listener sends nothing
							// more.
							isLogged = getActivity().getSharedPreferences(
									"MyPrefsFile", Context.MODE_PRIVATE)
									.getBoolean("is_logged", false);
							if (isLogged) {
								AuthTask auth = new AuthTask(getActivity(),
										payload);
								auth.execute("", "", incidenceType);
							}
						}
					}else{
						// Without a network the payload is never built, and the user only sees the
						// connection dialog.
						UiUtils.showInternetDialog(getActivity());
					}
				}
			}
		});

		String fontType = getResources().getString(R.string.font_regular);
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/" + fontType);

		slotIdInput.setTypeface(font);
		bicycleIdInput.setTypeface(font);
		stationIdInput.setTypeface(font);

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Marks the fragment as taking part in the host's options menu.
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		AppServices.getApiClient().unregister(this);
	}

}
