/*
 * Holds a radius, an rgntype code and an lnglats array. setLnglats keeps the caller's array
 * reference and getLnglats returns it, so changes made through either reference show through.
 */
package cn.pelvalor.bracelet.model;

public class model {
    int radius;
    int rgntype;
    double[] lnglats;
    public model(){}
    public int getRadius()
    {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getRgntype() {
        return rgntype;
    }

    public void setRgntype(int rgntype) {
        this.rgntype = rgntype;
    }

    public double[] getLnglats() {
        return lnglats;
    }

    public void setLnglats(double[] lnglats) {
        this.lnglats = lnglats;
    }
}
