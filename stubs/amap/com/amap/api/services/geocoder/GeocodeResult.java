// Stand-in for the AMap search SDK's geocoding result: the app asks for no geocoding, so it holds nothing.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
