/*
 * Static wrappers that each make a single platform call, for scroll capture, view translation and
 * text classification.
 */
package unnamed;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.ScrollCaptureCallback;
import android.view.ScrollCaptureTarget;
import android.view.autofill.AutofillId;
import android.view.textclassifier.TextSelection;
import android.view.translation.TranslationRequestValue;
import android.view.translation.TranslationResponseValue;
import android.view.translation.ViewTranslationRequest;
import android.view.translation.ViewTranslationResponse;

public abstract class ViewCompatHelper {

    /**
     * The view is passed as the target's view, so a SuspendingService must be an android View.
     */
    public static ScrollCaptureTarget createScrollCaptureTarget(SuspendingService view, Rect localVisibleRect, Point offset, ScrollCaptureCallback callback) {
        return new ScrollCaptureTarget(view, localVisibleRect, offset, callback);
    }

    public static ViewTranslationRequest.Builder newTranslationRequestBuilder(AutofillId virtualId, long sourceId) {
        return new ViewTranslationRequest.Builder(virtualId, sourceId);
    }

    /**
     * Has no body and does nothing.
     */
    public static void noOp() {
    }

    public static void enableTextClassification(TextSelection.Request.Builder builder) {
        // Makes the selection request also return a text classification.
        builder.setIncludeTextClassification(true);
    }

    public static void setTranslationText(ViewTranslationRequest.Builder builder, TranslationRequestValue value) {
        // Stores the value under "android:text", the same key getTranslatedText reads from the
        // response.
        builder.setValue("android:text", value);
    }

    public static TranslationResponseValue getTranslatedText(ViewTranslationResponse response) {
        return response.getValue("android:text");
    }
}
