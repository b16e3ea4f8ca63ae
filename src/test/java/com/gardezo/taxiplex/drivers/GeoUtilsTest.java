package com.gardezo.taxiplex.drivers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoUtilsTest {

    @Test
    public void distanceMetersFollowsTheWgs84Ellipsoid() {
        // One degree of latitude at the equator is 110574 m on WGS84; one degree of longitude there 111319 m.
        assertEquals(110574, GeoUtils.distanceMeters(0, 0, 1, 0), 1);
        assertEquals(111319, GeoUtils.distanceMeters(0, 0, 0, 1), 1);
        assertEquals(0, GeoUtils.distanceMeters(54.6872, 25.2797, 54.6872, 25.2797), 0.001);
    }
}
