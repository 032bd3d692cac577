/*
 * Measuring modifier that delegates to a settable measureBlock: measure wraps the packed
 * constraints long in a ConstraintsValue and returns the block's result as a LayoutOutcome.
 */
package unnamed;

public final class LayoutModifierImpl extends ModifierNodeBase implements MeasuringModifier {

    /**
     * Must be assigned before measure runs; it is read again on every call.
     */
    public MeasureBlock measureBlock;

    @Override
    public final LayoutOutcome measure(MeasureContext scope, MeasurableItem measurable, long constraints) {
        ConstraintsValue constraint = new ConstraintsValue(constraints);

        return (LayoutOutcome) measureBlock.invoke(scope, measurable, constraint);
    }

    @Override
    public final String toString() {
        return "LayoutModifierImpl(measureBlock=" + measureBlock + ")";
    }
}
