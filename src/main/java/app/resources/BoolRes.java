/*
 * Holds sixteen reassignable public static ints, bool_a to bool_p, whose values rise strictly in
 * letter order.
 */
package app.resources;

/**
 * Abstract only blocks direct instantiation; because no field is final, none is a constant
 * expression, so none can be a switch case label.
 */
public abstract class BoolRes {
    public static int bool_a = 2131099696;
    public static int bool_b = 2131099724;
    public static int bool_c = 2131099728;
    public static int bool_d = 2131099729;
    public static int bool_e = 2131099730;
    public static int bool_f = 2131099731;
    public static int bool_g = 2131100336;
    public static int bool_h = 2131100337;
    public static int bool_i = 2131100338;
    public static int bool_j = 2131100339;
    public static int bool_k = 2131100340;
    public static int bool_l = 2131100345;
    public static int bool_m = 2131100370;
    public static int bool_n = 2131100397;
    public static int bool_o = 2131100398;
    public static int bool_p = 2131100401;
}
