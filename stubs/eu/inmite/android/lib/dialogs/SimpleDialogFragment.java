/*
 * Small replacement for the styled-dialogs library's SimpleDialogFragment, which is served nowhere
 * here: a support DialogFragment whose dialog shows the title, view and buttons that build(Builder)
 * sets; a button click reaches the listener given for it.
 */
package eu.inmite.android.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * onCreateDialog passes a fresh Builder through build, which subclasses override to fill in, then
 * creates the AlertDialog from it; a button's click reaches its View listener with that button's
 * own view.
 */
public class SimpleDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return build(new Builder(getActivity())).builder.create();
    }

    protected Builder build(Builder builder) {
        return builder;
    }

    public static class Builder {
        final AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public Builder setPositiveButton(int textId, View.OnClickListener listener) {
            builder.setPositiveButton(textId, forward(listener));
            return this;
        }

        public Builder setNegativeButton(int textId, View.OnClickListener listener) {
            builder.setNegativeButton(textId, forward(listener));
            return this;
        }

        public Builder setView(View view) {
            builder.setView(view);
            return this;
        }

        private static DialogInterface.OnClickListener forward(final View.OnClickListener listener) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onClick(((AlertDialog) dialog).getButton(which));
                }
            };
        }
    }
}
