package com.jaltatia.ecobici.ui;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.jaltatia.ecobici.util.DirectionsClient;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

import stubserver.BikeShareServer;

@RunWith(RobolectricTestRunner.class)
public class DirectionsClientTest {
    @After
    public void tearDown() {
        BikeShareServer.stop();
    }

    @Test
    public void stepsRunFromOriginToDestination() throws Exception {
        BikeShareServer.start();
        DirectionsClient client = new DirectionsClient();
        Document doc = client.fetchDirections(new LatLng(19.4326, -99.1612), new LatLng(19.4112, -99.1718), "bicycling");
        ArrayList points = client.parseSteps(doc);
        assertEquals(8, points.size());
        assertEquals(19.4326, ((LatLng) points.get(0)).latitude, 1e-6);
        assertEquals(-99.1718, ((LatLng) points.get(7)).longitude, 1e-6);
    }
}
