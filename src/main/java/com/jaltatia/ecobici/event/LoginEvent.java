/*
 * Field-less event object, so a receiver can tell it apart only by its class.
 */
package com.jaltatia.ecobici.event;

public class LoginEvent {
    public LoginEvent() {
    }
}
