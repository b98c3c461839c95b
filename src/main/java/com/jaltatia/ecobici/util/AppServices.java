/*
 * Holds one process-wide Otto event bus; ThreadEnforcer.ANY lets any thread post to it or register
 * with it.
 */
package com.jaltatia.ecobici.util;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class AppServices {

    private static final Bus apiClient = new Bus(ThreadEnforcer.ANY);


    public static Bus getApiClient() {
        return apiClient;
    }
}
