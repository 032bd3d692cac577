/*
 * Produces StateHolder modifier nodes bound to one Provider. create builds a node for it, and
 * update re-points an existing node's source. Equality uses provider identity and hashing uses the
 * provider's hash, so identical providers give equal elements with equal hashes.
 */
package unnamed;

/**
 * A ModifierNodeElement that creates a StateHolder for its provider.
 */
final class ProviderNodeElement extends ModifierNodeElement {
    public final Provider provider;

    public ProviderNodeElement(Provider provider) {
        this.provider = provider;
    }

    @Override
    public final ModifierNode create() {
        return new StateHolder(provider);
    }

    // Based on the provider instance
    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            return other instanceof ProviderNodeElement && provider == ((ProviderNodeElement) other).provider;
        }
        return true;
    }

    @Override
    public final void update(ModifierNode node) {
        ((StateHolder) node).source = provider;
    }

    @Override
    public final int hashCode() {
        return provider.hashCode();
    }
}
