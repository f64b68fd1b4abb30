// Stand-in for android.support.wearable.view.ConfirmationOverlay (Wearable Support Library, not served by
// any registry): not the real library. The served androidx.wear.widget.ConfirmationOverlay does the work
// (setType, FAILURE_ANIMATION, showOn are its own).
package android.support.wearable.view;

public class ConfirmationOverlay extends androidx.wear.widget.ConfirmationOverlay {
}
