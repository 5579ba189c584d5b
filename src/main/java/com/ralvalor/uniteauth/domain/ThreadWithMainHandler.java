/*
 * Thread base class that keeps a caller-supplied Handler and a Gson instance, and reports a result
 * code to that handler when work is done.
 */
package com.ralvalor.uniteauth.domain;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.google.gson.Gson;

/**
 * 带主线程handler，在完成任务之后，向主线程send
 */
public class ThreadWithMainHandler extends Thread{
    protected Handler handler;
    protected Gson gson = new Gson();

    public ThreadWithMainHandler(@NonNull String name, Handler handler) {
        super(name);
        this.handler = handler;
    }

    /**
     * 向主线程发送消息
     * @param err
     */
    protected void sendMessage(int err) {
        // Message.obtain takes a pooled Message; what carries the code and obj the thread name, so
        // the receiver can tell which thread sent it.
        Message message = Message.obtain();
        message.what = err;
        message.obj = this.getName();
        handler.sendMessage(message);
    }
}
