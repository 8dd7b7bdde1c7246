// Stand-in for REI's Point: an integer screen position.
package me.shedaniel.math;

public final class Point {
    public int x;
    public int y;

    public Point(double x, double y) {
        this.x = (int) x;
        this.y = (int) y;
    }
}
