/*
 * Builds and shows an alert dialog from a custom layout, using a title, message, optional service
 * text and up to two buttons set beforehand. getInstance keeps one helper and replaces it,
 * dropping earlier settings, when a different context is passed. The setters only store values;
 * show reads them and builds a fresh dialog on each call. The context must be an Activity, since
 * show casts it to check whether it is finishing. refresh rebuilds a showing dialog so changed
 * settings take effect.
 */
package me.gall.totalpay.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import me.gall.totalpay.android.Util;
import me.gall.totalpay.android.common.ConfigManager;

public class AlertDialogHelper {
    private static AlertDialogHelper instance;
    /**
     * Static so getInstance can compare the stored context with the one passed in.
     */
    static Context mContext;
    Window window;
    Dialog dialog;
    boolean cancelable = true;
    String serviceMessage, message;
    ScrollView scrollView;
    TextView titleView, contentView;
    Button leftButton, rightButton;
    OnClickListener leftClickListener, rightClickListener, defaultClickListener;
    String leftButtonText, rightButtonText, title;
    boolean appendService;

    private AlertDialogHelper(Context context) {
        mContext = context;
        message = "";
        appendService = false;
    }

    /**
     * A new helper with reset defaults is created on first use or when the context object differs.
     * Passing the same context returns the existing helper with its settings intact.
     */
    public static AlertDialogHelper getInstance(Context context) {
        if (instance == null || mContext != context) {
            instance = new AlertDialogHelper(context);
        }
        return instance;
    }

    public void setLeftButton(String text, OnClickListener listener) {
        this.leftClickListener = listener;
        this.leftButtonText = text;
    }

    /**
     * Does nothing unless a dialog is currently showing. Otherwise it dismisses the dialog and
     * builds a new one from the current settings.
     */
    public void refresh() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            show();
        }
    }

    public void setRightButton(String text, OnClickListener listener) {
        this.rightClickListener = listener;
        this.rightButtonText = text;
    }

    public void setAppendService(boolean appendService) {
        this.appendService = appendService;
    }

    /**
     * Needs show to have created a dialog first; before that, dialog is null.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void show() {

        // When the activity is finishing, show returns without creating a dialog.
        if (((Activity) mContext).isFinishing()) {
            return;
        }

        dialog = new AlertDialog.Builder(mContext).create();
        defaultClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        // The content view is set only after show, so the custom layout replaces the alert's
        // default content.
        dialog.show();
        dialog.setCancelable(cancelable);
        window = dialog.getWindow();

        // layout 不存在时会抛出 FileNotFoundException
        try {
            window.setContentView(Util.getLayoutIdentifier(mContext, "tp_alert_dialog"));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        // These ids must exist in the tp_alert_dialog layout; a missing one leaves its field null.
        scrollView = (ScrollView) window.findViewById(Util.getViewIdentifier(mContext, "tp_main_scrollview"));
        titleView = (TextView) window.findViewById(Util.getViewIdentifier(mContext, "tp_alert_title"));
        contentView = (TextView) window.findViewById(Util.getViewIdentifier(mContext, "tp_alert_content"));
        leftButton = (Button) window.findViewById(Util.getViewIdentifier(mContext, "tp_alert_left_btn"));
        rightButton = (Button) window.findViewById(Util.getViewIdentifier(mContext, "tp_alert_right_btn"));

        // When no title is set, the layout's own title text stays.
        if (title != null)
            titleView.setText(title);

        // 客服信息只加在显示的文字上，不改存下的 message，多次 show() 时不会重复
        String message = this.message;
        if (appendService) {
            message = message + "\n\r\n" + serviceMessage;
        }

        if (message != null) {
            contentView.setText(message);

            try {
                // Counts GB2312 bytes by re-reading them as ISO-8859-1, one char per byte. Each
                // Chinese character counts 2 and each ASCII character 1, so 120 Chinese characters
                // give 240, which passes the 200 limit.
                String contentStr = new String(message.getBytes("gb2312"), "iso-8859-1");
                Log.d(Util.getLogName(getClass()), "content length:" + contentStr.length());
                if (contentStr.length() > 200) {
                    // Long text gets a fixed scroll-view height below the title bar. That is 200
                    // dp in portrait (height greater than width) and 150 dp otherwise, converted
                    // by density: 200 × 2.0 gives 400 px.
                    int percent = mContext.getResources().getDisplayMetrics().heightPixels > mContext.getResources()
                            .getDisplayMetrics().widthPixels ? 200 : 150;
                    int height = (int) (percent * mContext.getResources().getDisplayMetrics().density);
                    LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, height);
                    lp.addRule(RelativeLayout.BELOW, Util.getViewIdentifier(mContext, "tp_alert_title_bar"));
                    scrollView.setLayoutParams(lp);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // A button whose text was never set keeps the layout's text and gets no listener. A set
        // text with a null listener falls back to the listener that only dismisses the dialog.
        if (leftButtonText != null) {
            leftButton.setText(leftButtonText);
            leftButton.setOnClickListener(leftClickListener == null ? defaultClickListener : leftClickListener);

        }

        if (rightButtonText != null) {
            rightButton.setText(rightButtonText);
            rightButton.setOnClickListener(rightClickListener == null ? defaultClickListener : rightClickListener);

        }
    }

    // 为空时使用配置中的客服信息
    public void setServiceMessage(String serviceMessage) {
        // A null, empty or whitespace-only value falls back to the stored preference
        // tp_msg_costom_service, or to "" when that preference is absent.
        if (serviceMessage == null || serviceMessage.trim().equals("")) {
            this.serviceMessage = ConfigManager.getInstance(mContext).getPreferences().getString("tp_msg_costom_service", "");
        } else {
            this.serviceMessage = serviceMessage;
        }
    }

}
