/*
 * Builds the card-incidence form from the incidence_card layout and sends the user's email and
 * names. Send first validates the email with FormatUtils and checks for a network. It then builds
 * a user JSON payload through UserPayload and sends it with AuthTask using incidenceType when
 * is_logged is true, or shows a LoginDialog otherwise. onCreateView replaces the base version
 * without calling it, so the inflation and lookups are repeated here, and tfn is not set by this
 * path. onCreate and onDestroy come from the base class.
 */
package com.jaltatia.ecobici.incidence;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.tasks.AuthTask;
import com.jaltatia.ecobici.util.AppServices;
import com.jaltatia.ecobici.util.FormatUtils;
import com.jaltatia.ecobici.util.LoginDialog;
import com.jaltatia.ecobici.util.UiUtils;
import com.jaltatia.ecobici.util.payload.UserPayload;

import org.json.JSONObject;

/**
 * This screen sends the user's data for a card incidence,
 * using the incidence type held in the base class
 *
 */
public class IncidenceCardFragment extends IncidenceCardBaseFragment {
	
	/**
	 * Second-name input, found only in this subclass and passed as the fourth name in the payload.
	 */
	protected EditText sName;
	
	/**
	 * Checks that input data is correct before sending it through the network
	 * @See {@link IncidenceCardBaseFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Needed here because the base onCreateView, which also registers, is not called; the
		// inherited onDestroy unregisters.
		AppServices.getApiClient().register(this);
		
		RelativeLayout tr = (RelativeLayout) inflater.inflate(R.layout.incidence_card, container, false);

		TextView tv = (TextView)tr.findViewById(R.id.incidence_send);
		emailInput = (EditText)tr.findViewById(R.id.id_email);
		nameInput = (EditText)tr.findViewById(R.id.id_name);
		firstNameInput = (EditText)tr.findViewById(R.id.id_first_name);
		sName = (EditText)tr.findViewById(R.id.id_second_name);
		
		//Listener to trigger the network checks and data sending
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A rejected email only sets the error and hint; the network check and payload
				// come after a valid email.
				if(FormatUtils.isValidEmail(emailInput.getText().toString())){
					
					if(UiUtils.isNetworkAvailable(getActivity())){
						UserPayload user = new UserPayload(getActivity());
						// Arguments go in the order email, name, first name, second name, each as
						// typed with no trimming.
						JSONObject payload = user.buildUserJson(user.createUser(emailInput.getText().toString(), nameInput.getText().toString(), firstNameInput.getText().toString(), sName.getText().toString()));
						
						SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
						// is_logged defaults to false, so an absent key shows the login dialog.
						if (settings.getBoolean("is_logged", false)){
							AuthTask at = new AuthTask(getActivity(), payload);
							// incidenceType is a public base field, "INC_LOST" unless changed, and
							// it is read at click time.
							at.execute("", "", incidenceType);
						}else {
							LoginDialog loginDialog = new LoginDialog(getContext(), incidenceType, payload, false);
							loginDialog.show();
							// The flag is read again immediately after show(); if it is true at
							// that moment the payload is also sent here.
							if(getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getBoolean("is_logged", false)){
								AuthTask at = new AuthTask(getActivity(), payload);
								at.execute("", "", incidenceType);
							}
						}
						
					}else{
						// Without a network no payload is built and only the dialog appears.
						UiUtils.showInternetDialog(getActivity());
					}
				}else{
					emailInput.setError(getActivity().getResources().getString(R.string.wrong_email_alert));
					emailInput.setHint(getActivity().getResources().getString(R.string.wrong_email_mg));
				}
			}
		});
				
		return tr;
	}
	
}
