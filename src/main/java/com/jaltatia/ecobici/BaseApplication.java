/*
 * Keeps app-wide state: a static instance captured when Android constructs the application, an
 * Otto bus that accepts posts from any thread, and the last selected drawer position.
 */
package com.jaltatia.ecobici;

import android.app.Application;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class BaseApplication extends Application {

    private int selectedPosition = 0;
    private Bus bus;

    private static BaseApplication instance;

    public BaseApplication() {
        instance = this;
        bus = new Bus(ThreadEnforcer.ANY);
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public Bus getBus() {
        return this.bus;
    }
}
