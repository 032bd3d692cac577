package unnamed;

/**
 * Holds the inputs of a text layout together with its cached typeface.
 */
public final class TextLayoutState {

    public Binding layoutInput;

    public Density density;

    public FontFamily fontFamily;

    public TextStyle textStyle;

    public Object cachedTypeface;

    public long resolveId;
}
