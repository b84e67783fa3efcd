/*
 * Holds three reassignable static ints, layout_a to layout_c, in ascending value.
 */
package app.resources;

public abstract class LayoutRes {
    public static int layout_a = 2131427330;
    public static int layout_b = 2131427368;
    public static int layout_c = 2131427380;
}
