/*
 * A Mapper whose behavior depends on mode. Mode 0 turns a SourceScope into a magnifier modifier,
 * using a mode-1 instance of this class as its callback. Any other mode converts a packed offset
 * to whole pixels with the density and stores the result in positionState.
 */
package unnamed;

import android.os.Build;

public final class MagnifierLambda implements Mapper {
    public final int mode;
    public final PositionState positionState;
    public final Density density;

    public MagnifierLambda(Density density, PositionState positionState, int mode) {
        this.mode = mode;
        this.density = density;
        this.positionState = positionState;
    }

    @Override
    public final Object map(Object obj) {
        MagnifierPlatform platformMagnifierFactory;

        switch (mode) {
            case 0:
                SourceScope sourceScope = (SourceScope) obj;
                IndexedLambda sourceCenter = new IndexedLambda(27, sourceScope);
                MagnifierLambda magnifierLambda = new MagnifierLambda(this.density, positionState, 1);
                // Throws UnsupportedOperationException when magnifiers are not supported. Exactly
                // API 28 gets the API_28 platform variant; all other levels get DEFAULT.
                if (MagnifierSupport.isSupported()) {
                    platformMagnifierFactory = Build.VERSION.SDK_INT == Build.VERSION_CODES.P ? MagnifierPlatform.API_28 : MagnifierPlatform.DEFAULT;
                    if (MagnifierSupport.isSupported()) {
                        return new MagnifierElement(sourceCenter, magnifierLambda, platformMagnifierFactory);
                    }
                    return EmptyModifier.INSTANCE;
                } else {
                    throw new UnsupportedOperationException("Magnifier is only supported on API level 28 and higher.");
                }
            default:
                // The high 32 bits hold the float bits of x and the low 32 bits those of y.
                long packed = ((PackedOffset) obj).packed;
                float x = Float.intBitsToFloat((int) (packed >> 32));
                long mask = 4294967295L;
                // The mask keeps a negative y from filling the x half with sign bits. For example,
                // x = 10 px and y = -1 px pack to 0x0000000AFFFFFFFF.
                long packedPx = ((long) this.density.roundToPx(x)) << 32 | ((long) this.density.roundToPx(Float.intBitsToFloat((int) (packed & mask)))) & mask;
                positionState.setValue(new PixelOffset(packedPx));
                return UnitValue.INSTANCE;
        }
    }
}
