/*
 * Holds two fixed int constants, firstResId and secondResId, as public values.
 */
package app.drm;

public final class ResIds
{
    public static final int firstResId = 2131820681;
    public static final int secondResId = 2131820872;
}
