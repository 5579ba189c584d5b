/*
 * A title bar that inflates uac_view_title_bar into itself, fills itself with the theme blue and
 * takes its title from the uacTitle XML attribute. It keeps the back and setting children so
 * callers can attach click listeners to them and show or hide the setting entry.
 */
package com.ralvalor.uniteauth.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvalor.uniteauth.R;

/**
 * 页面标题栏：返回（main_toolbar_back）、标题（main_toolbar_title，取自属性 uacTitle）、
 * 副标题（main_toolbar_subtitle，隐藏）、设置入口（main_toolbar_setting，默认隐藏）。
 */
public class UacTitleBar extends RelativeLayout {

    private View back;
    private View setting;

    public UacTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.uac_view_title_bar, this, true);
        setBackgroundResource(R.color.uac_theme_blue);
        back = findViewById(R.id.main_toolbar_back);
        setting = findViewById(R.id.main_toolbar_setting);
        // When uacTitle is absent, getString gives null and the title shows empty. The TypedArray
        // is recycled right after the read because these arrays are pooled.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UacTitleBar);
        ((TextView) findViewById(R.id.main_toolbar_title)).setText(typedArray.getString(R.styleable.UacTitleBar_uacTitle));
        typedArray.recycle();
    }

    public void setBackListener(View.OnClickListener listener) {
        back.setOnClickListener(listener);
    }

    public void setSettingListener(View.OnClickListener listener) {
        setting.setOnClickListener(listener);
    }

    public void setSettingVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden setting entry takes no room in the bar.
        setting.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
