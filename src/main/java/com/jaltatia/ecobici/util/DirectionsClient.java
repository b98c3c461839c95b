/*
 * Gets a route from the directions web service as XML and flattens it into a list of LatLng
 * points. fetchDirections downloads the response with HttpDataFetcher and parses it into a DOM
 * Document, and returns null on any failure. parseSteps then walks every step element. For each
 * one it adds the start location, then the points decoded from its encoded polyline, then the end
 * location.
 */
package com.jaltatia.ecobici.util;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DirectionsClient {
    public DirectionsClient() {
    }

    /**
     * Children are searched by name rather than by position because getChildNodes also returns
     * whitespace text nodes. Callers pass the result straight to item, so every child they name
     * must be present.
     */
    private int indexOfChildNamed(NodeList children, String name) {
        for(int i = 0; i < children.getLength(); ++i) {
            if(children.item(i).getNodeName().equals(name)) {
                return i;
            }
        }

        return -1;
    }

    // Decodes an encoded polyline string into LatLng points.
    private ArrayList decodePolyline(String encodedPolyline) {
        ArrayList poly = new ArrayList();
        int index = 0;
        int len = encodedPolyline.length();
        int lat = 0;
        int lng = 0;

        // Each point is two variable-length values, latitude then longitude, so the string must
        // hold complete pairs.
        while (index < len) {
            int chunk;
            int shift = 0;
            int result = 0;

            do {
                // Each character minus 63 gives a 6-bit chunk. The low 5 bits are data, placed
                // least significant first, and a chunk of 32 or more means another chunk follows.
                chunk = encodedPolyline.charAt(index++) - 63;
                result |= (chunk & 31) << shift;
                shift += 5;
            } while(chunk >= 32);

            // The value is a delta added to the running latitude, and its low bit marks a negative
            // number. For example, result 4 gives +2 and result 3 gives ~1, which is -2.
            lat += (result & 1) != 0?~(result >> 1):result >> 1;

            shift = 0;
            result = 0;

            do {
                chunk = encodedPolyline.charAt(index++) - 63;
                result |= (chunk & 31) << shift;
                shift += 5;
            } while(chunk >= 32);

            lng += (result & 1) != 0?~(result >> 1):result >> 1;
            // Coordinates are integers scaled by 100000, so a running latitude of 3845612 becomes
            // 38.45612 degrees.
            poly.add(new LatLng(lat / 100000.0D, lng / 100000.0D));
        }

        return poly;
    }

    public ArrayList parseSteps(Document directionXml) {
        ArrayList polyline = new ArrayList();
        // getElementsByTagName searches the whole document in document order, so the steps of
        // every leg and route are joined into one list.
        NodeList stepsNodes = directionXml.getElementsByTagName("step");
        if(stepsNodes.getLength() > 0) {
            for(int j = 0; j < stepsNodes.getLength(); ++j) {
                Node step = stepsNodes.item(j);
                NodeList stepChildren = step.getChildNodes();
                Node startLocNode = stepChildren.item(this.indexOfChildNamed(stepChildren, "start_location"));
                NodeList startLocChildren = startLocNode.getChildNodes();
                double lat = Double.parseDouble(startLocChildren.item(this.indexOfChildNamed(startLocChildren, "lat")).getTextContent());
                double lng = Double.parseDouble(startLocChildren.item(this.indexOfChildNamed(startLocChildren, "lng")).getTextContent());
                polyline.add(new LatLng(lat, lng));
                Node polylineNode = stepChildren.item(this.indexOfChildNamed(stepChildren, "polyline"));
                NodeList polylineChildren = polylineNode.getChildNodes();
                Node pointsNode = polylineChildren.item(this.indexOfChildNamed(polylineChildren, "points"));
                ArrayList stepPoly = this.decodePolyline(pointsNode.getTextContent());

                for(int k = 0; k < stepPoly.size(); ++k) {
                    polyline.add(stepPoly.get(k));
                }

                Node endLocNode = stepChildren.item(this.indexOfChildNamed(stepChildren, "end_location"));
                NodeList endLocChildren = endLocNode.getChildNodes();
                double endLat = Double.parseDouble(endLocChildren.item(this.indexOfChildNamed(endLocChildren, "lat")).getTextContent());
                double endLng = Double.parseDouble(endLocChildren.item(this.indexOfChildNamed(endLocChildren, "lng")).getTextContent());
                polyline.add(new LatLng(endLat, endLng));
            }
        }

        return polyline;
    }

    public Document fetchDirections(LatLng gp_from, LatLng gp_to, String mode) {
        Document doc = null;
        // The coordinates use Java's default double formatting, and mode is appended exactly as it
        // is passed in.
        String url = "http://maps.googleapis.com/maps/api/directions/xml?origin=" + gp_from.latitude + "," + gp_from.longitude + "&destination=" + gp_to.latitude + "," + gp_to.longitude + "&sensor=false&units=metric&mode=" + mode;

        try {
            HttpDataFetcher fetcher = new HttpDataFetcher();
            // The downloaded text is turned back into UTF-8 bytes for the parser. A null download
            // throws here and ends up in the catch block.
            ByteArrayInputStream in = new ByteArrayInputStream(fetcher.download(url).getBytes("UTF-8"));
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Every external entity lookup gets empty input, so parsing never fetches a referenced
            // DTD or entity.
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            doc = builder.parse(in);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return doc;
    }
}
