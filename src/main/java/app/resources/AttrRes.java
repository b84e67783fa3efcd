/*
 * Holds four reassignable static ints with consecutive values, attr_a lowest and attr_d highest.
 */
package app.resources;

public abstract class AttrRes {
    public static int attr_a = 2130771997;
    public static int attr_b = 2130771998;
    public static int attr_c = 2130771999;
    public static int attr_d = 2130772000;
}
