/*
 * Generic holder pairing a value with an index; -1 means unset.
 */
package app.geometry;

//功能：索引值类
public class IndexedValue<T> {
    public T value;

    public int index = -1;

}
