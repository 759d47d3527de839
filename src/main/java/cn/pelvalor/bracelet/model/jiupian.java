/*
 * Converts WGS84 coordinates to GCJ-02 and, approximately, back again. transform adds latitude and
 * longitude offsets, built from polynomial-plus-sine series and scaled by the ellipsoid constants
 * a and ee, unless the point lies outside the coverage box. gcj02Decrypt subtracts the offset
 * computed at the encrypted point, so its result is close to the original but not exact.
 */
package cn.pelvalor.bracelet.model;

/*
对GPS采集到的坐标进行的加密的算法
 */
public class jiupian {

    static final double a = 6378245;
    static final double ee = 0.00669342162296594323;
    static final double pi = Math.PI;

    /**
     *  对原始点(WGS84坐标系)进行加密处理得到火星坐标系的坐标 输出的结果为 gps[0]: 纬度 gps[1]: 经度
     */
    public static double[] transform(double x, double y, double[] gps) {
        // x is latitude and y is longitude, and the offsets are computed relative to latitude 35,
        // longitude 105.
        if (!outOfChina(x, y)) {
            double relLon = y - 105.0;
            double relLat = x - 35.0;
            double dLat = transformLat(relLon, relLat);
            double dLon = transformLon(relLon, relLat);
            double radLat = x / 180.0 * pi;
            double magic = Math.sin(radLat);
            magic = 1 - ee * magic * magic;
            double sqrtMagic = Math.sqrt(magic);
            // Turns the series values into degrees by dividing by the meridian radius of curvature
            // for latitude and by the parallel radius (times cos latitude) for longitude.
            dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
            dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
            gps[0] = x + dLat;
            gps[1] = y + dLon;
            return gps;
        } else {
            // Points outside the box pass through unchanged.
            gps[0] = x;
            gps[1] = y;
            return gps;
        }

    }

    /**
     * 计算纬度偏移量
     */
    private static double transformLat(double x, double y) {
        double dLat = -100.0 + 2.0 * x
                + 3.0 * y + 0.2 * y * y
                + 0.1 * x * y
                + 0.2 * Math.sqrt(Math.abs(x));
        dLat += (20.0 * Math.sin(6.0 * x * pi) + 20.0 *
                Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        dLat += (20.0 * Math.sin(y * pi) + 40.0 *
                Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        dLat += (160.0 * Math.sin(y / 12.0 * pi) + 320 *
                Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return dLat;
    }

    /**
     * 计算经度偏移量
     */
    private static double transformLon(double x, double y) {
        double dLon = 300.0 + x + 2.0 * y
                + 0.1 * x * x + 0.1 * x * y + 0.1
                * Math.sqrt(Math.abs(x));
        dLon += (20.0 * Math.sin(6.0 * x * pi) + 20.0 *
                Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        dLon += (20.0 * Math.sin(x * pi) + 40.0 *
                Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        dLon += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 *
                Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return dLon;
    }

    /**
     *对加密后的坐标进行解密
     */
    public static void gcj02Decrypt(double gjLat, double gjLon, double[] gps) {
        // The encrypted point stands in for the unknown original, so the error equals the
        // difference between the offsets at the two points.
        double[] gps84 = transform(gjLat, gjLon,new double[]{gjLat,gjLon});
        double dLon = gps84[1] - gjLon;
        double dLat = gps84[0] - gjLat;
        gps[0] = gjLat - dLat;
        gps[1] = gjLon - dLon;
    }

    /**
     * 判断是否在国内，不在国内则不做偏移
     *
     * @param lat 纬度
     * @param lon 经度
     */
    private static boolean outOfChina(double lat, double lon) {
        // A point counts as out of range if it lies outside longitude 72.004–137.8347 or latitude
        // 0.8293–55.8271, or inside the smaller box of longitude 119.83–121.92 and latitude
        // 21.53–25.32.
        return (lon < 72.004 ||
                lon > 137.8347) ||
                (lat < 0.8293 ||
                        lat > 55.8271)
                || ((lon > 119.829167) &&
                (lon < 121.917462) &&
                (lat > 21.527158) &&
                (lat < 25.316980));

    }
}
