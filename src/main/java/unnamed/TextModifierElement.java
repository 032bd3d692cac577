/*
 * Describes a text modifier by its string, style, font family, overflow, soft wrap and line
 * limits. create copies these into a new TextNode. update compares them with an existing node and
 * writes the changes. When text or layout inputs changed, it also refreshes the node's layout
 * cache. Only for an attached node does it then invalidate semantics, measurement and drawing as
 * needed. equals compares all seven fields and hashCode combines the same seven, so equal elements
 * hash alike.
 */
package unnamed;

import java.util.Objects;

public final class TextModifierElement extends ModifierNodeElement {
    public final String text;
    public final TextStyle style;
    public final FontFamily fontFamily;
    public final int overflow;
    public final boolean softWrap;
    public final int maxLines;
    public final int minLines;

    public TextModifierElement(String text, TextStyle style, FontFamily fontFamily, int overflow, boolean softWrap,
            int maxLines, int minLines) {
        this.text = text;
        this.style = style;
        this.fontFamily = fontFamily;
        this.overflow = overflow;
        this.softWrap = softWrap;
        this.maxLines = maxLines;
        this.minLines = minLines;
    }

    @Override
    public final ModifierNode create() {
        TextNode node = new TextNode();
        node.text = text;
        node.style = style;
        node.fontFamily = fontFamily;
        node.overflow = overflow;
        node.softWrap = softWrap;
        node.maxLines = maxLines;
        node.minLines = minLines;
        return node;
    }

    @Override
    public final void update(ModifierNode modifierNode) {
        TextNode node = (TextNode) modifierNode;
        // draw-affecting attributes of the style changed
        boolean styleChanged = style != node.style
                && !style.spanStyle.hasSameNonLayoutAttributes(node.style.spanStyle);

        // The style comparison above is skipped when the very same TextStyle instance is passed,
        // so reusing an instance never counts as a draw change.
        boolean textChanged = false;
        if (!Objects.equals(node.text, text)) {
            node.text = text;
            node.textSubstitution = null;
            textChanged = true;
        }

        // This reads node.style before the next line overwrites it. In the other order, the style
        // would be compared with itself and a layout change would be missed.
        boolean layoutInvalidated = !node.style.hasSameLayoutAffectingAttributes(style);
        node.style = style;
        if (node.minLines != minLines) {
            node.minLines = minLines;
            layoutInvalidated = true;
        }
        if (node.maxLines != maxLines) {
            node.maxLines = maxLines;
            layoutInvalidated = true;
        }
        if (node.softWrap != softWrap) {
            node.softWrap = softWrap;
            layoutInvalidated = true;
        }
        if (!Objects.equals(node.fontFamily, fontFamily)) {
            node.fontFamily = fontFamily;
            layoutInvalidated = true;
        }
        if (node.overflow != overflow) {
            node.overflow = overflow;
            layoutInvalidated = true;
        }

        if (textChanged || layoutInvalidated) {
            // The cache receives every field, not only the changed ones, so after this block it
            // mirrors the node exactly.
            TextLayoutCache cache = node.getLayoutCache();
            cache.text = node.text;
            cache.style = node.style;
            cache.fontFamily = node.fontFamily;
            cache.overflow = node.overflow;
            cache.softWrap = node.softWrap;
            cache.maxLines = node.maxLines;
            cache.minLines = node.minLines;
            // The old cacheState is shifted left by two bits and its low two bits are set to 2.
            // For example, 1 becomes 6, binary 110.
            cache.cacheState = cache.cacheState << 2 | 2L;
            cache.markDirty();
        }
        // A detached node only gets its fields and cache updated. No invalidation is requested for
        // it.
        if (node.isAttached) {
            // Because && binds tighter than ||, semantics are invalidated on new text, or on a
            // draw-only style change when a semantics layout result exists.
            if (textChanged || styleChanged && node.semanticsLayoutResult != null) {
                SemanticsInvalidator.invalidateSemantics(node);
            }
            if (textChanged || layoutInvalidated) {
                FontCacheUtil.invalidateMeasurement(node);
                DrawInvalidator.invalidateDraw(node);
            }
            // A draw-only style change redraws without re-measuring. If layout also changed, draw
            // is invalidated again here.
            if (styleChanged) {
                DrawInvalidator.invalidateDraw(node);
            }
        }
    }

    @Override
    public final int hashCode() {
        int result = text.hashCode();
        result = 31 * result + style.hashCode();
        result = 31 * result + fontFamily.hashCode();
        result = 31 * result + overflow;
        result = 31 * result + Boolean.hashCode(softWrap);
        result = 31 * result + maxLines;
        result = 31 * result + minLines;
        // The result is multiplied by 31 once more after the last field. This is consistent with
        // equals because both use the same fields.
        return 31 * result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TextModifierElement)) return false;
        TextModifierElement that = (TextModifierElement) other;

        if (!Objects.equals(text, that.text)) return false;
        if (!Objects.equals(style, that.style)) return false;
        if (!Objects.equals(fontFamily, that.fontFamily)) return false;
        if (overflow != that.overflow) return false;
        if (softWrap != that.softWrap) return false;
        if (maxLines != that.maxLines) return false;
        if (minLines != that.minLines) return false;

        return true;
    }
}
