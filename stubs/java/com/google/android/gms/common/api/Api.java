// Stand-in for Google Play services' Api: names an API a GoogleApiClient is built with. The
// stand-in APIs need no set-up, so it carries nothing.
package com.google.android.gms.common.api;

public final class Api {
}
