/*
 * Holds one relay sample: its time in UTC seconds, whether the node was online, the switch state
 * (null when unread) and the box serial.
 */
package com.dornevia.whitebox.core.devices.smartrelay;

public class SmartRelayData
{
    public long utc;
    public boolean online;
    public Boolean switchState;
    public String boxSerial;

    public SmartRelayData(long utc, boolean online, Boolean switchState, String boxSerial)
    {
        this.utc = utc;
        this.online = online;
        this.switchState = switchState;
        this.boxSerial = boxSerial;
    }
}
