/*
 * Holds one reassignable public static int, anim_a, read without an instance.
 */
package app.resources;

public abstract class AnimRes {
    public static int anim_a = 2131755010;
}
