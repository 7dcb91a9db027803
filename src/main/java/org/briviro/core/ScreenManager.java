package org.briviro.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Shows pages as the activity's content and dialogs over them. All view work is posted to the UI
 * thread, so any thread may call.
 */
public final class ScreenManager {

    public interface Page {
        boolean isPopup();

        void onShow();

        void onHide();

        View getView();

        String getTitle();
    }

    /**
     * Both are read and written only in runnables posted to the UI thread.
     */
    private static Page current;
    private static Dialog dialog;

    /**
     * Hides the old page, sets the new one's view as the content and its title (else the app's name)
     * as the activity's, shows it and sends 23041, on which Display makes it current.
     */
    public static void showPage(final Page page) {
        ApplicationManager.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The first page has no previous page to hide.
                if (current != null) {
                    current.onHide();
                }
                current = page;
                ApplicationManager.getActivity().setContentView(page.getView());
                ApplicationManager.getActivity().setTitle(page.getTitle() == null ? ApplicationManager.getAppName() : page.getTitle());
                page.onShow();
                // Sent after onShow, so the page is already visible when Display makes it current.
                MessageManager.sendMessage(23041, page);
            }
        });
    }

    /**
     * Canvas to canvas: Display hides, shows and sends itself. Both canvases show the screen view,
     * which is set again in case the activity is a new one.
     */
    public static void swapPage(final Page page) {
        ApplicationManager.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // No onHide, onShow or 23041 here; Display does those itself.
                current = page;
                ApplicationManager.getActivity().setContentView(page.getView());
                ApplicationManager.getActivity().setTitle(page.getTitle() == null ? ApplicationManager.getAppName() : page.getTitle());
            }
        });
    }

    public static void showViewDialog(String title, String msg, View content, boolean cancelable,
            DialogInterface.OnClickListener l) {
        // Built on the calling thread and shown later on the UI thread.
        AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationManager.getActivity())
                .setTitle(title).setMessage(msg).setView(content).setCancelable(cancelable);
        // Without a listener there is no button, so only Back closes the dialog, and only when it
        // is cancelable.
        if (l != null) {
            builder.setPositiveButton(android.R.string.ok, l);
        }
        show(builder);
    }

    /**
     * One button; Back does not dismiss it.
     */
    public static void showMessageDialog(String title, String msg, String button,
            DialogInterface.OnClickListener l) {
        show(new AlertDialog.Builder(ApplicationManager.getActivity()).setTitle(title).setMessage(msg)
                .setPositiveButton(button, l).setCancelable(false));
    }

    /**
     * A dialog cannot show a message and a list at once: msg is not shown.
     */
    public static void showListDialog(String title, String msg, String[] items,
            DialogInterface.OnClickListener l, boolean cancelable) {
        show(new AlertDialog.Builder(ApplicationManager.getActivity()).setTitle(title)
                .setItems(items, l).setCancelable(cancelable));
    }

    private static void show(final AlertDialog.Builder builder) {
        ApplicationManager.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only the last dialog shown is kept. An earlier one still open can no longer be
                // closed through dismissDialog.
                dialog = builder.show();
            }
        });
    }

    /**
     * Dismisses the dialog shown last when ms have passed, and no other one.
     */
    public static void dismissDialogLater(final int ms) {
        ApplicationManager.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Read when this runnable runs, not when it is posted. A show() posted earlier
                // from the same thread has already set dialog, and a dialog shown after the wait
                // begins is not dismissed. A dialog must already have been shown.
                final Dialog shown = dialog;
                ApplicationManager.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shown.dismiss();
                    }
                }, ms);
            }
        });
    }

    public static void dismissDialog() {
        ApplicationManager.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Nothing happens if no dialog has been shown yet.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }
}
