/*
 * Builds a prompt dialog with the UacDialog style from the uac_common_dialog layout. The caller
 * then sets the message and, for each button, its listener and optionally its text. type 1 hides
 * the cancel button and its divider, and any other type leaves both shown. Listeners are attached
 * exactly as given, so each listener decides whether a click dismisses the dialog.
 */
package com.ralvalor.uniteauth.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

import com.ralvalor.uniteauth.R;

/**
 * 通用提示弹窗：提示文字 + 取消/确定按钮。
 * type 1 只有确定按钮；type 2、3 有取消和确定两个按钮（按钮文字默认“取消”“确定”，可由调用方替换）。
 */
public class UacCommonDialog extends Dialog {

    /**
     * Looked up once in the constructor right after setContentView. Every setter below relies on
     * these being non-null, so the layout must contain all three ids.
     */
    private TextView summary;
    private TextView cancel;
    private TextView confirm;

    public UacCommonDialog(@NonNull Context context, int type) {
        super(context, R.style.UacDialog);
        setContentView(R.layout.uac_common_dialog);
        summary = findViewById(R.id.uac_dialog_summary);
        cancel = findViewById(R.id.uac_dialog_cancel);
        confirm = findViewById(R.id.uac_dialog_confirm);
        if (type == 1) {
            cancel.setVisibility(View.GONE);
            findViewById(R.id.uac_dialog_button_divider).setVisibility(View.GONE);
        }
    }

    /**
     * The summary can be set from a string resource or a ready string; whichever call comes last
     * wins.
     */
    public void setSummary(@StringRes int stringId) {
        summary.setText(stringId);
    }

    public void setSummary(String message) {
        summary.setText(message);
    }

    /**
     * This overload keeps the layout's button text. The overload with stringId replaces the text
     * before attaching the listener, and the confirm setters follow the same pattern.
     */
    public void setCancelButton(View.OnClickListener listener) {
        cancel.setOnClickListener(listener);
    }

    public void setCancelButton(@StringRes int stringId, View.OnClickListener listener) {
        cancel.setText(stringId);
        cancel.setOnClickListener(listener);
    }

    public void setConfirmButton(View.OnClickListener listener) {
        confirm.setOnClickListener(listener);
    }

    public void setConfirmButton(@StringRes int stringId, View.OnClickListener listener) {
        confirm.setText(stringId);
        confirm.setOnClickListener(listener);
    }
}
