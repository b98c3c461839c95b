/*
 * Drives the ride-in-progress panel. bindViews finds the chronometer, distance and speed views,
 * shows the route table and writes zero defaults. startTimer restarts the clock from now and
 * reformats every tick as HH:MM:SS, while showDistance and showSpeed format incoming values
 * through FormatUtils. stopTimer returns the elapsed milliseconds and hides the table. The
 * constructor stores nothing, so bindViews must run before any other method.
 */
package com.jaltatia.ecobici.model;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.util.FormatUtils;

/**
 * Controller to update metrics on a view while a ride is in progress
 */
public class RideStatsView
{
    private final String defaultTime = "00:00:00";
    private final String defaultDistance = "0 m";
    private final String defaultSpeed = "0,00 km/h";

    private Chronometer chronometer;
    private TextView distanceView;
    private TextView speedView;
    private TableLayout routeTable;

    public RideStatsView(LayoutInflater inflater, Context context) {}

    public void startTimer() {
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Example: 3,725,000 ms gives 1 hour, then (3,725,000 − 3,600,000) / 60,000 = 2
                // minutes, then 5,000 / 1000 = 5 seconds, shown as 01:02:05.
                long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();

                int hours = (int) (elapsedMillis / (3600 * 1000));
                int minutes = (int) (elapsedMillis - hours * 3600 * 1000) / (60 * 1000);
                int seconds = (int) (elapsedMillis - hours * 3600 * 1000 - minutes * 60 * 1000) / 1000;

                String text;
                // Pads each part to two digits; 100 hours or more prints all of its digits.
                text = (hours < 10) ? "0" + hours : "" + hours;
                text += ":" + ((minutes < 10) ? "0" + minutes : "" + minutes);
                text += ":" + ((seconds < 10) ? "0" + seconds : "" + seconds);

                chronometer.setText(text);
            }
        });
        // Moving the base to now makes every call start counting from zero.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    public void bindViews(View view) {
        routeTable = (TableLayout)view.findViewById(R.id.route_table);
        routeTable.setVisibility(View.VISIBLE);
        chronometer = (Chronometer) view.findViewById(R.id.chronometer);
        distanceView = (TextView) view.findViewById(R.id.distance);
        speedView = (TextView) view.findViewById(R.id.speed);
        chronometer.setText(defaultTime);
        distanceView.setText(defaultDistance);
        speedView.setText(defaultSpeed);
    }

    public void showDistance(Float distance) {
        String formattedDistance = FormatUtils.formatDistance(distance.doubleValue());
        distanceView.setText(formattedDistance);
    }

    public Long stopTimer() {
        // Elapsed time is read before stop(), measured from the base set in startTimer.
        long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
        chronometer.stop();
        routeTable.setVisibility(View.GONE);
        return elapsedMillis;
    }

    public  void showSpeed(Float speed) {
        String formattedSpeed = FormatUtils.formatSpeed(speed.floatValue());
        speedView.setText(formattedSpeed);
    }
}
