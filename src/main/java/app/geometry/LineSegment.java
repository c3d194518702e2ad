/*
 * Segment stored as a point list; classifyLine reads only the first two points, and index -1 means
 * unset.
 */
package app.geometry;

import java.util.ArrayList;
import java.util.List;

//功能：线段类（直线）
public class LineSegment {

    public List<Point> points = new ArrayList<>();
    public int index = -1;
    public LineType lineType;
    public double length = 0.0;
}
