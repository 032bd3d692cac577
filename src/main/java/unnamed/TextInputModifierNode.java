/*
 * Registers itself as its input session's active node on attach and hands itself to the session's
 * detach on removal. It keeps the latest text layout result in mutable state, starting at null, so
 * readers of that state see each new layout.
 */
package unnamed;

public final class TextInputModifierNode extends ModifierNode
        implements Marker, LayoutAware {

    public TextInputSession inputSession;
    public TextFieldState value;
    public ImeOptions imeOptions;

    public final MutableState layoutResultState;

    public TextInputModifierNode(final TextInputSession inputSession, final TextFieldState value, final ImeOptions imeOptions) {
        super();
        this.inputSession = inputSession;
        this.value = value;
        this.imeOptions = imeOptions;
        this.layoutResultState = StateFactory.mutableStateOf((Object)null);
    }

    @Override
    public void setLayoutResult(TextLayoutResult layoutResult) {
        this.layoutResultState.setValue(layoutResult);
    }

    @Override
    public void onAttach() {
        TextInputSession session = this.inputSession;
        // Only one node may be active per session. A second attach reaches Assertions.fail before
        // the field is overwritten.
        if (session.activeNode != null) {
            Assertions.fail("Expected textInputModifierNode to be null");
        }
        session.activeNode = this;
    }

    @Override
    public void onDetach() {
        inputSession.detach(this);
    }
}
