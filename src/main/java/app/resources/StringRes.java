/*
 * Holds thirty-four reassignable public static ints, string_a to string_z and string_A to
 * string_H, with no methods or instances.
 */
package app.resources;

/**
 * Fields are not final, so each read fetches the current value and none may appear as a switch
 * case label.
 */
public abstract class StringRes {
    /**
     * Upper-case names come first in the source but follow the lower-case ones by value: string_z
     * is 2131886272, string_A is 2131886280.
     */
    public static int string_A = 2131886280;
    public static int string_B = 2131886287;
    public static int string_C = 2131886288;
    public static int string_D = 2131886289;
    public static int string_E = 2131886290;
    public static int string_F = 2131886291;
    public static int string_G = 2131886306;
    public static int string_H = 2131886315;
    /**
     * Sorted by value the order is a to z then A to H, strictly rising, so every value is
     * distinct.
     */
    public static int string_a = 2131886113;
    public static int string_b = 2131886114;
    public static int string_c = 2131886115;
    public static int string_d = 2131886116;
    public static int string_e = 2131886125;
    public static int string_f = 2131886126;
    public static int string_g = 2131886127;
    public static int string_h = 2131886128;
    public static int string_i = 2131886134;
    public static int string_j = 2131886187;
    public static int string_k = 2131886201;
    public static int string_l = 2131886202;
    public static int string_m = 2131886230;
    public static int string_n = 2131886231;
    public static int string_o = 2131886232;
    public static int string_p = 2131886240;
    public static int string_q = 2131886249;
    public static int string_r = 2131886250;
    public static int string_s = 2131886251;
    public static int string_t = 2131886252;
    public static int string_u = 2131886253;
    public static int string_v = 2131886254;
    public static int string_w = 2131886265;
    public static int string_x = 2131886266;
    public static int string_y = 2131886271;
    public static int string_z = 2131886272;
}
