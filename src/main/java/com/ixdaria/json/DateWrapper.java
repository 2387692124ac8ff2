/*
 * Lets JsonArchiver write a Date as a bare epoch-millisecond number, and the no-argument
 * constructor with initializeWithJsonProxy rebuild the Date from such a number.
 */
package com.ixdaria.json;

import java.util.Date;

/**
 * Carries a Date through JSON as its epoch milliseconds.
 */
public class DateWrapper implements JsonSerializable {
    private Date date;

    public DateWrapper() {
    }

    public DateWrapper(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public Object toJsonProxy() {
        return date.getTime();
    }

    @Override
    public void initializeWithJsonProxy(Object proxy) {
        date = new Date(((Number) proxy).longValue());
    }
}
