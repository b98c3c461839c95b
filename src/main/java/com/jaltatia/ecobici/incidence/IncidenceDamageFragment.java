package com.jaltatia.ecobici.incidence;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.util.AppServices;

import java.util.ArrayList;

/**
 * This screen allows the user to report failures on a bicycle graphically
 *
 */
public class IncidenceDamageFragment extends Fragment {
	
	/**
	 * selectedFailures and selectedNamesList are parallel: index i holds a value and its name.
	 * Removal relies on the name's index, so both must always change together.
	 */
	private ArrayList<Integer> selectedFailures = new ArrayList<Integer>();
	private ArrayList<String> selectedNamesList = new ArrayList<String>();
	/**
	 * Filled from outside by IncidenceBicycleFragment through getSelectedValues(). It is read only
	 * in onCreateView, to restore the images.
	 */
	private ArrayList<Integer> selectedFailuresValues = new ArrayList<Integer>();
	
	/**
	 * Number of visible inc_item rows. The next failure added goes into row inc_item(count+1).
	 */
	private int countSelFailures = 0;
	
	private RelativeLayout mainRl;
	/**
	 * Index i holds the image for failure value i+1.
	 */
	private ImageView[] imageviewArray  = new ImageView[8];
	
    /**
     * When the user clicks on the next button
     * it goes to the next step screen
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        getActivity().setTitle(getActivity().getResources().getString(R.string.report_damage));
		
        AppServices.getApiClient().register(this);
		mainRl = (RelativeLayout) inflater.inflate(R.layout.incidence_report_damage, container, false);
		
		TextView tv = (TextView)mainRl.findViewById(R.id.incidence_next);
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//Failure value 9 has no image; carry it over if it is selected
				if (selectedFailuresValues.contains(9)){
					//Append the value at the end
					selectedFailures.add(selectedFailures.size(), 9);
				}
				
				Bundle args = new Bundle();
				
				// The list itself goes in the bundle, so later changes here can show up on the
				// next screen.
				args.putIntegerArrayList("failureValues", selectedFailures);
				
				IncidenceBicycleFragment inBic = new IncidenceBicycleFragment();
				inBic.setArguments(args);
				
				//Show IncidenceBicycleFragment in the container
				getActivity().getSupportFragmentManager()
						        .beginTransaction()
						        .addToBackStack(null)
						        .replace(R.id.container, inBic)
						        .commit();
				
		        getActivity().setTitle(getResources().getString(R.string.problem_report));
			}
		});
		
		//Image listener for each failure category
		imageviewArray[0] = (ImageView) mainRl.findViewById(R.id.img_seat);
		// Values 1 to 8 must match the inc_bic_item1..8 strings, since toggleDamage looks up the
		// name by value.
		imageviewArray[0].setOnClickListener(createDamageClickListener(imageviewArray[0], mainRl, 1));
		
		imageviewArray[1] = (ImageView) mainRl.findViewById(R.id.img_lights);
		imageviewArray[1].setOnClickListener(createDamageClickListener(imageviewArray[1], mainRl, 2));
		
		imageviewArray[2] = (ImageView) mainRl.findViewById(R.id.img_brakes);
		imageviewArray[2].setOnClickListener(createDamageClickListener(imageviewArray[2], mainRl, 3));
		
		imageviewArray[3] = (ImageView) mainRl.findViewById(R.id.img_tires);
		imageviewArray[3].setOnClickListener(createDamageClickListener(imageviewArray[3], mainRl, 4));
		
		imageviewArray[4] = (ImageView) mainRl.findViewById(R.id.img_speeds);
		imageviewArray[4].setOnClickListener(createDamageClickListener(imageviewArray[4], mainRl, 5));
		
		imageviewArray[5] = (ImageView) mainRl.findViewById(R.id.img_chains);
		imageviewArray[5].setOnClickListener(createDamageClickListener(imageviewArray[5], mainRl, 6));
		
		imageviewArray[6] = (ImageView) mainRl.findViewById(R.id.img_bells);
		imageviewArray[6].setOnClickListener(createDamageClickListener(imageviewArray[6], mainRl, 7));
		
		imageviewArray[7] = (ImageView) mainRl.findViewById(R.id.img_dirty);
		imageviewArray[7].setOnClickListener(createDamageClickListener(imageviewArray[7], mainRl, 8));
		
		//Text listener for each failure category
		TextView inc_item1 = (TextView)mainRl.findViewById(R.id.inc_item1);
		TextView inc_item2 = (TextView)mainRl.findViewById(R.id.inc_item2);
		TextView inc_item3 = (TextView)mainRl.findViewById(R.id.inc_item3);
		TextView inc_item4 = (TextView)mainRl.findViewById(R.id.inc_item4);
		TextView inc_item5 = (TextView)mainRl.findViewById(R.id.inc_item5);
		TextView inc_item6 = (TextView)mainRl.findViewById(R.id.inc_item6);
		TextView inc_item7 = (TextView)mainRl.findViewById(R.id.inc_item7);
		TextView inc_item8 = (TextView)mainRl.findViewById(R.id.inc_item8);
		
		// All eight rows share one kind of listener. A row finds its failure by the text it
		// currently shows.
		inc_item1.setOnClickListener(createItemClickListener(inc_item1, mainRl));
		inc_item2.setOnClickListener(createItemClickListener(inc_item2, mainRl));
		inc_item3.setOnClickListener(createItemClickListener(inc_item3, mainRl));
		inc_item4.setOnClickListener(createItemClickListener(inc_item4, mainRl));
		inc_item5.setOnClickListener(createItemClickListener(inc_item5, mainRl));
		inc_item8.setOnClickListener(createItemClickListener(inc_item8, mainRl));
		inc_item6.setOnClickListener(createItemClickListener(inc_item6, mainRl));
		inc_item7.setOnClickListener(createItemClickListener(inc_item7, mainRl));
		
		// Added the selected imageView
		for (int selectedValue : selectedFailuresValues){
			// Value 9 has no image, so it is skipped. Value n uses imageviewArray[n-1], e.g. 3
			// maps to the brakes image.
			if (selectedValue < 9){
				// toggleDamage flips the state. Restoring works because freshly inflated images
				// start off.
				toggleDamage(imageviewArray[selectedValue-1], mainRl, selectedValue);
			}
		}  
		return mainRl;
	}
	
	/* 
	 * Allows to get a listener on the click of any picture, calling the function toggleDamage on each image click. 
	 * Every listener adds or removes the failure on the selectedFailures arrayList
	 * @param image, layout and failure value
	 * @return View.OnClickListener
	 */
	private OnClickListener createDamageClickListener(final ImageView image, final RelativeLayout mainRl, final int value) {
		return new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	
		    	toggleDamage(image, mainRl, value);
		    	
		    }
		 };
	}
	
	/* 
	 * Remove the failure view when the user clicks on the text next to them
	 * @param failure's text to remove and view
	 * @return View.OnClickListener
	 */
	private OnClickListener createItemClickListener(final TextView item, final View view) {
		return new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	
		    	resetDamageItem(item, view);
		    	
		    }
		 };
	}
	
	/* 
	 * Reset the failure linked to the text clicked
	 * @param view and failure's name
	 */
	private void removeSelectedItem(View view, String damageName) {
		
		// Removes from both lists at the same index to keep them parallel.
		for (int y=0; y < selectedNamesList.size(); y++){
			if(selectedNamesList.get(y).equals(damageName)){
				selectedFailures.remove(y);
				selectedNamesList.remove(y);
			}
		}
						
		//Hide the last visible item
		int lastItemId = getResources().getIdentifier("inc_item"+countSelFailures, "id", getActivity().getPackageName());
		TextView lastItem = ((TextView)view.findViewById(lastItemId));
		lastItem.setVisibility(View.GONE);
		
		countSelFailures -= 1;
		
		//Rewrite the remaining items in order
		for (int p = 0; p < countSelFailures; p++){
			
			int itemId = getResources().getIdentifier("inc_item"+(p+1), "id", getActivity().getPackageName());
			TextView tv = ((TextView)view.findViewById(itemId));
			tv.setText(selectedNamesList.get(p));
		}
	}
	
	/* 
	 * Every image listener call this function to add/remove the selected failure based by its value
	 * @param image, view and failure value
	 */
	private void toggleDamage(ImageView image, View view, int value){

		// The name comes from the string resource inc_bic_item<value>, e.g. 4 gives inc_bic_item4.
		String damageName = getStringResource("inc_bic_item"+value);
		
		try{
			//Depends on the API change the way to set the image on or off 
			if(Build.VERSION.SDK_INT <=  Build.VERSION_CODES.KITKAT){
				//Compare the drawables by their constant state
				Drawable currentDrawable = image.getDrawable(); //Current drawable
				Drawable offDrawable = getActivity().getResources().getDrawable(R.drawable.inc_dot_off);
				if(currentDrawable.getConstantState().equals(offDrawable.getConstantState())){
					
					image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.inc_dot_on));
					
					//Get the id of the next TextView to show
					int nextItemId = getResources().getIdentifier("inc_item"+(countSelFailures+1), "id", getActivity().getPackageName());
					
					//Add the value and failure name at the next free position
					selectedFailures.add(countSelFailures, value);
					selectedNamesList.add(countSelFailures, damageName);
					//Shift add 1 to countSel
					countSelFailures += 1;
					
					//Set visible and their text for the added failure
					TextView tv = ((TextView)view.findViewById(nextItemId));
					tv.setVisibility(View.VISIBLE);
					tv.setText(damageName);
				}else{
					
					image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.inc_dot_off));
					
					removeSelectedItem(view, damageName);
					
				}
				
			}
			//On newer APIs the state of the image is kept in its tag
			if(Build.VERSION.SDK_INT >  Build.VERSION_CODES.KITKAT){
				// Newer APIs keep the state in the tag. Images must start tagged "OFF"; a null tag
				// throws and is caught below.
				if((image.getTag()).equals("OFF")){
					
					image.setTag("ON");
					image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.inc_dot_on));
					
					//Get the id of the next TextView to show
					int nextItemId = getResources().getIdentifier("inc_item"+(countSelFailures+1), "id", getActivity().getPackageName());
	
					//Add the value and failure name at the next free position
					selectedFailures.add(countSelFailures, value);
					selectedNamesList.add(countSelFailures, damageName);
					//Shift add 1 to countSel
					countSelFailures += 1;
					
					//Set visible and their text for the added failure
					TextView tv = ((TextView)view.findViewById(nextItemId));
					tv.setVisibility(View.VISIBLE);
					tv.setText(damageName);
				}else{
					
					image.setTag("OFF");
					image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.inc_dot_off));
										
					removeSelectedItem(view, damageName);
					
				}
			}
			
		}catch(Exception e){
			// Any failure, such as a missing view, tag or resource, is only logged. Steps already
			// done stay applied.
			Log.e("Switch and Process", "Error"+e);
		}
	}
	
	/* 
	 * get the resources string
	 * @param res to search on resources
	 * @return String string resource
	 */
	private String getStringResource(String res){
		String pkName = getActivity().getPackageName();
		
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws
		// Resources.NotFoundException.
		int resId = getResources().getIdentifier(res, "string", pkName);
		return getString(resId);
	}
	
	/* 
	 * Resets the clickable text and the respective image when it's touched
	 * @param selected clickable text and its respective view
	 */
	private void resetDamageItem(TextView tv, View view) {
		
		String imgId = "";
		String failureString = tv.getText().toString();
		
		// The row text is matched against each inc_bic_itemN string to find its image. The tag is
		// set to "OFF" so the newer-API state matches the drawable reset below.
		if (failureString.equals(getResources().getString(R.string.inc_bic_item1))){
			((ImageView) view.findViewById(R.id.img_seat)).setTag("OFF");		
			imgId = "img_seat";
		} else if (failureString.equals(getResources().getString(R.string.inc_bic_item2))){
			((ImageView) view.findViewById(R.id.img_lights)).setTag("OFF");
			imgId = "img_lights";
		} else if (failureString.equals(getResources().getString(R.string.inc_bic_item3))){
			((ImageView) view.findViewById(R.id.img_brakes)).setTag("OFF");
			imgId = "img_brakes";
		} else if (failureString.equals(getResources().getString(R.string.inc_bic_item4))){
			((ImageView) view.findViewById(R.id.img_tires)).setTag("OFF");
			imgId = "img_tires";
		} else if (failureString.equals(getResources().getString(R.string.inc_bic_item5))){
			((ImageView) view.findViewById(R.id.img_speeds)).setTag("OFF");
			imgId = "img_speeds";
		} else if (failureString.equals(getResources().getString(R.string.inc_bic_item6))){
			((ImageView) mainRl.findViewById(R.id.img_chains)).setTag("OFF");
			imgId = "img_chains";
		} else if (failureString.equals(getResources().getString(R.string.inc_bic_item7))){
			((ImageView) view.findViewById(R.id.img_bells)).setTag("OFF");
			imgId = "img_bells";
		} else if (failureString.equals(getResources().getString(R.string.inc_bic_item8))){
			((ImageView) mainRl.findViewById(R.id.img_dirty)).setTag("OFF");
			imgId = "img_dirty";
		}
		
		int id = getResources().getIdentifier(imgId, "id", getActivity().getPackageName());
		ImageView img = (ImageView) view.findViewById(id);
		img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.inc_dot_off));
		
		removeSelectedItem(view, failureString);
	}
	
	/* 
	 * get the selectedFailuresValues Array
	 * @return ArrayList<Integer> selectedFailuresValues
	 */
	public ArrayList<Integer> getSelectedValues(){
		// Returns the live list, not a copy. Callers add to it directly.
		return selectedFailuresValues;
	}
	
	/* 
	 * reset the unsent data when the user is on the Bicycle fragment after go back button pressed
	 */
	public void reset(){
		// Clears every selection list and the row count. Callers refill selectedFailuresValues
		// afterwards.
		countSelFailures = 0;
		
		selectedNamesList.clear();
		selectedFailures.clear();
		selectedFailuresValues.clear();
	}

}
