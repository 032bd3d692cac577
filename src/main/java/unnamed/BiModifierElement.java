/*
 * A modifier element that carries two Mapper callbacks into a BiModifierNode. It creates a new
 * node with both callbacks, or copies them into an existing node on update. Elements compare by
 * the identity of both mappers, so passing a new lambda instance makes the elements unequal and
 * forces an update.
 */
package unnamed;

final class BiModifierElement extends ModifierNodeElement {

    public final Mapper start;

    public final Mapper end;

    public BiModifierElement(Mapper start, Mapper end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public final ModifierNode create() {
        final BiModifierNode node = new BiModifierNode();
        node.start = start;
        node.end = end;
        return node;
    }

    @Override
    public final void update(ModifierNode node) {
        final BiModifierNode biModifierNode = (BiModifierNode) node;
        biModifierNode.start = start;
        biModifierNode.end = end;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BiModifierElement)) {
            return false;
        }
        // Uses reference comparison rather than equals, so two mappers that behave the same but
        // are different objects still count as a change.
        if (start != ((BiModifierElement) other).start) {
            return false;
        }
        return end == ((BiModifierElement) other).end;
    }

    @Override
    public final int hashCode() {
        int result = (start != null ? start.hashCode() : 0) * 31;
        return result + (end != null ? end.hashCode() : 0);
    }
}
