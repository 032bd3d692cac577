/*
 * Builds one shared set of colour viewing parameters in the static initializer. The inputs are the
 * white point, a 3x3 matrix and the background luminance from ColorUtils. The white point is
 * transformed by the matrix, adaptation factors are derived from a luminance level, and the
 * channels are compressed into an achromatic response. All results are stored in DEFAULT.
 */
package unnamed;

public final class ViewingConditions {
    public static final ViewingConditions DEFAULT;
    public final float achromaticResponse;
    public final float adaptingLuminance;
    public final float backgroundInduction;
    public final float baseExponential;
    public final float discountingFactor;
    public final float luminanceFactor;
    public final float luminanceRoot;
    public final float[] rgbFactors;
    public final float chromaticInduction;
    public final float surroundFactor;

    static {
        final float[] whitePoint = ColorUtils.whitePoint;
        // The luminance level is the background luminance times a fixed constant, divided by 100.
        final float luminanceLevel = (float) (ColorUtils.backgroundLuminance() * 63.66197723675813 / 100.0);
        final float[][] matrix = ColorUtils.matrix;
        // Each of x, y and z is one matrix row dotted with the white point.
        final float x = (whitePoint[0] * matrix[0][0]) + (whitePoint[1] * matrix[0][1]) + (whitePoint[2] * matrix[0][2]);
        final float y = (whitePoint[0] * matrix[1][0]) + (whitePoint[1] * matrix[1][1]) + (whitePoint[2] * matrix[1][2]);
        final float z = (whitePoint[0] * matrix[2][0]) + (whitePoint[1] * matrix[2][1]) + (whitePoint[2] * matrix[2][2]);
        // Degree of adaptation, clamped to [0, 1]
        float rawDegree = (1.0f - (float) Math.exp((-luminanceLevel - 42.0f) / 92.0f) * 0.2777778f) * 1.0f;
        float degree;
        if (((double) rawDegree) > 1.0) {
            degree = 1.0f;
        } else {
            degree = rawDegree;
            if (((double) rawDegree) < 0.0) {
                degree = 0.0f;
            }
        }
        final float scaleX = 100.0f / x;
        final float scaleY = 100.0f / y;
        final float scaleZ = 100.0f / z;
        // Each factor blends 100 / component with 1 by the degree: a degree of 1 gives 100 / x,
        // and a degree of 0 gives 1.
        final float[] rgbFactors = {scaleX * degree + 1.0f - degree, scaleY * degree + 1.0f - degree, scaleZ * degree + 1.0f - degree};
        final float k = 1.0f / (5.0f * luminanceLevel + 1.0f);
        final float k4 = k * k * k * k;
        final float oneMinusK4 = 1.0f - k4;
        // When the level is 0, k and k4 are 1, so both terms vanish and luminanceFactor is 0.
        final float luminanceFactor = 0.1f * oneMinusK4 * oneMinusK4 * (float) Math.cbrt(5.0 * luminanceLevel) + k4 * luminanceLevel;
        final float backgroundRatio = ColorUtils.backgroundLuminance() / whitePoint[1];
        final float baseExponential = (float) Math.sqrt(backgroundRatio) + 1.48f;
        // A ratio of 1 gives a baseExponential of 2.48 and a backgroundInduction of 0.725.
        final float backgroundInduction = 0.725f / (float) Math.pow(backgroundRatio, 0.2);
        final float[] rgbCompressed = {(float) Math.pow(rgbFactors[0] * luminanceFactor * x / 100.0, 0.42), (float) Math.pow(rgbFactors[1] * luminanceFactor * y / 100.0, 0.42), (float) Math.pow(rgbFactors[2] * luminanceFactor * z / 100.0, 0.42)};
        // For a non-negative c, 400c / (c + 27.13) stays in [0, 400).
        final float[] rgbAdjusted = {400.0f * rgbCompressed[0] / (rgbCompressed[0] + 27.13f), 400.0f * rgbCompressed[1] / (rgbCompressed[1] + 27.13f), 400.0f * rgbCompressed[2] / (rgbCompressed[2] + 27.13f)};
        // The red channel is weighted 2, green 1 and blue 0.05 before scaling by
        // backgroundInduction.
        final float achromaticResponse = (rgbAdjusted[2] * 0.05f + (rgbAdjusted[0] * 2.0f + rgbAdjusted[1])) * backgroundInduction;
        // backgroundRatio goes into the adaptingLuminance slot, and backgroundInduction fills both
        // induction slots. luminanceRoot is the fourth root of luminanceFactor.
        DEFAULT = new ViewingConditions(backgroundRatio, achromaticResponse, backgroundInduction, backgroundInduction, 0.69f, 1.0f, rgbFactors, luminanceFactor, (float) Math.pow(luminanceFactor, 0.25), baseExponential);
    }

    public ViewingConditions(final float adaptingLuminance, final float achromaticResponse, final float backgroundInduction, final float chromaticInduction, final float surroundFactor, final float discountingFactor, final float[] rgbFactors, final float luminanceFactor, final float luminanceRoot, final float baseExponential) {
        this.adaptingLuminance = adaptingLuminance;
        this.achromaticResponse = achromaticResponse;
        this.backgroundInduction = backgroundInduction;
        this.chromaticInduction = chromaticInduction;
        this.surroundFactor = surroundFactor;
        this.discountingFactor = discountingFactor;
        // The array reference is stored as given, so later writes to the caller's array show
        // through.
        this.rgbFactors = rgbFactors;
        this.luminanceFactor = luminanceFactor;
        this.luminanceRoot = luminanceRoot;
        this.baseExponential = baseExponential;
    }

}
