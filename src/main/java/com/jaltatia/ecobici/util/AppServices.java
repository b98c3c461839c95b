package com.jaltatia.ecobici.util;

import com.b.a.b;

public class AppServices {

    /**
     * Created once at class load; getApiClient always returns this same instance.
     */
    private static final b apiClient = new b(com.b.a.i.a);


    public static b getApiClient() {
        return apiClient;
    }
}
