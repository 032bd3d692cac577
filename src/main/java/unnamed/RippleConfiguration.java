/*
 * Ripple settings holding only a color, which the sole constructor sets to
 * ColorValues.defaultColor.
 */
package unnamed;

public final class RippleConfiguration {
    public final long color;

    public RippleConfiguration() {
        long defaultColor = ColorValues.defaultColor;
        this.color = defaultColor;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof RippleConfiguration) {
                // Colors are compared through ColorValues.areEqual rather than raw equality.
                return ColorValues.areEqual(this.color, ((RippleConfiguration) obj).color);
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int i = ColorValues.defaultHash;
        // The hash is 31 times the color's Long hash.
        return Long.hashCode(this.color) * 31;
    }

    public final String toString() {
        // rippleAlpha is always printed as null.
        return "RippleConfiguration(color=" + ColorValues.toDisplayString(this.color) + ", rippleAlpha=null)";
    }
}
