package unnamed;

import android.os.Build;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;

// TextPaint to Measure Text with
// Text Direction heuristic for Measuring width of text with BoringLayout
public final class TextMeasurer {

    /**
     * null is a valid result, so metricsComputed, not null, marks whether metrics were computed.
     */
    public BoringLayout.Metrics metrics;

    public boolean metricsComputed;

    // Stores a CharSequence without the CharacterStyle(s) that don't affect metrics
    public CharSequence strippedText;

    public final CharSequence textContext;

    public final TextPaint paint;

    public final int textDirectionHeuristic;

    // Stores the width value since it is needed in multiple locations for layout
    public float cachedWidth;

    // Stores the minimum intrinsic width value
    public float cachedMinWidth;

    public TextMeasurer(CharSequence textContext, TextPaint paint, int textDirectionHeuristic) {
        this.textContext = textContext;
        this.paint = paint;
        this.textDirectionHeuristic = textDirectionHeuristic;
        // NaN means not yet measured, because 0 is a real width.
        cachedWidth = Float.NaN;
        cachedMinWidth = Float.NaN;
    }

    // Returns null if text is not "boring" for the given text direction heuristic
    public final BoringLayout.Metrics getMetrics() {
        if (!metricsComputed) {
            TextDirectionHeuristic heuristic = TextDirectionMapping.toHeuristic(textDirectionHeuristic);
            // Only the API 33 path takes the direction heuristic. Earlier versions call isBoring
            // without it, so RTL text is excluded by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                metrics = BoringLayoutApi.isBoring(textContext, paint, heuristic);
            } else if (heuristic.isRtl(textContext, 0, textContext.length())) {
                // Don't use Boring Layouts for RTL text
                metrics = null;
            } else {
                metrics = BoringLayout.isBoring(textContext, paint, null);
            }
            metricsComputed = true;
        }
        return metrics;
    }

    /**
     * Cached after the first call. Returns the original text when nothing needs removing;
     * otherwise returns a copy without the non-metric spans, and the original is never changed.
     */
    public final CharSequence stripCharacterStyles() {
        CharSequence stripped = strippedText;
        if (stripped != null) {
            return stripped;
        }
        CharSequence text = textContext;
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            if (TypefaceLoader.hasSpan(spanned, CharacterStyle.class)) {
                CharacterStyle[] spans = spanned.getSpans(0, text.length(), CharacterStyle.class);
                if (spans != null && spans.length != 0) {
                    SpannableString modifiedText = null;
                    for (CharacterStyle span : spans) {
                        if (!(span instanceof MetricAffectingSpan)) {
                            if (modifiedText == null) {
                                // The copy is made only when the first span to remove is found.
                                modifiedText = new SpannableString(text);
                            }
                            modifiedText.removeSpan(span);
                        }
                    }
                    if (modifiedText != null) {
                        text = modifiedText;
                    }
                }
            }
        }
        strippedText = text;
        return text;
    }

    // returns the width of the text being measured
    public final float getWidth() {
        if (!Float.isNaN(cachedWidth)) {
            return cachedWidth;
        }

        BoringLayout.Metrics boringMetrics = getMetrics();
        // -1 means no boring metrics and sends the width to the desired-width measurement.
        float width = boringMetrics != null ? boringMetrics.width : -1;
        if (width < 0.0F) {
            int length = stripCharacterStyles().length();
            // Rounded up, so for example 41.2 becomes 42.
            width = (float) Math.ceil(Layout.getDesiredWidth(stripCharacterStyles(), 0, length, paint));
        }

        // Letter spacing may make the width come out short, so 0.5px is added.
        if (width != 0.0F) {
            if (textContext instanceof Spanned) {
                Spanned spanned = (Spanned) textContext;
                if (TypefaceLoader.hasSpan(spanned, WidthPadSpan.class)
                        || TypefaceLoader.hasSpan(spanned, WidthPadStyleSpan.class)) {
                    width += 0.5F;
                    cachedWidth = width;
                    return width;
                }
            }
            if (paint.getLetterSpacing() != 0.0F) {
                width += 0.5F;
            }
        }
        cachedWidth = width;
        return width;
    }
}
