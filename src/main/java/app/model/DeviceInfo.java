package app.model;

/**
 * The connected gamepad: its name and address from the scan, the rest from its 0x91 reply.
 */
public class DeviceInfo {

    public String name;
    public String address;
    public String productCode;
    public String serialCode;
    public String firmwareVersion;
    public int deviceType;
    public int profileIndex;
    public int profileType;
    public int profileValue;
}
