/*
 * A modifier element that creates a ViewModifierNode for its owner. An update leaves the node
 * unchanged. Equality is by identity only, so any new element instance counts as different, while
 * the hash code comes from the owner.
 */
package unnamed;

public final class ViewModifierElement extends ModifierNodeElement {

    public final SuspendingService owner;

    public ViewModifierElement(SuspendingService owner) {
        this.owner = owner;
    }

    @Override
    public final ModifierNode create() {
        return new ViewModifierNode(owner);
    }

    @Override
    public final void update(ModifierNode node) {
        // The node is cast but left unchanged, since the owner is only passed in at creation.
        ViewModifierNode viewModifierNode = (ViewModifierNode) node;
    }

    @Override
    public final boolean equals(Object other) {
        return other == this;
    }

    @Override
    public final int hashCode() {
        return owner.hashCode();
    }
}
