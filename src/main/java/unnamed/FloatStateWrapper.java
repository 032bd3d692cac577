/*
 * Wraps a StateValue that holds a number and exposes it as a float. Equality and hashing go
 * through the wrapped state, so two wrappers of the same state are equal.
 */
package unnamed;

public final class FloatStateWrapper implements Reference {
    public final StateValue floatState;

    public FloatStateWrapper(StateValue floatStateValue) {
        this.floatState = floatStateValue;
    }

    @Override
    public final Getter asReference() {
        return floatState;
    }

    public final float floatValue() {
        // Reads the current state on each call; a value that is not a Number throws
        // ClassCastException.
        return ((Number) floatState.get()).floatValue();
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof FloatStateWrapper)) {
            return false;
        }
        // The other object has passed the instanceof check, so this is its floatState.
        Getter asReference = ((Reference) other).asReference();

        return this.floatState.equals(asReference);
    }

    @Override
    public final int hashCode() {
        return floatState.hashCode();
    }
}
