/*
 * Wraps a platform WindowInsets, which the base class holds in platformInsets. Both consume calls
 * wrap a new platform object instead of changing this one. Stable insets are read lazily into
 * consumedStableInsets, and setStableInsets can replace that cached value.
 */
package unnamed;

import android.view.WindowInsets;

public class WindowInsetsApi21 extends WindowInsetsCompatBase {
    public Insets consumedStableInsets;

    public WindowInsetsApi21(final WindowInsetsCompat windowInsetsCompat, final WindowInsets windowInsets) {
        super(windowInsetsCompat, windowInsets);
        this.consumedStableInsets = null;
    }

    @Override
    public WindowInsetsCompat consumeStableInsets() {
        return WindowInsetsCompat.create(platformInsets.consumeStableInsets(), null);
    }

    @Override
    public WindowInsetsCompat consumeSystemWindowInsets() {
        return WindowInsetsCompat.create(platformInsets.consumeSystemWindowInsets(), null);
    }

    @Override
    public final Insets getStableInsets() {
        // The platform values are read only while the cache is null. Setting it to null through
        // setStableInsets makes the next call read them again.
        if (consumedStableInsets == null) {
            consumedStableInsets = Insets.of(platformInsets.getStableInsetLeft(), platformInsets.getStableInsetTop(), platformInsets.getStableInsetRight(), platformInsets.getStableInsetBottom());
        }
        return consumedStableInsets;
    }

    @Override
    public boolean isConsumed() {
        return platformInsets.isConsumed();
    }

    @Override
    public void setStableInsets(final Insets consumedStableInsets) {
        this.consumedStableInsets = consumedStableInsets;
    }
}
