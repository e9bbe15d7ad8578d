/*
 * Checked BaseException subtype that adds nothing beyond the message.
 */
package com.elrilio.common.base;

public class ParseException extends BaseException {
    public ParseException(String message) {
        super(message);
    }
}
