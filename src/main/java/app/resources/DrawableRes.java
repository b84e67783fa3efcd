/*
 * Holds eight reassignable static ints, drawable_a to drawable_h, rising with the letter.
 */
package app.resources;

public abstract class DrawableRes {
    public static int drawable_a = 2130837529;
    public static int drawable_b = 2130837530;
    public static int drawable_c = 2130837531;
    public static int drawable_d = 2130837532;
    /**
     * drawable_d is 2130837532 and drawable_e is 2130837534, the only gap in an otherwise
     * consecutive run.
     */
    public static int drawable_e = 2130837534;
    public static int drawable_f = 2130837535;
    public static int drawable_g = 2130837536;
    public static int drawable_h = 2130837537;
}
