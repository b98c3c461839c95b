/*
 * Fills the three TutorialPopup hooks with four entries each: the same drawable for every page
 * image, and the app name for every title and description.
 */
package com.jaltatia.ecobici.tutorial;

import android.content.Context;

import com.jaltatia.ecobici.R;

import java.util.List;

public class DefaultTutorialPopup extends TutorialPopup {

	public DefaultTutorialPopup(Context context) {
		super(context);
	}
	
	@Override
	protected void addImageIds(List<Integer> pageImages) {
		// Four images give the pager four pages and four pagination dots, which matches the
		// positions 0 to 3 that showPage handles.
		pageImages.add(R.drawable.empty);
		pageImages.add(R.drawable.empty);
		pageImages.add(R.drawable.empty);
		pageImages.add(R.drawable.empty);
	}
	
	@Override
	protected void addTitles(List<Integer> titles) {
		titles.add(R.string.app_name);
		titles.add(R.string.app_name);
		titles.add(R.string.app_name);
		titles.add(R.string.app_name);
	}
	
	@Override
	protected void addDescriptions(List<Integer> descriptions) {
		descriptions.add(R.string.app_name);
		descriptions.add(R.string.app_name);
		descriptions.add(R.string.app_name);
		descriptions.add(R.string.app_name);
	}
}
