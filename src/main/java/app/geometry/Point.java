/*
 * Mutable integer coordinate pair; x and y are public and reassignable.
 */
package app.geometry;

//功能：点的坐标类
public class Point {

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int x;
    public int y;
}
