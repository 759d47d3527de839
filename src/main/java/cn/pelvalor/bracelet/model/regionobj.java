package cn.pelvalor.bracelet.model;

/**
 * One circular fence: its id, name, radius in metres and centre (raw GPS latitude and longitude).
 */
public class regionobj {
    int id;
    String name;
    /**
     * Metres around the centre lat, lng, which are raw GPS like the positions in location.
     */
    int radius;
    double lat;
    double lng;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getRadius() { return radius; }
    public void setRadius(int radius) { this.radius = radius; }
    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }
    public double getLng() { return lng; }
    public void setLng(double lng) { this.lng = lng; }
}
