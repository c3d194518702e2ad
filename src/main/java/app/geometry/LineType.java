/*
 * Three orientation classes that classifyLine chooses between using a coordinate tolerance.
 */
package app.geometry;

//功能：直线类型，水平线、垂直线、其他线
public enum LineType {
    LINE_TYPE_HORIZONTAL,
    LINE_TYPE_VERTICAL,
    LINE_TYPE_OTHER
}
