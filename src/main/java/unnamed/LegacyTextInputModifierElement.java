/*
 * A modifier element that binds a TextInputModifierNode to an input session, a text field state
 * and IME options. On update it detaches an attached node from its old session and then registers
 * it with the new one. Equality compares the session with areEqual but the state and options by
 * identity.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

final class LegacyTextInputModifierElement extends ModifierNodeElement {

    public final TextInputSession serviceAdapter;

    public final TextFieldState legacyState;

    public final ImeOptions selectionManager;

    public LegacyTextInputModifierElement(TextInputSession serviceAdapter, TextFieldState legacyState, ImeOptions selectionManager) {
        this.serviceAdapter = serviceAdapter;
        this.legacyState = legacyState;
        this.selectionManager = selectionManager;
    }

    @Override
    public final ModifierNode create() {
        TextFieldState legacyState = this.legacyState;
        ImeOptions selectionManager = this.selectionManager;
        TextInputSession serviceAdapter = this.serviceAdapter;
        return new TextInputModifierNode(serviceAdapter, legacyState, selectionManager);
    }

    @Override
    public final void update(ModifierNode node) {
        TextInputModifierNode h = (TextInputModifierNode) node;

        // The old session stops input and drops the node before the swap, so it no longer refers
        // to this node.
        if (h.isAttached) {
            h.inputSession.stopInput();
            h.inputSession.unregister(h);
        }
        TextInputSession serviceAdapter = this.serviceAdapter;
        h.inputSession = serviceAdapter;
        if (h.isAttached) {
            // The new session must not already hold a node; if it does, illegalState is raised
            // before the node is assigned.
            if (serviceAdapter.modifierNode != null) {
                InternalErrors.illegalState("Expected textInputModifierNode to be null");
            }
            serviceAdapter.modifierNode = h;
        }

        // Update external state of the modifier node.
        h.value = legacyState;
        // The state and options are replaced whether or not the node is attached.
        h.imeOptions = selectionManager;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LegacyTextInputModifierElement)) return false;

        return Intrinsics.areEqual(serviceAdapter, ((LegacyTextInputModifierElement) other).serviceAdapter)
                && legacyState == ((LegacyTextInputModifierElement) other).legacyState
                && selectionManager == ((LegacyTextInputModifierElement) other).selectionManager;
    }

    @Override
    public final int hashCode() {
        // Computes (session * 31 + state) * 31 + options from the three hash codes.
        return selectionManager.hashCode()
                + (legacyState.hashCode() + (serviceAdapter.hashCode() * 31)) * 31;
    }

    @Override
    public final String toString() {
        return "LegacyAdaptingPlatformTextInputModifier("
                + "serviceAdapter=" + serviceAdapter
                + ", legacyTextFieldState=" + legacyState
                + ", textFieldSelectionManager=" + selectionManager
                + ")";
    }
}
