package app.fido.model;

/**
 * Details about the client device: a protocol version and the platform name.
 */
public abstract class DeviceInfo {

    /**
     * The platform name of the client, `android` by default.
     */
    public final String device;

    /**
     * The protocol version, `1` by default.
     */
    public final int version;

    public DeviceInfo(int version, String device) {
        this.version = version;
        this.device = device;
    }

    public DeviceInfo() {
        // Callers that pass no values get these defaults.
        this(1, "android");
    }

    /**
     * The third argument is ignored; the result equals the two-argument constructor.
     */
    public DeviceInfo(int version, String device, int unused) {
        this(version, device);
    }

}
