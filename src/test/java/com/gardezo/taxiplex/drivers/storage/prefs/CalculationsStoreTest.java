/*
 * Round-trips values through the stores the meters keep. Two calculation stores are keyed by the
 * same order id, yet clearing one leaves the other's entry. A rate saved under an order comes back
 * with its prices and minivan flag and is gone after removal. The idle speed store keeps the
 * server's value apart from the one computed locally.
 */
package com.gardezo.taxiplex.drivers.storage.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gardezo.taxiplex.drivers.containers.Rate;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.gardezo.taxiplex.drivers.records.helpers.IdleSpeedStore;
import com.gardezo.taxiplex.drivers.records.helpers.RateStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class CalculationsStoreTest {

    @Test
    public void theMeterStoresKeepTheirOwnFilesAndRoundTrip() {
        // Both meters key by order id, so each keeps its own file.
        CalculationsStore noGp = new CalculationsStore();
        CalculationsStorage gp = new CalculationsStorage();
        noGp.save("5001", "{\"meter\":\"nogp\"}");
        gp.save("5001", "{\"meter\":\"gp\"}");
        assertEquals("{\"meter\":\"nogp\"}", noGp.get("5001"));
        assertEquals("{\"meter\":\"gp\"}", gp.get("5001"));
        noGp.clear();
        assertNull(noGp.get("5001"));
        assertEquals("{\"meter\":\"gp\"}", gp.get("5001"));
        // A value saved under an empty key still reads back as null, as does a null key.
        gp.save("", "{}");
        assertNull(gp.get(""));
        assertNull(gp.get(null));

        RateStore rates = new RateStore();
        // The rate is saved and read back by order id, here 5001.
        rates.saveRate(new Rate("***", 1.2, 2.0, 0.01, 4.0, false, false, true), "5001");
        Rate rate = rates.getRate("5001");
        assertEquals(1.2, rate.getPrice(), 0);
        assertEquals(2.0, rate.getStartPrice(), 0);
        assertEquals(0.01, rate.getIdlePrice(), 0);
        assertEquals(4.0, rate.getPriceMin(), 0);
        assertEquals(true, rate.isMinivan());
        rates.removeRate("5001");
        assertNull(rates.getRate("5001"));

        // The server's idle speed and the one the meters computed last are kept apart.
        IdleSpeedStore idle = new IdleSpeedStore();
        // Before anything is set, the server idle speed reads 0 and the log limit reads 5.
        assertEquals(0, idle.getServerSpeedForIdle(), 0);
        assertEquals(5, idle.getMaxOrderLogsCount());
        idle.setServerSpeedForIdle(5);
        idle.setSpeedForIdle(12);
        assertEquals(5, idle.getServerSpeedForIdle(), 0);
        // Setting the server value to 5 and the computed one to 12 shows that the two are read
        // back separately.
        assertEquals(12, idle.getSavedSpeedForIdle(), 0);
    }
}
