/*
 * Mutable holder for a picture's width and height; both default to 0.
 */
package com.lorratro.lib.http.consts;

public class BitmapInfo {
    public int width;//图片的宽度
    public int height;//图片的高度
}
