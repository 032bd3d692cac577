/*
 * Mutable box for one int, with a toString that shows the value and the object's identity hash.
 */
package unnamed;

import kotlin.text.CharsKt;

public final class IntRef {
    public int element = 0;

    @Override
    public final String toString() {
        int v = this.element;
        // hashCode is not overridden, so this is Object's hash; element 5 prints as IntRef(element
        // = 5)@ followed by that hash in hex.
        int hashCode = hashCode();
        CharsKt.checkRadix(16);
        String x = Integer.toString(hashCode, 16);

        return "IntRef(element = " + v + ")@" + x;
    }
}
