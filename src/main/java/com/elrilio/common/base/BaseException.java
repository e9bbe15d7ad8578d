/*
 * Checked exception that carries only a detail message.
 */
package com.elrilio.common.base;

public class BaseException extends Exception {
    public BaseException(String detailMessage) {
        super(detailMessage);
    }
}
