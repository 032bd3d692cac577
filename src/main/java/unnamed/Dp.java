/*
 * Wraps a float dp value with comparison, equality and text formatting, where NaN marks an
 * unspecified size.
 */
package unnamed;

public final class Dp implements Comparable {
    public final float value;

    public Dp(float value) {
        this.value = value;
    }

    public static int compare(float f, float f2) {
        // If either side is NaN the result is 0, so compareTo treats NaN as equal to every value.
        return (Float.isNaN(f) || Float.isNaN(f2)) ? 0 : Float.compare(f, f2);
    }

    public static final boolean areEqual(float f, float f2) {
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Float.hashCode.
        return Float.compare(f, f2) == 0;
    }

    public static String format(float f) {
        if (Float.isNaN(f)) {
            return "Dp.Unspecified";
        }
        // For example, 16.0 formats as 16.0.dp.
        return f + ".dp";
    }

    @Override
    public final int compareTo(Object obj) {
        float other = ((Dp) obj).value;
        return compare(this.value, other);
    }

    public final boolean equals(Object obj) {
        return (obj instanceof Dp) && Float.compare(this.value, ((Dp) obj).value) == 0;
    }

    public final int hashCode() {
        return Float.hashCode(this.value);
    }

    public final String toString() {
        return format(this.value);
    }
}
