/*
 * Holds 98 public static int fields that callers read directly, with no instance and no methods.
 * Each field is non-final, so it is not a compile-time constant: callers load the current value at
 * run time, any code may reassign it, and it cannot be used as a switch case label. Every
 * lower-case letter has a twin with a 0 suffix, and so do upper-case A to T, while U to Z do not.
 */
package app.resources;

/**
 * Being abstract stops direct instantiation, which nothing here needs since every member is static
 * and reached through the class name.
 */
public abstract class DimenRes {
    /**
     * Declaration order is not value order: sorted by value the names run a to z, A to Z, a0 to
     * z0, then A0 to T0, each step strictly larger, so all 98 values are distinct.
     */
    public static int dimen_A = 2131165406;
    public static int dimen_A0 = 2131165921;
    public static int dimen_B = 2131165421;
    public static int dimen_B0 = 2131165932;
    public static int dimen_C = 2131165456;
    public static int dimen_C0 = 2131165934;
    public static int dimen_D = 2131165458;
    public static int dimen_D0 = 2131165939;
    public static int dimen_E = 2131165460;
    public static int dimen_E0 = 2131165944;
    public static int dimen_F = 2131165461;
    public static int dimen_F0 = 2131165950;
    public static int dimen_G = 2131165554;
    public static int dimen_G0 = 2131165953;
    public static int dimen_H = 2131165660;
    public static int dimen_H0 = 2131165955;
    public static int dimen_I = 2131165678;
    public static int dimen_I0 = 2131165959;
    public static int dimen_J = 2131165680;
    public static int dimen_J0 = 2131165960;
    public static int dimen_K = 2131165688;
    public static int dimen_K0 = 2131165961;
    public static int dimen_L = 2131165689;
    public static int dimen_L0 = 2131165962;
    public static int dimen_M = 2131165692;
    public static int dimen_M0 = 2131165963;
    public static int dimen_N = 2131165695;
    public static int dimen_N0 = 2131165965;
    public static int dimen_O = 2131165764;
    public static int dimen_O0 = 2131165971;
    public static int dimen_P = 2131165765;
    public static int dimen_P0 = 2131165978;
    public static int dimen_Q = 2131165766;
    public static int dimen_Q0 = 2131165979;
    public static int dimen_R = 2131165772;
    public static int dimen_R0 = 2131165980;
    public static int dimen_S = 2131165775;
    public static int dimen_S0 = 2131165981;
    public static int dimen_T = 2131165780;
    public static int dimen_T0 = 2131165986;
    /**
     * From U onward upper-case names have no 0 twin, which is why A0 through T0 are twenty names
     * rather than twenty-six.
     */
    public static int dimen_U = 2131165781;
    public static int dimen_V = 2131165782;
    public static int dimen_W = 2131165783;
    public static int dimen_X = 2131165784;
    public static int dimen_Y = 2131165785;
    public static int dimen_Z = 2131165786;
    /**
     * The lowest value, 2131165278, is dimen_a; the run boundaries are tight, for example dimen_z
     * is 2131165404 and dimen_A is 2131165406, dimen_Z is 2131165786 and dimen_a0 is 2131165787.
     */
    public static int dimen_a = 2131165278;
    public static int dimen_a0 = 2131165787;
    public static int dimen_b = 2131165279;
    public static int dimen_b0 = 2131165788;
    public static int dimen_c = 2131165280;
    public static int dimen_c0 = 2131165789;
    public static int dimen_d = 2131165285;
    public static int dimen_d0 = 2131165793;
    public static int dimen_e = 2131165286;
    public static int dimen_e0 = 2131165794;
    public static int dimen_f = 2131165288;
    public static int dimen_f0 = 2131165800;
    public static int dimen_g = 2131165289;
    public static int dimen_g0 = 2131165801;
    public static int dimen_h = 2131165293;
    public static int dimen_h0 = 2131165803;
    public static int dimen_i = 2131165297;
    public static int dimen_i0 = 2131165808;
    public static int dimen_j = 2131165298;
    public static int dimen_j0 = 2131165809;
    public static int dimen_k = 2131165303;
    public static int dimen_k0 = 2131165841;
    public static int dimen_l = 2131165309;
    public static int dimen_l0 = 2131165842;
    public static int dimen_m = 2131165318;
    public static int dimen_m0 = 2131165844;
    public static int dimen_n = 2131165319;
    public static int dimen_n0 = 2131165848;
    public static int dimen_o = 2131165322;
    public static int dimen_o0 = 2131165849;
    public static int dimen_p = 2131165324;
    public static int dimen_p0 = 2131165850;
    public static int dimen_q = 2131165325;
    public static int dimen_q0 = 2131165862;
    public static int dimen_r = 2131165391;
    public static int dimen_r0 = 2131165863;
    public static int dimen_s = 2131165392;
    public static int dimen_s0 = 2131165864;
    public static int dimen_t = 2131165393;
    public static int dimen_t0 = 2131165865;
    public static int dimen_u = 2131165394;
    public static int dimen_u0 = 2131165866;
    public static int dimen_v = 2131165395;
    public static int dimen_v0 = 2131165888;
    public static int dimen_w = 2131165396;
    public static int dimen_w0 = 2131165890;
    public static int dimen_x = 2131165397;
    public static int dimen_x0 = 2131165908;
    public static int dimen_y = 2131165400;
    public static int dimen_y0 = 2131165919;
    public static int dimen_z = 2131165404;
    public static int dimen_z0 = 2131165920;
}
