/*
 * Immutable holder of a watch's classic and LE addresses, firmware version and name, the four
 * strings PrefsStore saves.
 */
package com.dortetec.swaw.model;

public class WatchInfo {

    public final String classicAddress;
    public final String bleAddress;
    public final String firmwareVersion;
    public final String name;

    public WatchInfo(String classicAddress, String bleAddress, String firmwareVersion, String name) {
        this.classicAddress = classicAddress;
        this.bleAddress = bleAddress;
        this.firmwareVersion = firmwareVersion;
        this.name = name;
    }
}
