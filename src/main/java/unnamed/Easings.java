/*
 * Holds two shared easing curves, one built on a step easing and one linear.
 */
package unnamed;

public abstract class Easings {
    public static final EasingCurve easeInOut = new EasingCurve(new StepEasing(0));
    public static final EasingCurve easeLinear = new EasingCurve(LinearEasing.INSTANCE);
}
