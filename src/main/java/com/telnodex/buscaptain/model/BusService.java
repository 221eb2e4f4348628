/*
 * Builds one service direction from a Firebase snapshot whose value is a map of named fields,
 * copying each field into a public field in a single pass.
 */
package com.telnodex.buscaptain.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One direction of a bus service, read from its BusService/&lt;serviceNum&gt;-&lt;direction&gt; node.
 * The keys of routes are the BusRoute keys of the service's stops; their values are not used.
 */
public class BusService {
    public String serviceNum,
            operator,
            originCode,
            destinationCode;
    public int direction;
    public Map<String, Object> routes;

    public BusService(com.google.firebase.database.DataSnapshot dataSnapshot) {
        // Parse Firebase DataSnapshot the same way BusStop does: numbers go through toString and
        // a parse, so both stored numbers and numeric strings work.
        HashMap<String, Object> fields = (HashMap<String, Object>) dataSnapshot.getValue();
        serviceNum = (String) fields.get("serviceNum");
        // Going through toString accepts either a stored number or a numeric string, e.g. 1 or
        // "1". A missing direction throws NullPointerException.
        direction = Integer.parseInt(fields.get("direction").toString());
        operator = (String) fields.get("operator");
        originCode = (String) fields.get("originCode");
        destinationCode = (String) fields.get("destinationCode");
        routes = (Map<String, Object>) fields.get("routes");
    }
}
