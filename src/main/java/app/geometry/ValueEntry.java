package app.geometry;

//功能：映射表 key value
public class ValueEntry {
    /**
     * One pair only; nothing here stops two entries sharing a key.
     */
    public String key;
    public double value;
}
