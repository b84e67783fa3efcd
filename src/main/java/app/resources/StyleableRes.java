/*
 * Holds seventy-nine reassignable public static ints that callers read through the class name,
 * with no methods and no instances. The names follow one scheme, a to z, A to Z, a0 to z0, then A0
 * alone, and sorted by value they fall in exactly that sequence with each step strictly larger, so
 * every value is distinct. Because no field is final, none is a compile-time constant, so reads
 * fetch the current value and none can be a switch case label.
 */
package app.resources;

/**
 * Being abstract, the class cannot be created with new, which nothing here needs since every
 * member is static.
 */
public abstract class StyleableRes {
    public static int styleable_A = 2130969014;
    /**
     * styleable_A0 is declared second yet holds the largest value, 2130969726, just above
     * styleable_z0 at 2130969722.
     */
    public static int styleable_A0 = 2130969726;
    public static int styleable_B = 2130969046;
    public static int styleable_C = 2130969135;
    public static int styleable_D = 2130969136;
    public static int styleable_E = 2130969250;
    public static int styleable_F = 2130969281;
    public static int styleable_G = 2130969282;
    public static int styleable_H = 2130969295;
    public static int styleable_I = 2130969301;
    public static int styleable_J = 2130969303;
    public static int styleable_K = 2130969306;
    public static int styleable_L = 2130969311;
    public static int styleable_M = 2130969313;
    public static int styleable_N = 2130969316;
    public static int styleable_O = 2130969317;
    public static int styleable_P = 2130969352;
    public static int styleable_Q = 2130969355;
    public static int styleable_R = 2130969356;
    /**
     * styleable_S to styleable_W are five consecutive values, 2130969358 to 2130969362.
     */
    public static int styleable_S = 2130969358;
    public static int styleable_T = 2130969359;
    public static int styleable_U = 2130969360;
    public static int styleable_V = 2130969361;
    public static int styleable_W = 2130969362;
    public static int styleable_X = 2130969366;
    public static int styleable_Y = 2130969367;
    public static int styleable_Z = 2130969368;
    /**
     * Lower-case names hold the smallest values, from styleable_a at 2130968630 to styleable_z at
     * 2130968975, below styleable_A at 2130969014.
     */
    public static int styleable_a = 2130968630;
    /**
     * The 0-suffixed lower-case run starts right after the upper-case run: styleable_Z is
     * 2130969368 and styleable_a0 is 2130969370.
     */
    public static int styleable_a0 = 2130969370;
    public static int styleable_b = 2130968638;
    public static int styleable_b0 = 2130969371;
    public static int styleable_c = 2130968664;
    public static int styleable_c0 = 2130969373;
    public static int styleable_d = 2130968696;
    public static int styleable_d0 = 2130969374;
    public static int styleable_e = 2130968698;
    public static int styleable_e0 = 2130969389;
    public static int styleable_f = 2130968700;
    public static int styleable_f0 = 2130969390;
    public static int styleable_g = 2130968701;
    public static int styleable_g0 = 2130969393;
    public static int styleable_h = 2130968745;
    public static int styleable_h0 = 2130969455;
    public static int styleable_i = 2130968760;
    public static int styleable_i0 = 2130969538;
    public static int styleable_j = 2130968775;
    public static int styleable_j0 = 2130969540;
    public static int styleable_k = 2130968778;
    /**
     * styleable_k0 through styleable_r0 hold eight consecutive values, 2130969558 to 2130969565.
     */
    public static int styleable_k0 = 2130969558;
    public static int styleable_l = 2130968802;
    public static int styleable_l0 = 2130969559;
    public static int styleable_m = 2130968808;
    public static int styleable_m0 = 2130969560;
    public static int styleable_n = 2130968809;
    public static int styleable_n0 = 2130969561;
    public static int styleable_o = 2130968811;
    public static int styleable_o0 = 2130969562;
    public static int styleable_p = 2130968813;
    public static int styleable_p0 = 2130969563;
    public static int styleable_q = 2130968827;
    public static int styleable_q0 = 2130969564;
    public static int styleable_r = 2130968829;
    public static int styleable_r0 = 2130969565;
    public static int styleable_s = 2130968836;
    public static int styleable_s0 = 2130969591;
    public static int styleable_t = 2130968843;
    public static int styleable_t0 = 2130969618;
    public static int styleable_u = 2130968849;
    public static int styleable_u0 = 2130969632;
    public static int styleable_v = 2130968851;
    public static int styleable_v0 = 2130969650;
    public static int styleable_w = 2130968971;
    public static int styleable_w0 = 2130969663;
    public static int styleable_x = 2130968973;
    public static int styleable_x0 = 2130969674;
    public static int styleable_y = 2130968974;
    public static int styleable_y0 = 2130969677;
    public static int styleable_z = 2130968975;
    public static int styleable_z0 = 2130969722;
}
