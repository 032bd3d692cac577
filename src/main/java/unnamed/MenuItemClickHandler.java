/*
 * Handles a menu item click in one of two ways chosen by kind, and reports every click as
 * consumed. Kind 0 passes the selection's start to the menu's action handler. Any other kind
 * launches the TextClassification's intent through a PendingIntent built for the given context.
 */
package unnamed;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;
import android.view.textclassifier.TextClassification;

public final class MenuItemClickHandler implements MenuItem.OnMenuItemClickListener {
    public final int kind;
    public final Object target;
    public final Object argument;

    public MenuItemClickHandler(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (kind) {
            case 0: {
                TextActionMenu menu = (TextActionMenu) target;
                SelectionInfo item = (SelectionInfo) argument;
                menu.actionHandler.onMenuAction(item.start);
                return true;
            }
            default: {
                Context context = (Context) target;
                TextClassification classification = (TextClassification) argument;
                String text = classification.getText();
                // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
                PendingIntent pendingIntent = PendingIntent.getActivity(context, text != null ? text.hashCode() : 0,
                        classification.getIntent(), 201326592);
                // On API 34 and later, the intent is sent with options from
                // Api34Impl.allowBackgroundActivityStart, and a cancelled intent is only logged.
                // Earlier versions send plainly and rethrow cancellation as a RuntimeException.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    try {
                        Api34Impl.sendWithOptions(pendingIntent,
                                Api34Impl.allowBackgroundActivityStart(ActivityOptions.makeBasic()).toBundle());
                    } catch (PendingIntent.CanceledException e) {
                        Log.e("TextClassification", "error sending pendingIntent: " + pendingIntent + " error: " + e);
                    }
                } else {
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        throw new RuntimeException(e);
                    }
                }
                return true;
            }
        }
    }
}
