/*
 * Lists the privacy protection intervals as tappable rows, built from two resource arrays matched
 * by index: int values and their display names. A tap stores the row's value through
 * SettingInfoUtil, then tells the listener, then dismisses. Because of that order, a listener that
 * reads the setting already sees the new value.
 */
package com.ralvalor.uniteauth.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvalor.uniteauth.R;
import com.ralvalor.uniteauth.utils.SettingInfoUtil;

/**
 * 安全隐私保护时长的选择弹窗。选中一项后先保存该时长，再通知监听者，然后关闭。
 */
public class UacTimeIntervalDialog extends Dialog {

    private IntervalCheckListener intervalCheckListener;

    public UacTimeIntervalDialog(@NonNull Context context) {
        super(context, R.style.UacDialog);
        setContentView(R.layout.uac_time_interval_dialog);
        LinearLayout intervalsLayout = findViewById(R.id.uac_dialog_intervals);
        // names is read at the same index as intervals, so it needs at least as many entries or
        // names[i] throws. Extra names are never shown.
        int[] intervals = context.getResources().getIntArray(R.array.uac_privacy_protect_intervals);
        String[] names = context.getResources().getStringArray(R.array.uac_privacy_protect_interval_names);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < intervals.length; i++) {
            // Copied to a final local so each row's listener keeps its own value, not the loop
            // variable.
            final int interval = intervals[i];
            // Inflated against the container with attachToRoot false, so the row gets the
            // container's layout params. It is added by hand at 169.
            TextView item = (TextView) inflater.inflate(R.layout.uac_time_interval_item, intervalsLayout, false);
            item.setText(names[i]);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingInfoUtil.getInstance().setPrivacyProtectInterval(interval);
                    // The listener is read at tap time, so one set after construction still gets
                    // the call. When it is null, only the save and the dismiss happen.
                    if (intervalCheckListener != null) {
                        intervalCheckListener.onChecked(interval);
                    }
                    dismiss();
                }
            });
            intervalsLayout.addView(item);
        }
    }

    public void setIntervalCheckListener(IntervalCheckListener listener) {
        intervalCheckListener = listener;
    }

    public interface IntervalCheckListener {
        void onChecked(int interval);
    }
}
