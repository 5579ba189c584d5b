/*
 * Shows either a ready drawable or an image fetched from a URL. A non-null drawable is shown at
 * once. Otherwise a new thread opens an HTTP connection, decodes the response into a bitmap and
 * posts it back to the view's own thread for display. A failed download is logged and leaves the
 * current image as it was.
 */
package com.ralvalor.uniteauth.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 显示应用图标：有图标时直接显示，否则在子线程中下载图标地址的图片再显示。
 */
public class UacImageView extends ImageView {
    private static final String TAG = "UacImageView";

    public UacImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A non-null drawable always wins over url. With no drawable and a null or empty url, nothing
     * changes. Each download runs on its own thread, so after two quick calls the image from
     * whichever finishes last is shown.
     */
    public void setDrawableOrUrl(Drawable drawable, final String url) {
        if (drawable != null) {
            setImageDrawable(drawable);
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream inputStream = connection.getInputStream();
                    // decodeStream gives null when the bytes are not a decodable image; that case
                    // is dropped at 45 without clearing the view.
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (bitmap != null) {
                        // Views may only be changed on their own thread, so the bitmap goes
                        // through post instead of being set from this worker.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.w(TAG, "load " + url + " failed", e);
                } finally {
                    // In finally so the connection is released whether reading succeeded or threw.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
}
