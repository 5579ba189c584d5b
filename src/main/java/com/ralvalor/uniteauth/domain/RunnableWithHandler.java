/*
 * Base for named tasks that report an integer outcome to a Handler; subclasses override run() and
 * call sendMessage when done.
 */
package com.ralvalor.uniteauth.domain;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.google.gson.Gson;

/**
 * runnble with handle
 */
public class RunnableWithHandler implements Runnable{

    protected String name;
    protected  Gson gson = new Gson();
    protected Handler handler;

    /**
     * runnble with handle
     * @param name  name
     * @param handler handler
     */
    RunnableWithHandler(@NonNull String name, Handler handler) {
        this.name = name;
        this.handler = handler;
    }

    @Override
    public void run() {    }

    protected void sendMessage(int errorCode){
        Message message = Message.obtain();
        message.what = errorCode;
        // Carries the task name so the receiving handler can tell which task sent it.
        message.obj = name;

        // Requires a non-null handler.
        handler.sendMessage(message);
    }
}
