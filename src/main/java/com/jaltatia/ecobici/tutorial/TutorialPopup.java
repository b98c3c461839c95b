/*
 * Builds a tutorial popup of swipeable image pages with pagination dots and one help box per page.
 * The constructor runs initialize, which inflates the layout and collects page images from the
 * subclass hooks. It also sizes the popup to the display minus the action bar and status bar,
 * wires the pager, registers the content view and shows page 0. show then plays the incoming
 * animation, lets BasePopup configure the window, and displays it at the bottom. dismiss plays the
 * outgoing animation and closes the window.
 */
package com.jaltatia.ecobici.tutorial;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaltatia.ecobici.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialPopup extends BasePopup {
	protected View rootView;

	private List<Integer> pageImages;
	/**
	 * These are static, so all instances share them and each initialize overwrites the values left
	 * by earlier instances.
	 */
	private static int screenWidth = 0;
	private static int popupHeight = 0;
	/**
	 * Stays 0 when the theme does not resolve actionBarSize, so the popup height then subtracts
	 * only the status bar.
	 */
	private float actionBarHeight;

	private LinearLayout paginationDots;
	private LinearLayout helpBox1;
	private LinearLayout helpBox2;
	private LinearLayout helpBox3;
	private LinearLayout helpBox4;
	private final static String TAG = TutorialPopup.class.toString();
	


	/**
	 * Each page's key object is its ImageView itself, so isViewFromObject can compare by identity
	 * and destroyItem can remove the object directly.
	 */
	class TutorialPagerAdapter extends PagerAdapter {
		private Context context;

		public TutorialPagerAdapter(Context context) {
			this.context = context;
		}

		@Override
		public void destroyItem(View view, int num, Object object) {
			ImageView vImage = (ImageView) object;

			((ViewPager) view).removeView(vImage);

		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public int getCount() {
			// The page count follows whatever addImageIds added, so an empty list gives a pager
			// with no pages.
			return pageImages.size();
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View view) {
		}

		@Override
		public Object instantiateItem(View view, int num) {
			ImageView vImage = null;

			vImage = new ImageView(this.context);

			vImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			vImage.setImageResource(pageImages.get(num));

			((ViewPager) view).addView(vImage, 0);

			return vImage;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable parcelable, ClassLoader loader) {
		}

	}

	private void showPage(int num) {
		try {
			ImageView status = null;
			// The dot row is rebuilt from scratch on every page change. Example: with four pages
			// and num 2, the dots read off, off, on, off.
			paginationDots.removeAllViews();

			status = new ImageView(this.context);
			status.setImageResource(R.drawable.slider_dot_on);
			// Sizes and padding are raw pixels, not dp, so the dots look smaller on denser
			// screens.
			status.setLayoutParams(new ViewGroup.LayoutParams(25, 25));
			status.setPadding(5, 5, 5, 5);

			for (int i = 0; i < pageImages.size(); i++) {
				if (i == num) {
					paginationDots.addView(status);
				} else {
					ImageView dot = new ImageView(context);
					dot.setImageResource(R.drawable.slider_dot_off);
					dot.setPadding(5, 5, 5, 5);
					dot.setLayoutParams(new ViewGroup.LayoutParams(25, 25));

					paginationDots.addView(dot);
				}
			}

			// Each case shows its own box and hides only the neighbouring ones, which matches a
			// swipe of one page. Positions above 3 change only the dots, and any exception, such
			// as a missing box, is caught and logged.
			switch (num) {
				case 0:
					helpBox1.setVisibility(LinearLayout.VISIBLE);
					helpBox2.setVisibility(LinearLayout.GONE);
					break;
				case 1:
					helpBox1.setVisibility(LinearLayout.GONE);
					helpBox2.setVisibility(LinearLayout.VISIBLE);
					helpBox3.setVisibility(LinearLayout.GONE);
					break;
				case 2:
					helpBox2.setVisibility(LinearLayout.GONE);
					helpBox3.setVisibility(LinearLayout.VISIBLE);
					if (helpBox4 != null) {
						helpBox4.setVisibility(LinearLayout.GONE);
					}
					break;
				case 3:
					helpBox3.setVisibility(LinearLayout.GONE);
					helpBox4.setVisibility(LinearLayout.VISIBLE);
					break;
			}

		} catch (Exception ex) {
			Log.e("TutorialPopup", "Error loading page: " + ex.toString());
		}
	}

	/**
	 * Every step runs inside one try block. A failure is logged instead of thrown, and the steps
	 * after it do not run.
	 */
	private void initialize() {
		try {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflated with no parent, because BasePopup later hands it to the PopupWindow as its
			// content view.
			rootView = layoutInflater.inflate(R.layout.tutorial_popup, null);

			pageImages = new ArrayList<Integer>();

			List<Integer> titles = new ArrayList<Integer>();
			List<Integer> descriptions = new ArrayList<Integer>();

			paginationDots = (LinearLayout) rootView
					.findViewById(R.id.tutorial_popup_pagination);
			helpBox1 = (LinearLayout) rootView.findViewById(R.id.help_box1);
			helpBox2 = (LinearLayout) rootView.findViewById(R.id.help_box2);
			helpBox3 = (LinearLayout) rootView.findViewById(R.id.help_box3);
			helpBox4 = (LinearLayout) rootView.findViewById(R.id.help_box4);

			ImageView close = (ImageView) rootView.findViewById(R.id.close_help);
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d(TAG, "dismiss TutorialPopup");
					TutorialPopup.this.dismiss();
				}
			});

			// The hooks fill pageImages before the adapter is created, because getCount and
			// instantiateItem read that list.
			addImageIds(pageImages);

			addTitles(titles);

			addDescriptions(descriptions);

			// Outside and cancel touches do not close this popup; the close image and the pager
			// click listener call dismiss instead.
			setOutsideTouchable(false);

			WindowManager winMan = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);

			Display display = winMan.getDefaultDisplay();
			TypedValue tv = new TypedValue();
			if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			{
			    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
			}
			
			int statusBarHeight = getStatusBarHeight();

			screenWidth = display.getWidth();
			// Example: a display 1920 px high, a 168 px action bar and a 75 px status bar give a
			// popup height of 1677 px.
			popupHeight = (int)(display.getHeight() - actionBarHeight - statusBarHeight);

			this.setWidth(screenWidth);
			this.setHeight(popupHeight);

			TutorialPagerAdapter adapter = new TutorialPagerAdapter(this.context);

			SliderViewPager pager = (SliderViewPager) rootView
					.findViewById(R.id.tutorial_popup_pager);

			pager.setAdapter(adapter);

			pager.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TutorialPopup.this.dismiss();
				}
			});

			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageScrollStateChanged(int state) {
				}

				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				public void onPageSelected(int position) {
					Log.d("onPageSelected", "onPageSelected" + position);
					TutorialPopup.this.showPage(position);
				}
			});

			// Registers the layout with BasePopup, whose configurePopup throws if no content view
			// was set.
			super.setContentView(rootView);
			
			// The page-change listener is not called for the starting page, so the dots and help
			// box for page 0 are set here.
			showPage(0);

		} catch (Exception ex) {
			Log.e("TutorialPopup", "Error loading tutorial: " + ex.toString());
		}
	}

	/**
	 * Constructing the popup menu
	 * 
	 * @param context
	 *            Caller context
	 */
	public TutorialPopup(Context context) {
		super(context);


		// initialize calls the overridable hooks while this constructor is still running, so a
		// subclass's field initializers and constructor body have not run when its hooks execute.
		initialize();
	}

	protected void addImageIds(List<Integer> ids) {

	}

	protected void addTitles(List<Integer> titles) {

	}

	@Override
	public void dismiss() {
		// Starts the outgoing animation on the root view, then closes the window at once without
		// waiting for the animation to end.
		rootView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.outcoming));

		super.dismiss();
		
	}

	protected void addDescriptions(List<Integer> descriptions) {

	}

	public void show() {
		// The animation starts before configurePopup copies the size, background and touch flags
		// into the window.
		rootView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.incoming));
		
		this.configurePopup();

		WindowManager winMan = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		Display display = winMan.getDefaultDisplay();

		int x = (display.getWidth() - TutorialPopup.screenWidth) / 2;
		int y = (display.getHeight() - TutorialPopup.popupHeight) / 2;
		

		// Placed with bottom gravity and zero offsets, at the width and height that initialize
		// computed.
		this.popupWindow.showAtLocation(new View(this.context), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Used to get appropriate StatusBar height for different screen sizes.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform status_bar_height dimension by name. An id of 0 means it was not
		// found, and the method returns 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
}
