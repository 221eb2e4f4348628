/*
 * Drives the Search tab through its three kinds of query (service numbers, stop codes, and places
 * or postal codes), checking the header texts, the result rows and where a tap on a row leads. The
 * helpers are shared by every case. type sets the SearchView query without submitting it, moves
 * time on, and waits until either the results list has an adapter or the header shows the
 * no-results string, so each assertion after it reads a settled screen. One case writes a new stop
 * into the Firebase database before searching for it.
 */
package com.telnodex.buscaptain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;

public class SearchJobsTest extends AppRunner {

    /** The Search tab, with the text typed into its search box. */
    MainActivity search(String typed) {
        MainActivity main = startMain(null);
        tapTab(main, R.id.tab_search);
        type(main, typed);
        return main;
    }

    /**
     * Passing false to setQuery changes the text without submitting it. Time is moved on first:
     * half a second after a query is set, the header still reads "Searching..." for it. The wait
     * has two ways to end, so a query that matches nothing, such as "ab" at the end, also ends it.
     */
    static void type(MainActivity main, String typed) {
        ((SearchView) main.findViewById(R.id.searchView)).setQuery(typed, false);
        ArrivalsJobsTest.later(1);
        idleUntil("results for " + typed, () -> results(main).getAdapter() != null
                || text(main, R.id.searchHeaderView).equals(main.getString(R.string.search_results_header_no_results)));
    }

    static ListView results(MainActivity main) {
        return main.findViewById(R.id.searchResultsView);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * performItemClick takes the row's view, position and id, and the index is passed as both
     * position and id. getChildAt counts only laid-out children, so row must be a row on screen.
     */
    static void tap(MainActivity main, int row) {
        ListView list = results(main);
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    @Test
    public void aServiceNumberListsTheMatchingServicesAsTypedAndATapOpensItsRoute() {
        MainActivity main = search("1");
        // The header repeats the typed text on a second line after its fixed wording.
        assertEquals("Found results matching:\n1", text(main, R.id.searchHeaderView));
        assertEquals(main.getString(R.string.search_results_header_bus_svc), text(main, R.id.searchResultsHeader));
        assertEquals(List.of("12"), visibleTexts(results(main)));
        // "nr" finds "NR1", so the match on service numbers ignores case.
        type(main, "nr");
        assertEquals(List.of("NR1"), visibleTexts(results(main)));
        // Typing "1" again puts 12 back as row 0 before the tap.
        type(main, "1");

        tap(main, 0);
        assertTrue(shownFragment(main) instanceof BusDetailsFragment);
        // The fragment swaps at once, but the route's service number fills in later, hence the
        // wait.
        idleUntil("the route of 12", () -> "12".equals(text(main, R.id.serviceNum)));
    }

    @Test
    public void aStopCodeFindsTheStopAndATapOpensItsArrivals() {
        // A service number, then a place, each replaced just as its lookup goes out: their late
        // answers leave the next search alone.
        MainActivity main = startMain(null);
        tapTab(main, R.id.tab_search);
        SearchView box = main.findViewById(R.id.searchView);
        Handler handler = new Handler(Looper.getMainLooper());
        box.setQuery("12", false);
        // The replacement runs exactly 500 ms after "12" was set, and idleFor runs the looper for
        // those 500 ms, so the header is read just as "lebar" has replaced it.
        handler.postDelayed(() -> box.setQuery("lebar", false), 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Searching...\nlebar", text(main, R.id.searchHeaderView));
        handler.postDelayed(() -> box.setQuery("81071", false), 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Searching...\n81071", text(main, R.id.searchHeaderView));
        // Still no adapter while 81071 is pending: neither earlier lookup has filled the list.
        assertNull(results(main).getAdapter());

        // The same text is set again so that type's wait applies; the assertions below then see
        // the 81071 results.
        type(main, "81071");
        assertEquals(main.getString(R.string.search_results_header_bus_stop), text(main, R.id.searchResultsHeader));
        // A stop row reads description, code and road, in that order.
        assertEquals(List.of("Paya Lebar Sq", "81071", "Paya Lebar Rd"), visibleTexts(results(main)));
        tap(main, 0);
        idleUntil("its arrivals", () -> ArrivalsJobsTest.grid(main).getChildCount() > 0);
        assertEquals("Paya Lebar Sq", text(main, R.id.bus_arrivals_bus_stop_description));
        // Service 43's times are compared with what ArrivalsJobsTest.expectedTimes gives for the
        // key "43-1-6".
        assertEquals(ArrivalsJobsTest.expectedTimes("43-1-6", 10, 0), ArrivalsJobsTest.times(ArrivalsJobsTest.cell(main, "43")));

        // A stop by Tanjong Pagar station shows the East-West line.
        FirebaseDatabase.getInstance().getReference().child("BusStop/03011").setValue(Map.of("description", "Tanjong Pagar Stn",
                "stopCode", "03011", "roadName", "Tanjong Pagar Rd", "latitude", 1.2766, "longitude", 103.8453, "routes", Map.of("12-1-1", 1)));
        tapTab(main, R.id.tab_search);
        type(main, "03011");
        ViewGroup lines = results(main).getChildAt(0).findViewById(R.id.train_station_layout);
        assertEquals(1, lines.getChildCount());
        // getCreatedFromResId names the drawable resource the image was built from; here it is the
        // EWL label, the only child of the row's train-station layout.
        assertEquals(R.drawable.label_ewl, shadowOf(((ImageView) lines.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPlaceOrPostalCodeSuggestsPlacesThatLeadToNearbyStopsAndTheirArrivals() {
        MainActivity main = search("409057");
        // A postal code gives one suggestion, with the place's name and its address as the two
        // texts.
        assertEquals(List.of("Paya Lebar Quarter", "10 Paya Lebar Rd, Singapore 409057"), visibleTexts(results(main)));

        type(main, "lebar");
        assertEquals(main.getString(R.string.search_results_header_suggestions), text(main, R.id.searchResultsHeader));
        TextView name = results(main).getChildAt(0).findViewById(R.id.primary_text);
        assertEquals("Paya Lebar Quarter", name.getText().toString());
        // The matched part is bold.
        Spanned styled = (Spanned) name.getText();
        // Asking for every CharacterStyle over the whole text means the count of 1 also rules out
        // any other styling on the name.
        CharacterStyle[] spans = styled.getSpans(0, styled.length(), CharacterStyle.class);
        assertEquals(1, spans.length);
        // The span covers "Lebar" with its capital, while the query was "lebar", so the highlight
        // follows the match regardless of case.
        assertEquals("Lebar", styled.subSequence(styled.getSpanStart(spans[0]), styled.getSpanEnd(spans[0])).toString());
        TextPaint paint = new TextPaint();
        // updateDrawState applies the span to a fresh paint; the bold default typeface on it shows
        // the span's effect, whatever the span's class.
        spans[0].updateDrawState(paint);
        assertEquals(Typeface.DEFAULT_BOLD, paint.getTypeface());

        // The stops near the place, nearest first, with their distances.
        tap(main, 0);
        idleUntil("stops near the place", () -> text(main, R.id.searchHeaderView).startsWith("Found nearby bus stops"));
        assertEquals("Found nearby bus stops for:\nPaya Lebar Quarter", text(main, R.id.searchHeaderView));
        Map<?, ?> stop = (Map<?, ?>) readNode("BusStop/81019");
        float[] metres = new float[1];
        // The expected distance is worked out from the place's point (1.31730, 103.89270) and the
        // stored position of stop 81019, then cut to whole metres by the int cast, giving the "N
        // m" text of the first row.
        Location.distanceBetween(1.31730, 103.89270, (Double) stop.get("latitude"), (Double) stop.get("longitude"), metres);
        assertEquals(List.of("Paya Lebar Stn Exit A", "81019", "Sims Ave", (int) metres[0] + " m"),
                visibleTexts(results(main).getChildAt(0)));
        assertEquals(5, results(main).getAdapter().getCount());

        tap(main, 0);
        idleUntil("its arrivals", () -> "Paya Lebar Stn Exit A".equals(text(main, R.id.bus_arrivals_bus_stop_description)));

        // A place with fewer stops near it than the list holds: the ones found on the widest pass.
        tapTab(main, R.id.tab_search);
        type(main, "eunos park");
        tap(main, 0);
        idleUntil("stops near Eunos Park", () -> text(main, R.id.searchHeaderView).startsWith("Found nearby bus stops"));
        // Eunos Park gets 4 rows where Paya Lebar Quarter got 5, and the nearest, Eunos Int, comes
        // first.
        assertEquals(4, results(main).getAdapter().getCount());
        assertEquals("Eunos Int", visibleTexts(results(main).getChildAt(0)).get(0));

        type(main, "ab");
        assertEquals(main.getString(R.string.search_results_header_no_results), text(main, R.id.searchHeaderView));
    }
}
