/*
 * Data-free event type, where the class itself is the whole message.
 */
package com.jaltatia.ecobici.event;

public class StatusUpdatedEvent {
    public StatusUpdatedEvent() {
    }
}
