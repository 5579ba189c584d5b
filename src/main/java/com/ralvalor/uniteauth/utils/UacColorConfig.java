/*
 * Holds one theme color for the process. resetColor loads the uac_theme_blue color resource
 * through the application context, and until it is first called the field stays 0.
 */
package com.ralvalor.uniteauth.utils;

import android.support.v4.content.ContextCompat;

import com.ralvalor.uniteauth.ApplicationContext;
import com.ralvalor.uniteauth.R;

/**
 * 界面主题色，每次调用方发起登录时重置为默认色
 */
public class UacColorConfig {

    private static final UacColorConfig instance = new UacColorConfig();

    private int themeColor;

    private UacColorConfig() {
    }

    public static UacColorConfig getInstance() {
        return instance;
    }

    public void resetColor() {
        themeColor = ContextCompat.getColor(ApplicationContext.getContext(), R.color.uac_theme_blue);
    }
}
