package com.gardezo.taxiplex.drivers;

public class GeoUtils {
	
	/**
	 * Angles below 180 are returned unchanged; others are mirrored, e.g. 270 gives 90.
	 */
	public static float normalizeAngle(float azimuth) {
		if (azimuth < 180) 
			return azimuth;
		else 
			return 360 - azimuth;
	}

	 public static double distanceMeters(double latitude, double longitude, double latitude2, double longitude2) {
		 final h.a.a.c_2 t = new h.a.a.c_2();

		 final h.a.a.f_2 d = new h.a.a.f_2(latitude, longitude, 0);
		 final h.a.a.f_2 dest = new h.a.a.f_2(latitude2, longitude2, 0);
		 return t.a(h.a.a.b_2.g, d, dest).a();
	}

}
