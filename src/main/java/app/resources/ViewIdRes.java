/*
 * Holds sixty-eight reassignable public static ints, read through the class name without an
 * instance. Sorted by value the names run a to z, A to Z, then a0 to p0, each strictly larger than
 * the last, so all values differ. Fields are non-final, so they are not constants: each read sees
 * the latest assignment and none can label a switch case.
 */
package app.resources;

public abstract class ViewIdRes {
    /**
     * Upper-case names are declared first but sit between the two lower-case runs: viewId_z is
     * 2131362126, viewId_A is 2131362127, and viewId_Z is 2131362174.
     */
    public static int viewId_A = 2131362127;
    public static int viewId_B = 2131362130;
    public static int viewId_C = 2131362131;
    public static int viewId_D = 2131362132;
    public static int viewId_E = 2131362133;
    public static int viewId_F = 2131362137;
    public static int viewId_G = 2131362139;
    public static int viewId_H = 2131362143;
    /**
     * viewId_I through viewId_N are six consecutive values starting at 2131362146.
     */
    public static int viewId_I = 2131362146;
    public static int viewId_J = 2131362147;
    public static int viewId_K = 2131362148;
    public static int viewId_L = 2131362149;
    public static int viewId_M = 2131362150;
    public static int viewId_N = 2131362151;
    /**
     * viewId_O through viewId_Z are twelve consecutive values, 2131362163 to 2131362174, and
     * viewId_a0 and viewId_b0 continue that run.
     */
    public static int viewId_O = 2131362163;
    public static int viewId_P = 2131362164;
    public static int viewId_Q = 2131362165;
    public static int viewId_R = 2131362166;
    public static int viewId_S = 2131362167;
    public static int viewId_T = 2131362168;
    public static int viewId_U = 2131362169;
    public static int viewId_V = 2131362170;
    public static int viewId_W = 2131362171;
    public static int viewId_X = 2131362172;
    public static int viewId_Y = 2131362173;
    public static int viewId_Z = 2131362174;
    /**
     * viewId_a, at 2131361888, is the smallest value.
     */
    public static int viewId_a = 2131361888;
    public static int viewId_a0 = 2131362175;
    public static int viewId_b = 2131361897;
    public static int viewId_b0 = 2131362176;
    public static int viewId_c = 2131361899;
    public static int viewId_c0 = 2131362210;
    public static int viewId_d = 2131361907;
    public static int viewId_d0 = 2131362233;
    public static int viewId_e = 2131361929;
    public static int viewId_e0 = 2131362241;
    public static int viewId_f = 2131361930;
    public static int viewId_f0 = 2131362242;
    public static int viewId_g = 2131362035;
    public static int viewId_g0 = 2131362291;
    public static int viewId_h = 2131362056;
    public static int viewId_h0 = 2131362292;
    public static int viewId_i = 2131362091;
    public static int viewId_i0 = 2131362294;
    public static int viewId_j = 2131362092;
    public static int viewId_j0 = 2131362295;
    public static int viewId_k = 2131362093;
    public static int viewId_k0 = 2131362296;
    public static int viewId_l = 2131362096;
    public static int viewId_l0 = 2131362297;
    public static int viewId_m = 2131362098;
    public static int viewId_m0 = 2131362298;
    public static int viewId_n = 2131362099;
    public static int viewId_n0 = 2131362299;
    public static int viewId_o = 2131362101;
    public static int viewId_o0 = 2131362319;
    public static int viewId_p = 2131362108;
    public static int viewId_p0 = 2131362326;
    /**
     * Pairing with a 0 suffix ends at p: viewId_q through viewId_z have no 0 twin, and viewId_p0
     * at 2131362326 is the largest value.
     */
    public static int viewId_q = 2131362115;
    public static int viewId_r = 2131362117;
    public static int viewId_s = 2131362118;
    public static int viewId_t = 2131362119;
    public static int viewId_u = 2131362120;
    public static int viewId_v = 2131362122;
    public static int viewId_w = 2131362123;
    public static int viewId_x = 2131362124;
    public static int viewId_y = 2131362125;
    public static int viewId_z = 2131362126;
}
