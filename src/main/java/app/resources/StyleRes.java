/*
 * Holds forty-four reassignable public static ints, style_a to style_z and style_A to style_R,
 * reached through the class name.
 */
package app.resources;

/**
 * Abstract only prevents direct instantiation; the non-final fields are not constants, so callers
 * see reassignments and cannot switch on them.
 */
public abstract class StyleRes {
    public static int style_A = 2131952685;
    /**
     * style_B, at 2131952681, is below style_A at 2131952685, the one place where value order
     * leaves letter order; it sits between style_z (2131952679) and style_A.
     */
    public static int style_B = 2131952681;
    public static int style_C = 2131952686;
    public static int style_D = 2131952691;
    public static int style_E = 2131952692;
    public static int style_F = 2131952693;
    public static int style_G = 2131952695;
    public static int style_H = 2131952698;
    public static int style_I = 2131952699;
    public static int style_J = 2131952700;
    public static int style_K = 2131952724;
    public static int style_L = 2131952725;
    public static int style_M = 2131952735;
    public static int style_N = 2131952736;
    public static int style_O = 2131952737;
    public static int style_P = 2131952759;
    public static int style_Q = 2131952767;
    public static int style_R = 2131952771;
    /**
     * Apart from that swap the values rise from style_a at 2131951904 through z, then A to R, and
     * no two are equal.
     */
    public static int style_a = 2131951904;
    public static int style_b = 2131952011;
    public static int style_c = 2131952057;
    public static int style_d = 2131952111;
    public static int style_e = 2131952121;
    public static int style_f = 2131952158;
    public static int style_g = 2131952406;
    public static int style_h = 2131952471;
    public static int style_i = 2131952472;
    public static int style_j = 2131952473;
    public static int style_k = 2131952474;
    public static int style_l = 2131952475;
    public static int style_m = 2131952476;
    public static int style_n = 2131952477;
    public static int style_o = 2131952479;
    public static int style_p = 2131952480;
    public static int style_q = 2131952481;
    public static int style_r = 2131952498;
    public static int style_s = 2131952542;
    public static int style_t = 2131952613;
    public static int style_u = 2131952615;
    public static int style_v = 2131952618;
    public static int style_w = 2131952658;
    public static int style_x = 2131952659;
    public static int style_y = 2131952667;
    public static int style_z = 2131952679;
}
