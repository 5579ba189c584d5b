/*
 * A dialog with a title, an optional subtitle, one text field and cancel and confirm buttons,
 * built from uac_input_dialog. The constructor picks the title and hint from type. Callers attach
 * their own click listeners to the two buttons and read the typed text through getInputContent.
 */
package com.ralvalor.uniteauth.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvalor.uniteauth.R;

/**
 * 输入弹窗：type 0 输入安全卡PIN码，type 1 输入登录密码（副标题显示用户名）。
 */
public class UacInputDialog extends Dialog {

    private TextView subtitle;
    private EditText input;
    private TextView cancel;
    private TextView confirm;

    public UacInputDialog(@NonNull Context context, int type) {
        super(context, R.style.UacDialog);
        setContentView(R.layout.uac_input_dialog);
        TextView title = findViewById(R.id.uac_dialog_title);
        subtitle = findViewById(R.id.uac_dialog_subtitle);
        input = findViewById(R.id.uac_dialog_input);
        cancel = findViewById(R.id.uac_dialog_cancel);
        confirm = findViewById(R.id.uac_dialog_confirm);
        // Only 0 selects the PIN texts. Every other value, not just 1, gets the password title and
        // hint.
        if (type == 0) {
            title.setText(R.string.uac_input_pin_title);
            input.setHint(R.string.uac_hint_pin);
        } else {
            title.setText(R.string.uac_input_password_title);
            input.setHint(R.string.uac_hint_password);
        }
    }

    /**
     * The subtitle keeps the visibility the layout gives it until this is called. No method here
     * hides it again.
     */
    public void setSubtitle(String text) {
        subtitle.setText(text);
        subtitle.setVisibility(View.VISIBLE);
    }

    public void setCancelButton(View.OnClickListener listener) {
        cancel.setOnClickListener(listener);
    }

    public void setConfirmButton(View.OnClickListener listener) {
        confirm.setOnClickListener(listener);
    }

    /**
     * Returns the text as typed, empty when nothing was entered. It is not trimmed, so surrounding
     * spaces reach the caller.
     */
    public String getInputContent() {
        return input.getText().toString();
    }

    /**
     * 点击确定时，把输入的内容交给调用方
     */
    public interface InputCompleteCallback {
        void onComplete(UacInputDialog dialog, CharSequence inputContent);
    }
}
