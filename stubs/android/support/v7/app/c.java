// Stand-in for the support library's alert dialog (android.support.v7.app.AlertDialog, known to
// the pages only under its obfuscated name c) and its builder c.a. It is a stand-in: appcompat is
// not part of this build, so it hands on to the framework's android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * An alert dialog; built through c.a.
 */
public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    /**
     * Builder of c. The button setters take no label: the positive button gets the framework's
     * OK word and the negative one its Cancel word; listeners tell them apart by which.
     */
    public static class a {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable;

        public a(Context context) {
            this.context = context;
        }

        /**
         * The no-argument option: makes the dialog cancelable (back and outside taps cancel it
         * and reach the cancel listener).
         */
        public a a() {
            cancelable = true;
            return this;
        }

        /** The content view. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** The positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** The cancel listener. */
        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** The message. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** The negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            c dialog = new c(context);
            if (message != null)
                dialog.setMessage(message);
            if (view != null)
                dialog.setView(view);
            if (positiveListener != null)
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok),
                        positiveListener);
            if (negativeListener != null)
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
                        negativeListener);
            if (cancelable)
                dialog.setCancelable(true);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
