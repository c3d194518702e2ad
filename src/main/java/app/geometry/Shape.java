/*
 * Data holder for a region: top-left corner, size, category, label, selection flag, nested contour
 * lists and area.
 */
package app.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * 角点类 标识了 左上角坐标、宽高、轮廓线（有序展示 双层嵌套列表）  面积
 */
public class Shape {
    public double x;
    public double y;
    public double width;
    public double height;
    public String category;
    public String label;
    public boolean selected = false;
    public List<List<Double>> contours = new ArrayList<>();
    public double area = 0;
}
