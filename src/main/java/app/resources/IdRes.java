/*
 * Holds thirteen reassignable static ints, id_a to id_m, with values strictly rising in letter
 * order, so all are distinct.
 */
package app.resources;

/**
 * Being non-final, these values cannot serve as switch case labels.
 */
public abstract class IdRes {
    public static int id_a = 2131230862;
    public static int id_b = 2131230946;
    public static int id_c = 2131230966;
    public static int id_d = 2131230981;
    public static int id_e = 2131230983;
    public static int id_f = 2131230991;
    public static int id_g = 2131230992;
    public static int id_h = 2131230993;
    public static int id_i = 2131231002;
    public static int id_j = 2131231003;
    public static int id_k = 2131231005;
    public static int id_l = 2131231011;
    public static int id_m = 2131231027;
}
