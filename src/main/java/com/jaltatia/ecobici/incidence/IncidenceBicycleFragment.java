/*
 * Builds the bicycle-id form shown after the damage screen, and pre-checks the checkboxes whose
 * numbers arrive in the "failureValues" argument. On send it checks the id and collects the
 * checked boxes through FailureReport into a JSON payload. It then sends the payload with AuthTask
 * when the stored is_logged flag is true, or hands it to a LoginDialog otherwise. The fragment
 * registers with the API client in onCreateView and unregisters in onDestroy. onResume installs a
 * root back-key listener that copies the checked numbers into the IncidenceDamageFragment tagged
 * "InBicycle" and pops the back stack, so it needs res, pkName, mainRl and chkbox_num already set
 * by onCreateView.
 */
package com.jaltatia.ecobici.incidence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.tasks.AuthTask;
import com.jaltatia.ecobici.util.AppServices;
import com.jaltatia.ecobici.util.LoginDialog;
import com.jaltatia.ecobici.util.UiUtils;
import com.jaltatia.ecobici.util.payload.FailureReport;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This screen allows the user to send a bike Id and provide more details about the problem
 *
 */
public class IncidenceBicycleFragment extends Fragment {
	
	/**
	 * res and pkName let checkboxes be found by name at runtime ("checkBox1", "checkBox2", ...)
	 * instead of by fixed ids.
	 */
	private Resources res;
	private String pkName;
	private EditText idBicycle;
	private RelativeLayout mainRl;
	/**
	 * Count of checkboxes, parsed from the inc_bic_number string resource in onCreateView; the
	 * boxes are named checkBox1 to checkBoxN, and the back listener walks the same range.
	 */
	private int chkbox_num;
	private final String type = "INC_BIC";

	/**
	 * Checks that input data is correct before sending it through the network
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Paired with the unregister call in onDestroy.
		AppServices.getApiClient().register(this);
		
		pkName = this.getActivity().getPackageName();
		res = getResources();
		
		// Precondition: arguments must carry this list, as IncidenceDamageFragment sets them; with
		// no argument bundle getArguments() returns null and this line throws.
		final ArrayList<Integer> selectedItems = getArguments().getIntegerArrayList("failureValues");
		
		mainRl = (RelativeLayout) inflater.inflate(R.layout.incidence_bicycle, container, false);
		TextView next = (TextView)mainRl.findViewById(R.id.incidence_send);
		idBicycle = (EditText)mainRl.findViewById(R.id.idbicycle);
		
		//Listener to trigger the network checks and data sending
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes a whitespace-only id count as empty; in that case only the error
				// and hint are set and nothing is sent.
				if(idBicycle.getText().toString().trim().equals("")){
					idBicycle.setError(getActivity().getResources().getString(R.string.empty_bic_id_alert));
					idBicycle.setHint(getActivity().getResources().getString(R.string.empty_bic_id_mg));
				}else{
					
					// Read again from the resource on each click into a local that is separate
					// from the field of the same name.
					int chkbox_num = Integer.parseInt(getActivity().getResources().getString(R.string.inc_bic_number));
					FailureReport failureReport = new FailureReport(getActivity());
					ArrayList<Integer> checkedFailures = failureReport.collectCheckedItems(mainRl, getActivity().getPackageName(), chkbox_num, "inc_bic_val");
					
					// An empty result leads to the fields_to_fill alert below instead of a send.
					if(checkedFailures.size()!=0){
						if(UiUtils.isNetworkAvailable(getActivity())){
							// The id goes into the payload as typed, without the trim used in the
							// emptiness check.
							JSONObject payload = FailureReport.buildFailureJson(checkedFailures, idBicycle.getText().toString());
							
							SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
							// is_logged defaults to false, so an absent key shows the login
							// dialog.
							if (settings.getBoolean("is_logged", false)){
								AuthTask at = new AuthTask(getActivity(), payload);
								at.execute("", "", type);
							}else {
								LoginDialog loginDialog = new LoginDialog(getContext(), type, payload, false);
								loginDialog.show();
								// The dialog sends the report after login. The preference is also
								// read again right after show().
								if(getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getBoolean("is_logged", false)){
									AuthTask at = new AuthTask(getActivity(), payload);
									at.execute("", "", type);
								}
							}
						}else{
							UiUtils.showInternetDialog(getActivity());
						}
					}else{
						AlertDialog alert = new AlertDialog.Builder(getActivity()).setMessage(getActivity().getResources().getString(R.string.fields_to_fill)).setCancelable(true).setPositiveButton(getActivity().getResources().getString(R.string.ok), null).create();
						alert.show();
					}
				}
			}
		});
		
		//Set Custom Font		
		String fontStyle = getResources().getString(R.string.font_regular);
		Typeface tfn = Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + fontStyle);
		
		idBicycle.setTypeface(tfn);
		
		chkbox_num = Integer.parseInt(getActivity().getResources().getString(R.string.inc_bic_number));
		CheckBox chkBox;
		
		// Inclusive range 1..chkbox_num; with a count of 9 it visits checkBox1 to checkBox9, and
		// each one must exist in the layout because the result is used without a null check.
		for (int i=1; i < chkbox_num + 1; i++){
			int checkId = res.getIdentifier("checkBox"+i, "id", pkName);
			chkBox = (CheckBox) mainRl.findViewById(checkId);
			chkBox.setTypeface(tfn);
		}
		
		// Checks each number passed in, e.g. [2, 5, 9] checks checkBox2, checkBox5 and checkBox9;
		// each number needs a matching checkbox.
		for (int i=0; i<selectedItems.size(); i++){
			int checkId = res.getIdentifier("checkBox"+selectedItems.get(i), "id", pkName);
			chkBox = (CheckBox) mainRl.findViewById(checkId);
			chkBox.setChecked(true);
		}
		
		return mainRl;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	
    	// Back on the id field only drops its focus and returns false, so the event still reaches
    	// other listeners.
    	idBicycle.setOnKeyListener(new OnKeyListener(){
    		public boolean onKey(View v, int KeyCode, KeyEvent event) {
    			if(KeyCode == KeyEvent.KEYCODE_BACK) 	idBicycle.clearFocus();
    	    	return false;    	
    		}
    	});
    	
    	// The root must be focusable and focused to receive key events for the back listener set
    	// next.
    	getView().setFocusableInTouchMode(true);
    	getView().requestFocus();
    	getView().setOnKeyListener(createKeyListener());
    }
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    AppServices.getApiClient().unregister(this);
	}
	
	/* 
	 * Listener to save state on the back key event
	 * - Reset the damageFragment
	 * - Add the checked failures to the damageFragment
	 * @return the key listener
	 */
	private OnKeyListener createKeyListener() {
		return new OnKeyListener() {
		    @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
		    	// Acting only on ACTION_UP handles one back press once, although the key sends
		    	// both a down and an up event.
		    	if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
		    		// The damage screen must still be held by the fragment manager under the tag
		    		// "InBicycle"; the result is used without a null check.
		    		IncidenceDamageFragment damageFragment = (IncidenceDamageFragment) getActivity().getSupportFragmentManager().findFragmentByTag("InBicycle");
		    		// Clearing first keeps choices from an earlier visit from piling up before the
		    		// current checks are copied.
		    		damageFragment.reset();
		    		
		    		int checkId;
		    		CheckBox chkBox;
		    		// With boxes 1 and 9 checked the damage screen's list becomes [1, 9]; its next
		    		// onCreateView re-lights the images for values below 9, and its next button
		    		// carries 9 over.
		    		for (int cont=1; cont <= chkbox_num; cont++){
		    			checkId = res.getIdentifier("checkBox"+cont, "id", pkName);
		    			chkBox = (CheckBox) mainRl.findViewById(checkId);

		    			if(chkBox!=null){
		    				if(chkBox.isChecked()){
		    					damageFragment.getSelectedValues().add(cont);					
		    				}
		    			}
		    		}
		    		// Returns to the damage screen; returning true consumes the back press.
		    		getFragmentManager().popBackStack();
		    		return true;
	            }
	           // Other keys and the ACTION_DOWN event are not consumed.
	           return false;
	       }
	    };
	}

}
