/*
 * Lists the two local authentication modes, fingerprint and gesture, each carrying the string flag
 * it reports.
 */
package com.ralvalor.uniteauth.bean;

/**
 * 本机认证方式
 */
public enum MachineAuthMode {
    Fingerprint("1"),       //指纹
    Gesture("2");           //手势

    private final String flag;       //本机op中的flag

    MachineAuthMode(String flag){
        this.flag = flag;
    }

    public String getFlag(){
        return this.flag;
    }
}
