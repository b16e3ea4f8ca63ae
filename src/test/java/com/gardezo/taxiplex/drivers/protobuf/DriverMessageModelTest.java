/*
 * Builds a DriverMessage with all seven fields set, serialises it to bytes and parses it back. The
 * test checks that each getter returns the value that was set and that the parsed message equals
 * the original. It also checks that the text form quotes the message field and that the generated
 * descriptor carries the Java package option. Finally it confirms that an empty builder reports no
 * message field.
 */
package com.gardezo.taxiplex.drivers.protobuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DriverMessageModelTest {

    @Test
    public void roundTripKeepsEveryFieldAndPrintsThem() throws Exception {
        DriverMessageModel.DriverMessage message = DriverMessageModel.DriverMessage.newBuilder()
                .setDriverID("17").setLat("54.1").setLon("25.2").setMessage("Flat tyre")
                .setIsEmergency(true).setSender("driver").setCmd("logout").build();

        // toByteArray followed by parseFrom is the wire round trip, so any field the schema fails
        // to carry would come back empty here.
        DriverMessageModel.DriverMessage parsed = DriverMessageModel.DriverMessage.parseFrom(message.toByteArray());

        assertEquals("17", parsed.getDriverID());
        assertEquals("54.1", parsed.getLat());
        assertEquals("25.2", parsed.getLon());
        assertEquals("Flat tyre", parsed.getMessage());
        assertTrue(parsed.getIsEmergency());
        assertEquals("driver", parsed.getSender());
        assertEquals("logout", parsed.getCmd());
        // Message equality compares every field at once and catches any field that the single
        // getter checks above miss.
        assertEquals(message, parsed);
        assertTrue(parsed.toString().contains("message: \"Flat tyre\""));
        assertEquals("com.gardezo.taxiplex.drivers.protobuf",
                DriverMessageModel.getDescriptor().getOptions().getJavaPackage());
        assertFalse(DriverMessageModel.DriverMessage.newBuilder().build().hasMessage());
    }
}
