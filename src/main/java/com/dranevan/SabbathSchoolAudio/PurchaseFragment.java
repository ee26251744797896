/*
 * Builds a dialog fragment driven entirely by its arguments: "title" sets the dialog title,
 * "layout" picks the content layout (with a default), and "buttons" lists view ids that each get
 * the shared click listener. The title area is tinted and given a background drawable while
 * keeping its padding. Dismissal is passed on to an optional outside listener. The click listener
 * must be set before the view is created, because onCreateView reads it only once.
 */
package com.dranevan.SabbathSchoolAudio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PurchaseFragment extends DialogFragment {
    private View.OnClickListener onClickListener = null;

    private DialogInterface.OnDismissListener onDismissListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), getTheme());
        final String title = getArguments().getString("title");
        dialog.setTitle(title);
        final TextView dialogTitle = dialog.findViewById(android.R.id.title);
        final ViewGroup parent = (ViewGroup)dialogTitle.getParent();

        // Tints the child at index 1 of the title's parent; if that chain yields null, the
        // NullPointerException is logged and the rest of the styling still runs.
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                parent.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.color_dark));
            }
        } catch(NullPointerException npe) {
            Log.i("korbonix", "error", npe);
        }
        if (dialogTitle != null) {
            dialogTitle.setTextColor(getResources().getColor(R.color.color_dark));
            setBackgroundAndKeepPadding(dialogTitle, R.drawable.background_group);
        }

        // The fragment handles its own dismissal, so that onDismiss below can forward it.
        dialog.setOnDismissListener(this);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.i("korbonix", "--------------- dismissing -----------------");
        // The outside listener is optional; when none is set, only the fragment's own dismissal
        // runs.
        if(getOnDismissListener() != null) {
            getOnDismissListener().onDismiss(dialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getArguments().getInt("layout", R.layout.activity_launchplaylesson_purchase), container);
        // The "buttons" argument must be present. Ids with no matching view in the inflated layout
        // are skipped, and a null click listener leaves the buttons without one.
        final int[] buttonArray = getArguments().getIntArray("buttons");

        for(int i:buttonArray) {
            final View v = view.findViewById(i);
            if(v != null) {
                v.setOnClickListener(getOnClickListener());
            }
        }
        return view;
    }


    /**
     * setBackgroundResource can replace the view's padding with the drawable's own, so the four
     * paddings are saved first and restored afterward.
     */
    public static void setBackgroundAndKeepPadding(View view, int background) {
        final int paddingTop = view.getPaddingTop();
        final int paddingLeft = view.getPaddingLeft();
        final int paddingRight = view.getPaddingRight();
        final int paddingBottom = view.getPaddingBottom();

        view.setBackgroundResource(background);

        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

    }

    public DialogInterface.OnDismissListener getOnDismissListener() {
        return onDismissListener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
