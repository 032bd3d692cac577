/*
 * Node that keeps the latest text layout result in a state cell and registers a state update when
 * it is built.
 */
package unnamed;

public final class StateHolder extends BaseNode implements Marker, LayoutAware {
    public final StateCell layoutResult;
    public Provider provider;

    public StateHolder(Provider sp) {
        this.provider = sp;
        // Holds null until setValue supplies a layout.
        this.layoutResult = new StateCell(null, Defaults.STATE_POLICY);
        NodeCallback callback = new NodeCallback(4, this);

        InitialKey initialKey = DefaultValues.INITIAL_KEY;
        StateUpdate updater = new StateUpdate(null, null, callback);
        // Registration happens in the constructor, so each new holder registers exactly once.
        this.register(updater);
    }

    @Override
    public final void setValue(TextLayoutInfo textLayoutResult) {
        this.layoutResult.setValue(textLayoutResult);
    }
}
