/*
 * Stand-in for the maker's card library (com.ralvalor.multichip, no registry serves it): one
 * inserted card as JarMultiJniApiManager.getAll lists it.
 */
package com.ralvalor.multichip.param;

public class JniApiParam {
    public int chipType;
    public String cardId;
}
