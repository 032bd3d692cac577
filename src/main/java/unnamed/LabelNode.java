/*
 * A modifier node with a mutable label that resolves to itself whatever the current state is.
 */
package unnamed;

public final class LabelNode extends ModifierNode implements ResolvableModifier {

    public String label;

    @Override
    public final Object resolveSelf(Object currentState) {
        return this;
    }
}
