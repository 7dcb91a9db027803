/*
 * Builds a title-less dialog from a layout looked up by name.
 */
package me.gall.totalpay.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.FileNotFoundException;

import me.gall.totalpay.android.Util;

/**
 * A progress dialog with one line of text, from the layout tp_progress_dialog.
 */
public class LoadingDialog extends Dialog {

    private TextView tipTextView;

    public LoadingDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            View view = Util.inflateView(context, "tp_progress_dialog");
            tipTextView = (TextView) view.findViewById(Util.getViewIdentifier(context, "tipTextView"));
            setContentView(view);
        } catch (FileNotFoundException e) {
            // A missing layout leaves the dialog without content and tipTextView null.
            e.printStackTrace();
        }
    }

    public void setMessage(String message) {
        // Without the text view, setting a message does nothing.
        if (tipTextView != null) {
            tipTextView.setText(message);
        }
    }
}
