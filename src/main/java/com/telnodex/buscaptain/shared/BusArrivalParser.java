/*
 * Turns Bus Arrival API JSON into model objects, timing each arrival against the server's own
 * clock. Both public methods first read the "Date" header, which BusStopRequest stores under
 * "Headers", and take its offset from the device clock. They then read three upcoming buses per
 * service and shift each estimate by that offset. parseNextBus reads only the first service and
 * returns null on any failure. parseAllBuses reads every service, adds empty entries for the
 * stop's routes missing from the reply, then sorts them and moves night routes to the end.
 */
package com.telnodex.buscaptain.shared;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.telnodex.buscaptain.model.Bus;
import com.telnodex.buscaptain.model.BusArrivals;
import com.telnodex.buscaptain.model.StopInfo;

/**
 * Class for parsing information returned from various Bus APIs
 */

public class BusArrivalParser {

    /** Parses information returned from Bus Arrival API for one bus service at a specified bus stop */
    public static BusArrivals parseNextBus(JSONObject response) {
        BusArrivals nextBusArrivals;

        try {
            String dateString = response.getJSONObject("Headers").getString("Date");
            // The header's day and month names are English, whatever the device language is.
            SimpleDateFormat dRFC822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            long diffDateTime;

            try {
                Date serverDate = dRFC822.parse(dateString);
                Date now = new Date();
                // Offset of the device clock from the server's, positive when the device runs
                // ahead; an unreadable date makes the whole result null.
                diffDateTime = now.getTime() - serverDate.getTime();
            } catch (ParseException ex) {
                return null;
            }

            // Only the first service is read; an empty Services array throws JSONException and so
            // gives null.
            JSONObject service = response.getJSONArray("Services").getJSONObject(0);
            String[] nextBusKeys = new String[] { "NextBus", "NextBus2", "NextBus3" };

            List<Bus> busArrivals = new ArrayList<>();

            // All three keys must be present as objects, or the method returns null; the index i,
            // 0 to 2, is passed to Bus as its first argument.
            for (int i = 0; i < nextBusKeys.length; i++) {
                JSONObject nextBus = service.getJSONObject(nextBusKeys[i]);

                String originCode = nextBus.getString("OriginCode");
                String destinationCode = nextBus.getString("DestinationCode");
                // An empty coordinate or visit string becomes 0, because getDouble and getInt
                // throw on an empty string.
                double latitude = nextBus.getString("Latitude").isEmpty() ? 0 : nextBus.getDouble("Latitude");
                double longitude = nextBus.getString("Longitude").isEmpty() ? 0 : nextBus.getDouble("Longitude");
                int visitNumber = nextBus.getString("VisitNumber").isEmpty() ? 0 : nextBus.getInt("VisitNumber");
                String load = nextBus.getString("Load");
                String feature = nextBus.getString("Feature");
                String type = nextBus.getString("Type");
                String estimatedArrival = nextBus.getString("EstimatedArrival");

                // With no estimate, the bus keeps time 0 and the text "-".
                long estimatedTime = 0;
                String estimatedTimeStr = "-";

                if (! estimatedArrival.isEmpty()) {
                    SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
                    try {
                        Date time = iso8601.parse(estimatedArrival);
                        Date now = new Date();
                        // Adding the offset measures the wait on the server clock, so device clock
                        // error cancels out. Example: a device 2 minutes ahead gives an offset of
                        // 120000, and an arrival 10 minutes after server time gives (600000 -
                        // 120000 + 120000) / 60000 = 10. Division truncates, so 9 min 59 s shows
                        // as 9.
                        long mins = (time.getTime() - now.getTime() + diffDateTime) / 1000 / 60;

                        // A wait under one minute, including an estimate already passed, shows
                        // "Arr"; both branches store the arrival moved onto the device clock.
                        if (mins >= 1) {
                            estimatedTime = time.getTime() + diffDateTime;
                            estimatedTimeStr = String.valueOf((int) mins);
                        } else {
                            estimatedTimeStr = "Arr";
                            estimatedTime = time.getTime() + diffDateTime;
                        }

                    } catch (ParseException ex) {
                        return null;
                    }
                }

                Bus bus = new Bus(i, originCode, destinationCode, estimatedTime, latitude, longitude,
                        visitNumber, load, feature, type, estimatedTimeStr);

                busArrivals.add(bus);
            }

            String serviceNo = service.getString("ServiceNo");
            nextBusArrivals = new BusArrivals(serviceNo, busArrivals);
        } catch (JSONException ex) {
            // A missing key or wrong type anywhere, including Services or ServiceNo, gives null
            // rather than a partial result.
            return null;
        }

        return nextBusArrivals;
    }

    /** Parses information returned from Bus Arrival API for all buses serviced at a specified bus stop */
    public static List<BusArrivals> parseAllBuses(JSONObject response, StopInfo stopInfo) {
        // Filled as services are parsed; every early exit returns it as it stands, neither sorted
        // nor padded with empty routes.
        List<BusArrivals> allBusArrivals = new ArrayList<>();

        try {
            String dateString = response.getJSONObject("Headers").getString("Date");
            SimpleDateFormat dRFC822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            long diffDateTime;

            try {
                Date serverDate = dRFC822.parse(dateString);
                Date now = new Date();
                diffDateTime = now.getTime() - serverDate.getTime();
            } catch (ParseException ex) {
                // An unreadable server date gives an empty list.
                return allBusArrivals;
            }

            ArrayList<String> busNumbers = new ArrayList<>();

            for (String serviceNoStr : stopInfo.getRoutes().keySet()) {
                // Keeps the text before the first dash and skips duplicates, so the keys "12-1"
                // and "12-2" both give "12".
                String serviceNo = serviceNoStr.split("-")[0];

                if (! busNumbers.contains(serviceNo)) {
                    busNumbers.add(serviceNo);
                }
            }

            JSONArray services = response.getJSONArray("Services");

            for (int j = 0; j < services.length(); j++) {
                JSONObject service = services.getJSONObject(j);
                String[] nextBusKeys = new String[]{"NextBus", "NextBus2", "NextBus3"};

                List<Bus> busArrivals = new ArrayList<>();

                for (int i = 0; i < nextBusKeys.length; i++) {
                    JSONObject nextBus = service.getJSONObject(nextBusKeys[i]);

                    String originCode = nextBus.getString("OriginCode");
                    String destinationCode = nextBus.getString("DestinationCode");
                    double latitude = nextBus.getString("Latitude").isEmpty() ? 0 : nextBus.getDouble("Latitude");
                    double longitude = nextBus.getString("Longitude").isEmpty() ? 0 : nextBus.getDouble("Longitude");
                    int visitNumber = nextBus.getString("VisitNumber").isEmpty() ? 0 : nextBus.getInt("VisitNumber");
                    String load = nextBus.getString("Load");
                    String feature = nextBus.getString("Feature");
                    String type = nextBus.getString("Type");
                    String estimatedArrival = nextBus.getString("EstimatedArrival");

                    long estimatedTime = 0;
                    String estimatedTimeStr = "-";

                    if (!estimatedArrival.isEmpty()) {
                        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
                        try {
                            Date time = iso8601.parse(estimatedArrival);
                            Date now = new Date();
                            long mins = (time.getTime() - now.getTime() + diffDateTime) / 1000 / 60;

                            if (mins >= 1) {
                                estimatedTime = time.getTime() + diffDateTime;
                                estimatedTimeStr = String.valueOf((int) mins);
                            } else {
                                estimatedTimeStr = "Arr";
                                estimatedTime = time.getTime() + diffDateTime;
                            }

                        } catch (ParseException ex) {
                            // One unreadable estimate ends parsing; the services already added are
                            // returned, and this one is lost.
                            return allBusArrivals;
                        }
                    }

                    // Crosses this service off the stop's route numbers; whatever is left after
                    // the loop got no reply.
                    busNumbers.remove(service.getString("ServiceNo"));

                    Bus bus = new Bus(i, originCode, destinationCode, estimatedTime, latitude, longitude,
                            visitNumber, load, feature, type, estimatedTimeStr);
                    busArrivals.add(bus);
                }

                String serviceNo = service.getString("ServiceNo");
                BusArrivals busArrival = new BusArrivals(serviceNo, busArrivals);
                allBusArrivals.add(busArrival);
            }

            // Routes the stop serves but the reply left out still appear, each with an empty bus
            // list.
            for (String serviceNoStr : busNumbers) {
                allBusArrivals.add(new BusArrivals(serviceNoStr, new ArrayList<Bus>()));
            }

            // getRouteNumber drops a letter suffix, so "2A" sorts as 2, numerically before "10".
            // Only a route that starts with a letter, such as "NR1", sorts case-insensitively as
            // text, after every numbered route. A route with neither letters nor a parseable number
            // makes parseInt throw.
            Collections.sort(allBusArrivals, new Comparator<BusArrivals>() {

                public int compareBusArrivals(BusArrivals b1, BusArrivals b2) {
                    String ab1 = b1.getRouteNumber();
                    String ab2 = b2.getRouteNumber();

                    boolean hasLetter1 = ab1.matches(".*[a-zA-Z].*");
                    boolean hasLetter2 = ab2.matches(".*[a-zA-Z].*");

                    if (hasLetter1 || hasLetter2) {
                        return b1.getRouteNumber().compareToIgnoreCase(b2.getRouteNumber());
                    } else {
                        // Integer.compare avoids the overflow a subtraction could hit.
                        return Integer.compare(Integer.parseInt(b1.getRouteNumber()),
                                Integer.parseInt(b2.getRouteNumber()));
                    }
                }

                @Override
                public int compare(BusArrivals o1, BusArrivals o2) {
                    return compareBusArrivals(o1, o2);
                }

            });

            List<BusArrivals> nightBuses = new ArrayList<>();

            for (BusArrivals busArrival : allBusArrivals) {
                // Night routes are one digit then "n", such as "3N", or "nr" then one digit; the
                // lowercase copy makes the match case-insensitive. "NR12" and "13N" have more
                // digits and stay where they are.
                if (busArrival.label.toLowerCase().matches("^(\\d{1}[n]{1})$")) {
                    nightBuses.add(busArrival);
                } else if (busArrival.label.toLowerCase().matches("^(nr\\d{1})$")) {
                    nightBuses.add(busArrival);
                }
            }

            // Iterating in sorted order and appending each one keeps the night routes sorted among
            // themselves at the end of the list.
            for (BusArrivals nightBus : nightBuses) {
                allBusArrivals.remove(nightBus);
                allBusArrivals.add(nightBus);
            }
        } catch (JSONException ex) {
            // Return whatever was parsed so far
        }
        
        return allBusArrivals;
    }

}
