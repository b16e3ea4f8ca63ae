/*
 * Static helpers that fold an azimuth into a half-circle value and measure the ellipsoidal
 * distance between two latitude/longitude points.
 */
package com.gardezo.taxiplex.drivers;

public class GeoUtils {
	
	/**
	 * Values below 180 pass through; others become 360 minus the value, so 270 gives 90 and 180
	 * gives 180.
	 */
	public static float normalizeAngle(float azimuth) {
		if (azimuth < 180) 
			return azimuth;
		else 
			return 360 - azimuth;
	}

	 /**
	  * Both points sit at zero elevation on the WGS84 ellipsoid, and the result is in meters.
	  */
	 public static double distanceMeters(double latitude, double longitude, double latitude2, double longitude2) {
		 final org.gavaghan.geodesy.GeodeticCalculator t = new org.gavaghan.geodesy.GeodeticCalculator();

		 final org.gavaghan.geodesy.GlobalPosition d = new org.gavaghan.geodesy.GlobalPosition(latitude, longitude, 0);
		 final org.gavaghan.geodesy.GlobalPosition dest = new org.gavaghan.geodesy.GlobalPosition(latitude2, longitude2, 0);
		 return t.calculateGeodeticMeasurement(org.gavaghan.geodesy.Ellipsoid.WGS84, d, dest).getPointToPointDistance();
	}

}
