/*
 * Wraps a PopupWindow that subclasses fill with a content view, a size and a background, and then
 * configure with configurePopup before they show it. The constructor adds a touch interceptor that
 * sends outside and cancel touches to dismiss. It reads outsideTouchable at the moment of each
 * touch. configurePopup needs setContentView to have been called first, runs the prepare hook, and
 * only then copies the stored settings into the window.
 */
package com.jaltatia.ecobici.tutorial;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base class for popups backed by a PopupWindow.
 */
public class BasePopup {
	protected Context context;
	protected WindowManager windowManager;

	protected PopupWindow popupWindow;
	protected View contentView;
	protected Drawable background = null;
	/**
	 * The touch interceptor reads this on every touch, but the window's own outside-touch flag
	 * only picks up a change on the next configurePopup.
	 */
	public boolean outsideTouchable = true;

	/**
	 * These stay 0 until setWidth or setHeight is called, and configurePopup passes them to the
	 * window as they are.
	 */
	private int width;
	private int height;

	/**
	 * Construct BasePopup
	 * 
	 * @param context
	 */
	public BasePopup(Context context) {
		this.context = context;

		popupWindow = new PopupWindow(context) {
			public void dismiss() {
				super.dismiss();
			}
		};
		// Outside touches and cancel events close the popup only while outsideTouchable is true.
		// They go through dismiss so a subclass override, such as the exit animation, also runs.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;

				if ((event.getAction() == MotionEvent.ACTION_OUTSIDE)
						&& (outsideTouchable)) {
					BasePopup.this.dismiss();

					consumed = true;
				} else if ((event.getAction() == MotionEvent.ACTION_CANCEL)
						&& (outsideTouchable)) {
					BasePopup.this.dismiss();

					consumed = true;
				}

				return consumed;
			}
		});
		windowManager = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE));
	}

	/**
	 * Hook that configurePopup calls after the content-view check and before any window setting is
	 * applied. It is empty here.
	 */
	protected void prepare() {

	}

	protected void setWidth(int w) {
		width = w;
	}


	public void setContentView(View root) {
		this.contentView = root;
		this.popupWindow.setContentView(root);
	}

	protected void setOutsideTouchable(boolean b) {
		this.outsideTouchable = b;
	}

	protected void configurePopup() {
		if (this.contentView == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}
		prepare();

		// With no background set, an empty BitmapDrawable is installed, so the window always gets
		// a background drawable.
		if (this.background == null) {
			this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			this.popupWindow.setBackgroundDrawable(this.background);
		}

		this.popupWindow.setWidth(width == 0 ? 0 : width);
		this.popupWindow.setHeight(height == 0 ? 0 : height);

		this.popupWindow.setTouchable(true);
		this.popupWindow.setFocusable(true);
		this.popupWindow.setOutsideTouchable(this.outsideTouchable);

		this.popupWindow.setContentView(this.contentView);
	}

	protected void setHeight(int h) {
		height = h;
	}

	protected void dismiss() {
		popupWindow.dismiss();
	}

}
