package app.resources;

// Resource ids, each named after its own value in hex.
public final class MiscResourceIds {
    /**
     * These are compile-time constants, so other classes inline them and must be recompiled if a
     * value changes.
     */
    public static final int ID_7F120007 = 2131820551;
    public static final int ID_7F120191 = 2131820945;
    public static final int ID_7F12019D = 2131820957;
    public static final int ID_7F12019E = 2131820958;

}
