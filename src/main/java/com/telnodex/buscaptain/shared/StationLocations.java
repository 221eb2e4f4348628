/*
 * Holds fixed latitude and longitude points for train stations, grouped into one map per line, and
 * finds which lines have a station near a given bus stop. Each line map is keyed by station name
 * and filled once, when the class loads, through createLocation. linesByLabel ties each line map
 * to a label key. findNearbyLines returns the label of every line that has at least one station
 * closer to the bus stop than a distance read from the app's integer resources.
 */
package com.telnodex.buscaptain.shared;

import android.content.Context;
import android.location.Location;

import com.telnodex.buscaptain.R;

import java.util.ArrayList;
import java.util.HashMap;

public class StationLocations {

    /**
     * The double-brace form makes an anonymous HashMap subclass whose instance block runs these
     * put calls while the static field is initialized. createLocation is static, so it can be
     * called at that point. Each put builds a fresh Location, so a station listed on several lines
     * has a separate object in each map.
     */
    private static HashMap<String, Location> eastWestLine = new HashMap<String, Location>() {{
        put("Pasir Ris", createLocation(1.37308446467574, 103.949283957481));
        put("Tampines", createLocation(1.35323637239916, 103.945193588734));
        put("Simei", createLocation(1.3431843, 103.9533524));
        put("Tanah Merah", createLocation(1.32725287759321, 103.946505188942));
        put("Bedok", createLocation(1.32400827330273, 103.930090069771));
        put("Kembangan", createLocation(1.3210354, 103.9129855));
        put("Eunos", createLocation(1.31975005891568, 103.902817368507));
        put("Paya Lebar", createLocation(1.3181731, 103.8931053));
        put("Aljunied", createLocation(1.3164614, 103.882927));
        put("Kallang", createLocation(1.31145617333513, 103.871288001537));
        put("Lavender", createLocation(1.30720061903501, 103.863005340099));
        put("Bugis", createLocation(1.300693, 103.856239));
        put("City Hall", createLocation(1.29310756353208, 103.852685876191));
        put("Raffles Place", createLocation(1.283881, 103.851532));
        put("Tanjong Pagar", createLocation(1.2764, 103.8458));
        put("Outram Park", createLocation(1.28140167032017, 103.839230239391));
        put("Tiong Bahru", createLocation(1.28574039553119, 103.827138841152));
        put("Redhill", createLocation(1.2897093253727, 103.816782298503));
        put("Queenstown", createLocation(1.29459212289639, 103.806080818176));
        put("Commonwealth", createLocation(1.30245702165271, 103.798342645168));
        put("Bunoa Vista", createLocation(1.30700425087768, 103.790640258752));
        put("Dover", createLocation(1.311416, 103.7785974));
        put("Clementi", createLocation(1.3150878, 103.7649216));
        put("Jurong East", createLocation(1.33306941545854, 103.7423224442));
        put("Chinese Garden", createLocation(1.34241129048787, 103.732561469078));
        put("Lakeside", createLocation(1.3442374, 103.7207253));
        put("Boon Lay", createLocation(1.3385419220908, 103.705771565437));
        put("Pioneer", createLocation(1.3376184, 103.6971998));
        put("Joo Koon", createLocation(1.3277419, 103.6778993));
        put("Gul Circle", createLocation(1.319509, 103.660533));
        put("Tuas Crescent", createLocation(1.321032, 103.649075));
        put("Tuas West Road", createLocation(1.329999, 103.639612));
        put("Tuas Link", createLocation(1.340467, 103.636866));
    }};
    /**
     * Tanah Merah is also in eastWestLine at the same point, so a bus stop near it is reported
     * under both label_ewl and label_cgl.
     */
    private static HashMap<String, Location> changiLine = new HashMap<String, Location>() {{
        put("Tanah Merah", createLocation(1.32725287759321, 103.946505188942));
        put("Expo", createLocation(1.3346928, 103.9615886));
        put("Changi Airport", createLocation(1.35686966545481, 103.989100847393));
    }};
    /**
     * Raffles Place, City Hall and Jurong East repeat from eastWestLine with the same coordinates,
     * so a stop near one of them adds both label_ewl and label_nsl.
     */
    private static HashMap<String, Location> northSouthLine = new HashMap<String, Location>() {{
        put("Yew Tee", createLocation(1.397578, 103.747371));
        put("Marsiling", createLocation(1.4325441, 103.7740734));
        put("Khatib", createLocation(1.41734387996383, 103.83299946785));
        put("Kranji", createLocation(1.4252191042439, 103.762046992779));
        put("Braddell", createLocation(1.340713917578, 103.846480250359));
        put("Admiralty", createLocation(1.4406681, 103.8009639));
        put("Sembawang", createLocation(1.44912347544378, 103.820020258427));
        put("Yio Chu Kang", createLocation(1.38225496784933, 103.844790458679));
        put("Bukit Gombak", createLocation(1.35883525637285, 103.751814365387));
        put("Raffles Place", createLocation(1.283881, 103.851532));
        put("Marina Bay", createLocation(1.27618071003229, 103.854838013649));
        put("Jurong East", createLocation(1.33306941545854, 103.7423224442));
        put("Dhoby Ghaut", createLocation(1.29893350713177, 103.845525383949));
        put("Novena", createLocation(1.32000211966828, 103.843395709991));
        put("Yishun", createLocation(1.4294414, 103.8350168));
        put("Somerset", createLocation(1.300682, 103.8384427));
        put("Choa Chu Kang", createLocation(1.38528229873054, 103.744304180145));
        put("Newton", createLocation(1.31256899825131, 103.837848901749));
        put("Bukit Batok", createLocation(1.34913915547087, 103.749691259146));
        put("Toa Payoh", createLocation(1.33320268279708, 103.847630989552));
        put("Bishan", createLocation(1.35060317632664, 103.848221004009));
        put("Ang Mo Kio", createLocation(1.36973396260526, 103.849817463197));
        put("City Hall", createLocation(1.29310756353208, 103.852685876191));
        put("Orchard", createLocation(1.3042924, 103.8324935));
        put("Woodlands", createLocation(1.43701233637946, 103.786484000005));
        put("Marina South Pier", createLocation(1.27176018143951, 103.862725049257));
    }};
    /**
     * Dhoby Ghaut, Outram Park and Punggol also appear in other maps, so a stop near one of these
     * adds label_nel together with each other line that lists that station.
     */
    private static HashMap<String, Location> northEastLine = new HashMap<String, Location>() {{
        put("Kovan", createLocation(1.3599561041751, 103.884771466255));
        put("HarbourFront", createLocation(1.26551887022239, 103.82221698761));
        put("Clarke Quay", createLocation(1.28902795372988, 103.847153484821));
        put("Woodleigh", createLocation(1.33913184698146, 103.87038141489));
        put("Dhoby Ghaut", createLocation(1.29893350713177, 103.845525383949));
        put("Punggol", createLocation(1.404705, 103.902222));
        put("Chinatown", createLocation(1.28416097169294, 103.843277692795));
        put("Potong Pasir", createLocation(1.33117321197304, 103.869273662567));
        put("Boon Keng", createLocation(1.319582, 103.86194));
        put("Serangoon", createLocation(1.34997839516945, 103.873425722122));
        put("Little India", createLocation(1.30683593351654, 103.849556744099));
        put("Hougang", createLocation(1.37135761742288, 103.892426490784));
        put("Outram Park", createLocation(1.28140167032017, 103.839230239391));
        put("Farrer Park", createLocation(1.31249391608626, 103.854285478592));
        put("Buangkok", createLocation(1.38251238497285, 103.892962932587));
        put("SengKang", createLocation(1.39174720579605, 103.895435929298));
    }};
    /**
     * The order of the put calls has no effect, because findNearbyLines only asks whether any one
     * station is within range. Dhoby Ghaut, Serangoon, HarbourFront, Bishan and Paya Lebar are
     * shared with other lines.
     */
    private static HashMap<String, Location> circleLine = new HashMap<String, Location>() {{
        put("Dakota", createLocation(1.30803188729827, 103.888226151466));
        put("Mountbatten", createLocation(1.3059787, 103.88311));
        put("Esplanade", createLocation(1.29296711860708, 103.855554163456));
        put("Dhoby Ghaut", createLocation(1.29893350713177, 103.845525383949));
        put("Tai Seng", createLocation(1.33588114451595, 103.8877496791));
        put("Stadium", createLocation(1.30277712760814, 103.875344088301));
        put("Nicoll Highway", createLocation(1.30008924188891, 103.863705396652));
        put("MacPherson", createLocation(1.33588114451595, 103.8877496791));
        put("Promenade", createLocation(1.29163976284636, 103.860658407211));
        put("Bartley", createLocation(1.3429487, 103.8794694));
        put("Haw Par Villa", createLocation(1.28356885509791, 103.781768227927));
        put("Botanic Gardens", createLocation(1.3221831, 103.8147252));
        put("Marymount", createLocation(1.34900375148456, 103.839128568684));
        put("Caldecott", createLocation(1.33749078284302, 103.839662075043));
        put("Bras Basah", createLocation(1.2968375, 103.8505206));
        put("Farrer Road", createLocation(1.3174129, 103.8072898));
        put("Kent Ridge", createLocation(1.2935141498702, 103.78445148468));
        put("Lorong Chuan", createLocation(1.35169989479348, 103.862957060337));
        put("Buona Vista", createLocation(1.30700425087768, 103.790640258752));
        put("Serangoon", createLocation(1.34997839516945, 103.873425722122));
        put("HarbourFront", createLocation(1.26551887022239, 103.82221698761));
        put("Pasir Panjang", createLocation(1.29949394470185, 103.787155151367));
        put("Labrador Park", createLocation(1.27211548656563, 103.802556395531));
        put("Bishan", createLocation(1.35060317632664, 103.848221004009));
        put("Telok Blangah", createLocation(1.27068622111946, 103.809860050678));
        put("Paya Lebar", createLocation(1.3181731, 103.8931053));
        put("Holland Village", createLocation(1.31113171103747, 103.796175420284));
        put("One-North", createLocation(1.29949394470185, 103.787155151367));
    }};
    /**
     * With only two stations, label_cel is returned only for stops near Bayfront or Marina Bay,
     * and both of those stations are also listed in downtownLine and northSouthLine respectively.
     */
    private static HashMap<String, Location> circleExtensionLine = new HashMap<String, Location>() {{
        put("Bayfront", createLocation(1.28288456054345, 103.859531879425));
        put("Marina Bay", createLocation(1.27618071003229, 103.854838013649));
    }};
    /**
     * Several names here, such as Chinatown, Little India, Newton, Bugis and Botanic Gardens, also
     * sit in other maps with the same coordinates, so they add label_dtl alongside those lines'
     * labels.
     */
    private static HashMap<String, Location> downtownLine = new HashMap<String, Location>() {{
        put("Cashew", createLocation(1.36977825756957, 103.764464197463));
        put("Rochor", createLocation(1.30392756, 103.8524389));
        put("Stevens", createLocation(1.320065954, 103.826023));
        put("Chinatown", createLocation(1.28416097169294, 103.843277692795));
        put("Botanic Gardens", createLocation(1.3221831, 103.8147252));
        put("Hillview", createLocation(1.36241491199821, 103.767026849091));
        put("Bukit Panjang", createLocation(1.37841515913196, 103.762119412422));
        put("Sixth Avenue", createLocation(1.330784858, 103.7973205));
        put("Promenade", createLocation(1.29163976284636, 103.860658407211));
        put("Beauty World", createLocation(1.341203563, 103.775819));
        put("Little India", createLocation(1.30683593351654, 103.849556744099));
        put("Downtown", createLocation(1.2791894003085, 103.853335976601));
        put("Newton", createLocation(1.31256899825131, 103.837848901749));
        put("Tan Kah Kee", createLocation(1.325870604, 103.8073309));
        put("King Albert Park", createLocation(1.33567810287861, 103.784027695656));
        put("Bayfront", createLocation(1.28288456054345, 103.859531879425));
        put("Telok Ayer", createLocation(1.28200283760621, 103.848508000374));
        put("Bugis", createLocation(1.300693, 103.856239));
    }};
    /**
     * Bukit Panjang and Choa Chu Kang repeat from downtownLine and northSouthLine, so stops near
     * them get label_bpl together with label_dtl or label_nsl.
     */
    private static HashMap<String, Location> bukitPanjangLine = new HashMap<String, Location>() {{
        put("Keat Hong", createLocation(1.378686, 103.748947));
        put("Teck Whye", createLocation(1.3767151, 103.7536173));
        put("Phoenix", createLocation(1.3786193, 103.757987));
        put("Jelapang", createLocation(1.386814, 103.764671));
        put("Ten Mile Junction", createLocation(1.380287, 103.7601898));
        put("Bukit Panjang", createLocation(1.37841515913196, 103.762119412422));
        put("South View", createLocation(1.38034, 103.7452569));
        put("Fajar", createLocation(1.384729, 103.77108));
        put("Pending", createLocation(1.376264, 103.771294));
        put("Segar", createLocation(1.38775460750407, 103.769623130681));
        put("Bangkit", createLocation(1.380382, 103.772636));
        put("Choa Chu Kang", createLocation(1.38528229873054, 103.744304180145));
        put("Petir", createLocation(1.37776088942778, 103.766638934612));
        put("Senja", createLocation(1.38266254496721, 103.76239836216));
    }};
    /**
     * Punggol is in punggolEastLine, punggolWestLine and northEastLine with the same point, so a
     * stop near it can yield label_pel, label_pwl and label_nel from one call.
     */
    private static HashMap<String, Location> punggolEastLine = new HashMap<String, Location>() {{
        put("Meridian", createLocation(1.3968788, 103.9089859));
        put("Kadaloor", createLocation(1.3997007, 103.9162983));
        put("Punggol", createLocation(1.404705, 103.902222));
        put("Riviera", createLocation(1.3946616, 103.9161965));
        put("Oasis", createLocation(1.40231196804417, 103.912682533264));
        put("Coral Edge", createLocation(1.3938211, 103.9126749));
        put("Damai", createLocation(1.40527223806537, 103.908557295799));
        put("Cove", createLocation(1.39937582696056, 103.905909955502));
    }};
    /**
     * Shares only Punggol with the other maps; the rest of its stations add label_pwl alone.
     */
    private static HashMap<String, Location> punggolWestLine = new HashMap<String, Location>() {{
        put("Sumang", createLocation(1.4081661, 103.8983567));
        put("Punggol", createLocation(1.404705, 103.902222));
        put("Punggol Point", createLocation(1.4168812, 103.9065628));
        put("Nibong", createLocation(1.4117207, 103.9003015));
        put("Sam Kee", createLocation(1.4098762, 103.9049033));
        put("Soo Teck", createLocation(1.405195, 103.8971654));
    }};
    /**
     * Sengkang here has the same coordinates as the Sengkang entry in sengkangWestLine, so a stop
     * near it adds both label_sel and label_swl.
     */
    private static HashMap<String, Location> sengkangEastLine = new HashMap<String, Location>() {{
        put("Kangkar", createLocation(1.3840227, 103.9021917));
        put("Compassvale", createLocation(1.3945385, 103.900394));
        put("Ranggung", createLocation(1.3839188, 103.8974606));
        put("Rumbia", createLocation(1.3916692, 103.9057653));
        put("Sengkang", createLocation(1.39174720579605, 103.895435929298));
        put("Bakau", createLocation(1.3881211, 103.9055221));
    }};
    /**
     * Besides label_swl, a stop near Sengkang also matches northEastLine, which lists the same
     * point under its own key.
     */
    private static HashMap<String, Location> sengkangWestLine = new HashMap<String, Location>() {{
        put("Kupang", createLocation(1.3981986880871, 103.881188035011));
        put("Fernvale", createLocation(1.39199389619835, 103.876140117645));
        put("Farmway", createLocation(1.3971986, 103.8892722));
        put("Cheng Lim", createLocation(1.3962653, 103.8938759));
        put("Renjong", createLocation(1.3866408, 103.8904285));
        put("Tongkang", createLocation(1.3893727, 103.8858684));
        put("Thanggam", createLocation(1.39739426480846, 103.8755017519));
        put("Sengkang", createLocation(1.39174720579605, 103.895435929298));
        put("Layar", createLocation(1.39217086974532, 103.879922032356));
    }};
    /**
     * Must stay below every line map: static fields initialize top to bottom, so declared earlier
     * it would store null values and findNearbyLines would throw when it calls keySet on them.
     */
    private static HashMap<String, HashMap<String, Location>> linesByLabel =
            new HashMap<String, HashMap<String, Location>>() {{
                // These label strings are exactly what findNearbyLines puts in its result; nothing
                // in this class turns them into display text.
                put("label_ewl", eastWestLine);
                put("label_cgl", changiLine);
                put("label_nsl", northSouthLine);
                put("label_nel", northEastLine);
                put("label_ccl", circleLine);
                put("label_cel", circleExtensionLine);
                put("label_dtl", downtownLine);
                put("label_bpl", bukitPanjangLine);
                put("label_pel", punggolEastLine);
                put("label_pwl", punggolWestLine);
                put("label_sel", sengkangEastLine);
                put("label_swl", sengkangWestLine);
            }};

    public static ArrayList<String> findNearbyLines(Context context, Location busStopLocation) {
        ArrayList<String> linesCovered = new ArrayList<>();

        // The limit comes from R.integer.bus_stop_distance_to_train_station and is compared with
        // Location.distanceTo, which gives metres, so the resource value is taken as metres.
        int maxDistance = context.getResources().getInteger(R.integer.bus_stop_distance_to_train_station);

        // HashMap key order is not fixed, so the returned labels come in no particular order and
        // callers should not rely on it.
        for (String line : linesByLabel.keySet()) {
            HashMap<String, Location> lineStations = linesByLabel.get(line);
            for (String station : lineStations.keySet()) {
                Location location = lineStations.get(station);
                // The test is strict: with a limit of 500, a station 499.9 m away counts and one
                // at exactly 500 m does not. busStopLocation must be non-null or distanceTo
                // throws.
                if (busStopLocation.distanceTo(location) < maxDistance) {
                    linesCovered.add(line);
                    // Stops scanning this line at its first close station, so each label is added
                    // at most once even when several of its stations are near the stop.
                    break;
                }
            }
        }

        // Empty when no station on any line is within the limit; a new list is built on each call.
        return linesCovered;
    }

    /**
     * Only latitude and longitude are set, which is all that distanceTo in findNearbyLines reads
     * when it measures the gap to a bus stop.
     */
    private static Location createLocation(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
