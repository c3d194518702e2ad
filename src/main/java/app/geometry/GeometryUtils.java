/*
 * Basic helpers over integer points: Euclidean distance between two points, and a tolerance-based
 * orientation for a segment.
 */
package app.geometry;

//功能：坐标点线的类
public class GeometryUtils {
    //两点之间的距离
    public final double distance(Point p1, Point p2) {
        int dx = p1.x - p2.x;
        int dy = p1.y - p2.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    //根据前两个点判断线是垂直线、水平线还是其他线
    public final LineType classifyLine(LineSegment line) {
        // Tolerance of 10 units, and vertical is tested first, so (0,0)-(5,3) counts as vertical;
        // the segment needs at least two points.
        double t = 10;
        if (Math.abs(line.points.get(0).x - line.points.get(1).x) < t) {
            return LineType.LINE_TYPE_VERTICAL;
        } else if (Math.abs(line.points.get(0).y - line.points.get(1).y) < t) {
            return LineType.LINE_TYPE_HORIZONTAL;
        }
        return LineType.LINE_TYPE_OTHER;
    }
}
