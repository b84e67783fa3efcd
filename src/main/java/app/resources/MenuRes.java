/*
 * Holds twenty-nine reassignable public static ints whose values rise strictly in the order a to
 * z, then A to C.
 */
package app.resources;

public abstract class MenuRes {
    /**
     * The upper-case names are declared first but hold the largest values: menu_z is 2131558501
     * and menu_A is 2131558502.
     */
    public static int menu_A = 2131558502;
    public static int menu_B = 2131558510;
    public static int menu_C = 2131558511;
    /**
     * menu_a, at 2131558434, is the smallest; since values only increase along a to z and then A
     * to C, no two fields share one.
     */
    public static int menu_a = 2131558434;
    public static int menu_b = 2131558438;
    public static int menu_c = 2131558439;
    public static int menu_d = 2131558441;
    public static int menu_e = 2131558442;
    public static int menu_f = 2131558443;
    public static int menu_g = 2131558444;
    public static int menu_h = 2131558445;
    public static int menu_i = 2131558446;
    public static int menu_j = 2131558447;
    public static int menu_k = 2131558448;
    public static int menu_l = 2131558471;
    public static int menu_m = 2131558472;
    public static int menu_n = 2131558473;
    public static int menu_o = 2131558475;
    public static int menu_p = 2131558476;
    public static int menu_q = 2131558477;
    public static int menu_r = 2131558486;
    public static int menu_s = 2131558487;
    public static int menu_t = 2131558488;
    public static int menu_u = 2131558490;
    public static int menu_v = 2131558492;
    public static int menu_w = 2131558495;
    public static int menu_x = 2131558496;
    public static int menu_y = 2131558499;
    public static int menu_z = 2131558501;
}
