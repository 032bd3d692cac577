/*
 * Static helper that builds Android's GraphemeClusterSegmentFinder, which the platform has from
 * API level 34, for a text and a paint; warmUp has an empty body.
 */
package unnamed;

import android.text.GraphemeClusterSegmentFinder;
import android.text.TextPaint;

public abstract class TextSegmentFactory {

    public TextSegmentFactory() {}

    public static GraphemeClusterSegmentFinder newGraphemeFinder(CharSequence cs, TextPaint tp) {
        GraphemeClusterSegmentFinder tm = new GraphemeClusterSegmentFinder(cs, tp);
        return tm;
    }

    public static void warmUp() {}
}
