/*
 * Places content inside a container from two biases, and gives the alignment value equality on
 * those biases. Each size and the returned offset pack two ints into one long. A bias b becomes
 * the fraction (b + 1) / 2 of the leftover space in one half, and the horizontal bias changes sign
 * for any direction other than Ltr.
 */
package unnamed;

public final class BiasAlignment implements AlignmentStrategy {
    public final float horizontalBias;
    public final float verticalBias;

    public BiasAlignment(final float horizontalBias, final float verticalBias) {
        this.horizontalBias = horizontalBias;
        this.verticalBias = verticalBias;
    }

    // Sizes and the result pack two ints: one in the high 32 bits, one in the low 32 bits
    @Override
    public final long align(final long contentSize, final long containerSize, final Binding layoutDirection) {
        // This subtracts only the low halves, and the result is scaled by verticalBias below.
        final float remainingWidth = (int) (containerSize & 4294967295L) - (int) (contentSize & 4294967295L);
        final Binding ltr = Binding.Ltr;
        final float horizontalDirection = layoutDirection == ltr ? 1.0f : -1.0f;
        final float startX = horizontalDirection * this.horizontalBias;
        final float posX = startX + 1.0f;
        final float posY = this.verticalBias + 1.0f;
        // Example: high halves of 100 and 40 leave 60, so with Ltr a horizontalBias of 0 gives 1 *
        // 30 = 30, -1 gives 0 and 1 gives 60.
        final float remainingHeight = (int) (containerSize >> 32) - (int) (contentSize >> 32);
        final float x = posX * (remainingHeight / 2.0f);
        final float y = posY * (remainingWidth / 2.0f);
        // The horizontal offset goes in the high half and the vertical one in the low half. The
        // mask stops a negative low int from sign-filling the high bits.
        return (Math.round(y) & 4294967295L) | ((long) Math.round(x) << 32);
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BiasAlignment)) {
            return false;
        }
        final BiasAlignment biasAlignment = (BiasAlignment) other;
        // Float.compare counts NaN as equal to NaN and 0.0f as unequal to -0.0f, which agrees with
        // Float.hashCode.
        if (Float.compare(this.horizontalBias, biasAlignment.horizontalBias) != 0) {
            return false;
        }
        return Float.compare(this.verticalBias, biasAlignment.verticalBias) == 0;
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(this.verticalBias) + Float.hashCode(this.horizontalBias) * 31;
    }

    @Override
    public final String toString() {
        return HashCodes.finish(new StringBuilder("BiasAlignment(horizontalBias=").append(this.horizontalBias).append(", verticalBias="), this.verticalBias, ')');
    }

}
