package app.hardware.bluetooth;

import java.util.HashMap;

/**
 * This class includes a small subset of GATT attributes.
 */
public class GattUuids {
    public static HashMap<String, String> serviceNames = new HashMap();
    /**
     * The characteristic that MileseeySdk reads, writes and subscribes to.
     */
    public static String dataCharUuid = "0000ffb2-0000-1000-8000-00805f9b34fb";
    /**
     * Standard Client Characteristic Configuration descriptor.
     */
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        serviceNames.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        serviceNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        serviceNames.put(GattUuids.dataCharUuid, "Heart Rate Measurement");
        serviceNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
    }
}
