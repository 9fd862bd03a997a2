// Stand-in for Play services' GoogleApiClient, named by the app only as a parameter type.
package com.google.android.gms.common.api;

public interface GoogleApiClient {
}
