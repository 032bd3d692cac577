/*
 * Immutable value of a text field: the text, a packed selection range and an optional composition
 * range. Both ranges pass through RangeUtils.coerceRange with the text length at construction.
 * equals, hashCode and toString use all three fields.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class TextFieldValue {
    public final AnnotatedText text;
    public final long selection;
    public final SelectionRange composition;

    public TextFieldValue(AnnotatedText annotatedText, long textRange, SelectionRange range) {
        SelectionRange composition = null;

        this.text = annotatedText;

        int textLength = annotatedText.text.length();
        // Adjusted against this text's length, so a copy with different text recomputes it.
        this.selection = RangeUtils.coerceRange(textRange, textLength);

        // A null composition stays null, and no range is coerced for it.
        if (range != null) {
            textLength = annotatedText.text.length();

            long compositionRange = RangeUtils.coerceRange(range.packedValue, textLength);
            composition = new SelectionRange(compositionRange);
        }

        this.composition = composition;
    }

    /**
     * Bit 1 replaces str with an empty string and bit 2 replaces textRange with
     * SelectionRange.ZERO; composition is always null. Example: bitmask 3 gives empty text and a
     * zero selection whatever is passed.
     */
    public TextFieldValue(String str, long textRange, int bitmask) {
        this(new AnnotatedText((bitmask & 1) != 0 ? "" : str),
                (bitmask & 2) != 0 ? SelectionRange.ZERO : textRange,
                null);
    }

    /**
     * The bits choose what to keep from tfv: 1 keeps its text, 2 its selection and 4 its
     * composition; without bit 4 the composition becomes null. Example: bitmask 4 with new text
     * and a new selection keeps only the old composition, which is coerced again to the new
     * length.
     */
    public static TextFieldValue copy(TextFieldValue tfv, AnnotatedText ann, long l, int bitmask) {
        ann = (bitmask & 1) != 0 ? tfv.text : ann;
        l = (bitmask & 2) != 0 ? tfv.selection : l;

        SelectionRange composition = (bitmask & 4) != 0 ? tfv.composition : null;

        return new TextFieldValue(ann, l, composition);
    }


    @Override
    public final boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof TextFieldValue))
            return false;

        TextFieldValue other2 = (TextFieldValue) other;
        long otherSelection = other2.selection;
        // Compares the selection first with sameRange, then the composition, then the text.
        boolean bValue = SelectionRange.sameRange(this.selection, otherSelection);

        if (!bValue)
            return false;

        bValue = Intrinsics.areEqual(composition, other2.composition);
        if (!bValue)
            return false;

        bValue = Intrinsics.areEqual(text, other2.text);
        if (!bValue)
            return false;

        return true;
    }

    @Override
    public final int hashCode() {
        AnnotatedText annotatedText = text;
        int hashCode = annotatedText.hashCode();
        hashCode = hashCode * 31;

        int stable = SelectionRange.stable;
        long l = selection;
        // HashCodes.mixLong folds the packed selection in with multiplier 31.
        hashCode = HashCodes.mixLong(hashCode, 31, l);

        SelectionRange localTextRange = composition;
        // A null composition adds nothing to the hash.
        if (localTextRange != null)
            hashCode = hashCode + Long.hashCode(localTextRange.packedValue);

        return hashCode;
    }

    @Override
    public final String toString() {
        StringBuilder segmentBuilder = new StringBuilder("TextFieldValue(text='");
        segmentBuilder.append(text);

        segmentBuilder.append("', selection=");
        long textRangeValue = selection;

        // The selection is printed through SelectionRange.describe rather than as the raw long.
        String segmentString = SelectionRange.describe(textRangeValue);
        segmentBuilder.append(segmentString);

        segmentBuilder.append(", composition=");
        segmentBuilder.append(composition);

        segmentBuilder.append(')');
        segmentString = segmentBuilder.toString();

        return segmentString;
    }
}
