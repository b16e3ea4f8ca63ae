package com.gardezo.taxiplex.drivers.storage.prefs;

/**
 * Stores the no-GP taximeter calculations as JSON in "calc_nogp_prefs", one key per order id. The GP
 * meter uses CalculationsStorage, a separate file, because both meters key by the same order id.
 */
public class CalculationsStore extends CalculationsStorage {

    private static CalculationsStore sInstance;
    public static CalculationsStore getInstance(){
        synchronized (CalculationsStore.class){
            if (sInstance == null){
                sInstance = new CalculationsStore();
            }
            return sInstance;
        }
    }

    public CalculationsStore() {
        super("calc_nogp_prefs");
    }
}
