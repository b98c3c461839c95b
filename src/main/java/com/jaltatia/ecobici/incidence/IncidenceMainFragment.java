/*
 * Entry screen of the problem report section: it sets the title, turns the website text into a
 * clickable link, and wires five images so that each opens one report form in R.id.container. Each
 * transaction is added to the back stack, so pressing back returns here. Four of the forms are
 * opened through replaceFragment, which also changes the activity title. The damage form is opened
 * inline with the tag "InBicycle" and leaves the title as this screen set it.
 */
package com.jaltatia.ecobici.incidence;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.ecobici.R;

public class IncidenceMainFragment extends Fragment {

	/**
	 * Swaps in the form and sets the title to problem_report; when back pops the transaction, this
	 * fragment's view is built again and onCreateView restores the report_problem title.
	 */
	private void replaceFragment(Fragment newFragment) {
		if (newFragment != null) {
			getActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.addToBackStack(null)
					.replace(R.id.container, newFragment)
					.commit();
			getActivity().setTitle(
					getActivity().getResources().getString(
							R.string.problem_report));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().setTitle(
				getResources().getString(R.string.report_problem));

		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.incidence_main, container, false);

		ImageView damage = (ImageView) layout.findViewById(R.id.inc_bicycle);

		TextView link = (TextView) layout.findViewById(R.id.inc_link);
		// The website string is parsed as HTML, and LinkMovementMethod makes taps on its anchors
		// open them; without it the link would render but not respond.
		link.setText(Html.fromHtml(getString(R.string.website)));
		link.setMovementMethod(LinkMovementMethod.getInstance());
		link.setClickable(true);

		damage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tagged "InBicycle" so it can be found with findFragmentByTag; unlike the other
				// options, this one does not change the title.
				Fragment newFragment = new IncidenceDamageFragment();
				if (newFragment != null) {
					getActivity()
							.getSupportFragmentManager()
							.beginTransaction()
							.addToBackStack(null)
							.replace(R.id.container, newFragment, "InBicycle")
							.commit();
				}
			}
		});

		ImageView station = (ImageView) layout.findViewById(R.id.inc_station);

		station.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment newFragment = new StationIncidenceFragment();
				replaceFragment(newFragment);
			}
		});

		ImageView card = (ImageView) layout.findViewById(R.id.inc_lost);

		card.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment newFragment = new IncidenceCardFragment();
				replaceFragment(newFragment);
			}
		});

		ImageView bicycleNotRecognized = (ImageView) layout
				.findViewById(R.id.inc_bicycle_not_rec);

		bicycleNotRecognized.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment newFragment = new BicycleNotRecognizedFragment();
				replaceFragment(newFragment);
			}
		});

		ImageView comment = (ImageView) layout.findViewById(R.id.inc_other);

		comment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment newFragment = new IncidenceCommentFragment();
				replaceFragment(newFragment);
			}
		});

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Declares that this fragment takes part in the options menu of the host activity.
		setHasOptionsMenu(true);
	}
}
