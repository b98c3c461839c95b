package com.jaltatia.ecobici;

import android.app.Application;

import com.b.a.b;
import com.b.a.i;

public class BaseApplication extends Application {

    private int selectedPosition = 0;
    private b bus;

    /**
     * Set by the constructor when the framework creates the application; null before that.
     */
    private static BaseApplication instance;

    public BaseApplication() {
        instance = this;
        bus = new b(i.a);
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public b getBus() {
        return this.bus;
    }
}
