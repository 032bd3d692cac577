/*
 * Defines a shared easing curve built from a StepEasing, and a style that pairs a fixed base color
 * with the same color at 40% alpha.
 */
package unnamed;

public abstract class DefaultStyles {

    public static final EasingCurve defaultSpec;

    public static final StyleSpec defaultStyle;

    static {
        StepEasing step = new StepEasing(27);
        defaultSpec = new EasingCurve(step);
        final long baseColor = ColorUtils.toColor(4282550004L);
        defaultStyle = new StyleSpec(baseColor, ColorMath.withAlpha(0.4f, baseColor));
    }
}
