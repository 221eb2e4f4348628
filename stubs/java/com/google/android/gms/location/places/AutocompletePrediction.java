// Stand-in for Google Play services' AutocompletePrediction: a gazetteer place that matched a query.
// Primary text is the name, secondary the address; a non-null style is applied to the matched part.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public class AutocompletePrediction {

    private final Place place;
    private final int nameMatch;
    private final int addressMatch;
    private final int matchLength;

    AutocompletePrediction(Place place, int nameMatch, int addressMatch, int matchLength) {
        this.place = place;
        this.nameMatch = nameMatch;
        this.addressMatch = addressMatch;
        this.matchLength = matchLength;
    }

    public String getPlaceId() {
        return place.placeId;
    }

    public CharSequence getFullText(CharacterStyle style) {
        int offset = place.name.length() + 2;
        return styled(place.name + ", " + place.address, style, nameMatch,
                addressMatch < 0 ? -1 : offset + addressMatch);
    }

    public CharSequence getPrimaryText(CharacterStyle style) {
        return styled(place.name, style, nameMatch, -1);
    }

    public CharSequence getSecondaryText(CharacterStyle style) {
        return styled(place.address, style, addressMatch, -1);
    }

    /**
     * Only the first word match in each string is styled, over the trimmed query's length, while
     * the real service may mark several matched substrings.
     */
    private CharSequence styled(String text, CharacterStyle style, int... starts) {
        if (style == null) {
            return text;
        }
        SpannableString styledText = new SpannableString(text);
        for (int start : starts) {
            if (start >= 0) {
                styledText.setSpan(CharacterStyle.wrap(style), start, start + matchLength,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return styledText;
    }
}
