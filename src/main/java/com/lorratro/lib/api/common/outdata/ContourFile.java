/*
 * Contour file for a wall: its map standards, height, width and path.
 */
package com.lorratro.lib.api.common.outdata;

import java.util.List;

public class ContourFile {
    public String wallid;
    public List<ContourMapStandard> mapStandard;
    public int height;
    public int width;
    public String path;
}
