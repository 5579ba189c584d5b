/*
 * Thread subclass that keeps an IRealCallback in a protected field so subclasses can use it while
 * running.
 */
package com.ralvalor.uniteauth.domain;

import com.ralvalor.uniteauth.jar.IRealCallback;

/**
 * 带回调执行的
 */
public class ThreadWithIRealCallback extends Thread{
    protected IRealCallback realCallback;

    public ThreadWithIRealCallback(IRealCallback realCallback){
        this.realCallback = realCallback;
    }

    @Override
    public void run() {
        super.run();
    }
}
