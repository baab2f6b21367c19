/*
 * Implements IDialog with Android's Toast and AlertDialog. The short showDialog passes fixed
 * cancel and confirm labels to the full one, which routes both buttons to the same callback.
 */
package net.duohuo.core.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Toasts and two-button dialogs with the system's widgets.
 */
public class DialogImpl implements IDialog {
    @Override
    public void showToastShort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showDialog(Context context, String title, String msg, DialogCallBack callBack) {
        showDialog(context, title, msg, "取消", "确定", callBack);
    }

    @Override
    public void showDialog(Context context, String title, String msg, String negative, String positive,
                           final DialogCallBack callBack) {
        // One listener serves both buttons; the callback tells them apart by the which value,
        // BUTTON_NEGATIVE or BUTTON_POSITIVE.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null callback is allowed: the dialog then just closes on either button.
                if (callBack != null) {
                    callBack.onClick(which);
                }
            }
        };
        // Not cancelable, so back or a tap outside won't dismiss it; the user has to press one of
        // the two buttons.
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setNegativeButton(negative, listener).setPositiveButton(positive, listener)
                .setCancelable(false).show();
    }
}
