package com.telnodex.buscaptain.prefs.model;

import com.telnodex.buscaptain.model.StopInfo;

public class BoardingNotification {
    public String key;
    public String routeNumber;
    public StopInfo stop;

    public BoardingNotification(String routeNumber, StopInfo stop) {
        // Key is route number followed by stop code, e.g. "12A" and "345" give "12A345".
        this.key = routeNumber + stop.stopCode;
        this.routeNumber = routeNumber;
        this.stop = stop;
    }

    /**
     * Strips the letter suffix when the route starts with a digit, e.g. "174A" gives "174" and
     * "174" stays "174".
     */
    public String getRouteNumber() {
        // Get route number
        String routeNumber = this.routeNumber;

        // Check for alphabetical numbers
        String numbers = routeNumber;
        if (routeNumber.matches(".*[a-zA-Z].*")) {

            // Just in case the route number starts with a letter!
            if (Character.isLetter(routeNumber.charAt(0))) {
                // Routes starting with a letter, such as "NR1", are returned whole.
                numbers = routeNumber; // Keep original route number
            }
            else {
                // Iterate through number and return number only part
                for (int num = 0; num < routeNumber.length(); num++) {
                    if (Character.isLetter(routeNumber.charAt(num))) {
                        numbers = routeNumber.substring(0, num);
                        break;
                    }
                }
            }
        }
        return numbers;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BoardingNotification) {
            // Case-insensitive, matching the lookups in AppPreferences.
            return this.key.equalsIgnoreCase(((BoardingNotification)o).key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Case-insensitive, as equals is.
        return this.key.toLowerCase(java.util.Locale.ROOT).hashCode();
    }

}
