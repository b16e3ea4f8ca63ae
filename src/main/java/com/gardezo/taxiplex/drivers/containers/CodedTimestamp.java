/*
 * Immutable record of a name, a code and a long timestamp, set once in the constructor and read
 * back only through getters.
 */
package com.gardezo.taxiplex.drivers.containers;

public class CodedTimestamp {
    private String code;
    private String name;
    private long timestamp;

    public CodedTimestamp(String aName, String aCode, long aTimestamp) {
        this.code = aCode;
        this.name = aName;
        this.timestamp = aTimestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }
}
