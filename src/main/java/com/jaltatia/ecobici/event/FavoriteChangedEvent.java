/*
 * Empty marker with no fields; its type alone tells subscribers that favorites changed.
 */
package com.jaltatia.ecobici.event;

public class FavoriteChangedEvent {
    public FavoriteChangedEvent() {
    }
}
