/*
 * Declares toasts and two-button dialogs; the shorter showDialog leaves the button labels to the
 * implementation.
 */
package net.duohuo.core.dialog;

import android.content.Context;

public interface IDialog {
    void showToastShort(Context context, String msg);

    void showDialog(Context context, String title, String msg, DialogCallBack callBack);

    void showDialog(Context context, String title, String msg, String negative, String positive, DialogCallBack callBack);
}
