// DeviceInfo: the phone's own report for "Где я?" (signal, platform, network, operator, positioning, battery, device), from system properties.
public final class DeviceInfo {
    public static String getSignalStrength() {
        // Gives the raw values without a label, or "" when none of the properties is set.
        return values(new String[]{"com.nokia.mid.networksignal", "com.sonyericsson.net.rssi", "signalstrength"});
    }

    public static String getPlatformInfo() {
        // Each labelled getter returns "" when none of its properties has a value; otherwise it
        // returns "Label: v1, v2".
        return line("Платформа", new String[]{"microedition.platform", "microedition.configuration", "microedition.profiles"});
    }

    public static String getNetworkInfo() {
        return line("Сеть", new String[]{"com.nokia.mid.networkavailability", "com.nokia.mid.networkstatus", "com.nokia.network.access", "com.sonyericsson.net.status", "com.sonyericsson.net.rat"});
    }

    public static String getOperatorInfo() {
        return line("Оператор", new String[]{"com.sonyericsson.net.serviceprovider", "com.nokia.mid.operatorname"});
    }

    public static String getLocationInfo() {
        return line("Геолокация (JSR-179)", new String[]{"microedition.location.version"});
    }

    public static String getPowerInfo() {
        return line("Заряд батареи, %", new String[]{"com.nokia.mid.batterylevel", "batterylevel"});
    }

    public static String getDeviceInfo() {
        // The IMEI is searched under several vendor property names, and every value found is
        // joined.
        String imei = line("IMEI", new String[]{"com.nokia.mid.imei", "com.nokia.IMEI", "com.sonyericsson.imei", "phone.imei", "com.siemens.IMEI", "com.motorola.IMEI", "com.samsung.imei"});
        String locale = line("Язык", new String[]{"microedition.locale"});
        // The separating newline is added only when both parts are non-empty, so a single part has
        // no stray separator.
        return imei.length() == 0 || locale.length() == 0 ? imei + locale : imei + " \n" + locale;
    }

    // the known values among the properties, comma separated
    private static String values(String[] names) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            String value = System.getProperty(names[i]);
            // isEmpty also drops the literal "null". Each value kept is trimmed, and only values
            // after the first get a leading ", ".
            if (!Locator.isEmpty(value)) sb.append(sb.length() == 0 ? "" : ", ").append(value.trim());
        }
        return sb.toString();
    }

    private static String line(String label, String[] names) {
        String value = values(names);
        // E.g. label "Язык" with value "ru-RU" gives "Язык: ru-RU".
        return value.length() == 0 ? "" : label + ": " + value;
    }
}
