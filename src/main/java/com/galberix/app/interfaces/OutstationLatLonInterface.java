/*
 * Supplies a coordinate array and a source address string.
 */
package com.galberix.app.interfaces;

public interface OutstationLatLonInterface {
	double[] getLatLon();
    String getSourceAddress();
}
