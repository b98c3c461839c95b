/*
 * Carries no data; only its class distinguishes it from the other event objects.
 */
package com.jaltatia.ecobici.event;

public class LogoutEvent {
    public LogoutEvent() {
    }
}
