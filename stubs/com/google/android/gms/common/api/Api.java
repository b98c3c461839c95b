// Stand-in for the Play services Api token (the real library is not here): names an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
