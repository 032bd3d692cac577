package unnamed;

import android.view.KeyEvent;

/**
 * Interface for receiving key events, both before and after they reach the children.
 */
public interface KeyEventListener extends KeyEventSource {
    // Return [true] to consume the event, [false] for the parent to propagate the event.
    boolean onPreKeyEvent(KeyEvent keyEvent);

    // Return [true] to consume the event or [false] otherwise.
    boolean onKeyEvent(KeyEvent keyEvent);
}
