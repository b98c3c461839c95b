package com.jaltatia.ecobici.incidence;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.util.AppServices;

/**
 * Base for the screens using the incidence_card layout. It contains the common initialization of these screens.
 *
 */
public class IncidenceCardBaseFragment extends Fragment {
	
	protected EditText emailInput, nameInput, firstNameInput;
	/**
	 * Public so callers can set it before the fragment is shown. It is sent as the third argument
	 * to AuthTask.execute.
	 */
	public String incidenceType = "INC_LOST";
	/**
	 * Kept as a field so subclasses can apply the same font to their own inputs.
	 */
	protected Typeface tfn;

	/**
	 * Inflates the card layout and sets the custom font on its inputs
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Register the API listener
		AppServices.getApiClient().register(this);

		//Initializaton
		RelativeLayout tr = (RelativeLayout) inflater.inflate(R.layout.incidence_card, container, false);
		// These three ids must exist in incidence_card, since the font is set on them without null
		// checks.
		emailInput = (EditText)tr.findViewById(R.id.id_email);
		nameInput = (EditText)tr.findViewById(R.id.id_name);
		firstNameInput = (EditText)tr.findViewById(R.id.id_first_name);
		
		//Set Custom Font
		String fontStyle = getResources().getString(R.string.font_regular);
		tfn = Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + fontStyle);
		
		emailInput.setTypeface(tfn);
		nameInput.setTypeface(tfn);
		firstNameInput.setTypeface(tfn);
		
		return tr;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
    }
	/*
	 * Unregister the API Client listener
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Pairs with the register call in onCreateView.
	    AppServices.getApiClient().unregister(this);
	}
}
