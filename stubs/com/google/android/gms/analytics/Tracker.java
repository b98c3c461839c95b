package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' Tracker: only the type the application's getTracker names.
 */
public class Tracker {
}
