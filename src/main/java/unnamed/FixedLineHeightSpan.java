package unnamed;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * A LineHeightSpan that adjusts line height in a way that correctly supports lines with
 * multiple font sizes and non-trivial baseline shifts (e.g. superscripts).
 */
public final class FixedLineHeightSpan implements LineHeightSpan {
    // The desired line height in pixels.
    public final float lineHeight;

    public FixedLineHeightSpan(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    @Override
    public final void chooseHeight(CharSequence text, int start, int end, int spanStartVertical, int lineHeight,
            Paint.FontMetricsInt fm) {
        // default implementation doesn't quite work right if multiple font sizes are
        // involved on the same line
        int currentHeight = fm.descent - fm.ascent;
        // A zero or negative height would make the ratio undefined, so the line is left unchanged.
        if (currentHeight <= 0) {
            return;
        }

        // adjust ascent and descent so that we wind up with the requested line height
        int requestedHeight = (int) (float) Math.ceil(this.lineHeight);
        float ratio = requestedHeight * 1.0F / currentHeight;
        fm.descent = (int) Math.ceil((double) fm.descent * ratio);
        fm.ascent = fm.descent - requestedHeight;
    }
}
