// GeoPoint: a position in degrees and the distance between two positions.
public final class GeoPoint {
    private final double lat, lon;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    // metres, equirectangular approximation on the mean Earth radius (good for the city distances used here)
    public static double distance(GeoPoint a, GeoPoint b) {
        double radian = Math.PI / 180;
        double x = (b.lon - a.lon) * radian * Math.cos((a.lat + b.lat) / 2 * radian);
        double y = (b.lat - a.lat) * radian;
        return 6371000 * Math.sqrt(x * x + y * y);
    }
}
