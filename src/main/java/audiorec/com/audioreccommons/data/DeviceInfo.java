/*
 * Lazily created single instance that describes the device as two lines of text. The device name
 * and OS release are read from android.os.Build once, in the constructor.
 */
package audiorec.com.audioreccommons.data;

import android.os.Build;

public class DeviceInfo {

    private static DeviceInfo instance;

    private String deviceName;
    private String osVersion;

    public static DeviceInfo getInstance() {
        if(instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    private DeviceInfo() {
        this.deviceName = buildDeviceName();
        this.osVersion = Build.VERSION.RELEASE;
    }

    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append("Device").append("= ").append(deviceName).append("\n");
        sb.append("Android OS").append("= ").append(osVersion);
        return sb.toString();
    }


    private String buildDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // If the model already starts with the manufacturer, the model alone is used; for example
        // manufacturer "abc" and model "abc Z" give "Abc Z", while model "Z" gives "Abc Z" by
        // joining the two.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Null or empty input gives "". Otherwise only the first character is upper-cased and the rest
     * is kept as is, so "xYz" becomes "XYz".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

}
