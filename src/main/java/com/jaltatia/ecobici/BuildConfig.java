package com.jaltatia.ecobici;

/**
 * Build constants that the Android build would generate; this build has one flavour.
 */
public final class BuildConfig {
    public static final String FLAVOR = "ecobicimex";
}
