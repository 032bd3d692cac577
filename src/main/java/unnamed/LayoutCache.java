/*
 * Bundles the inputs needed to lay out text: direction, density, style and font resolver. It also
 * holds constraints built once from density and direction, and two float slots that begin as NaN.
 */
package unnamed;

public final class LayoutCache {
    public static LayoutCache sharedInstance;
    public final Binding layoutDirection;
    public final Density2 density;
    public final TextStyle textStyle;
    public final FontFamily fontFamilyResolver;
    public final Density2 constraints;
    public float cachedWidth;
    public float cachedHeight;

    public LayoutCache(final Binding layoutDirection, final Density2 density, final TextStyle textStyle, final FontFamily fontFamilyResolver) {
        this.layoutDirection = layoutDirection;
        this.density = density;
        this.textStyle = textStyle;
        this.fontFamilyResolver = fontFamilyResolver;
        this.constraints = TextLayouts.createConstraints(density, layoutDirection);
        // NaN is unequal to every value, itself included, so an == test against these fields is
        // false until a number is stored.
        this.cachedWidth = Float.NaN;
        this.cachedHeight = Float.NaN;
    }
}
