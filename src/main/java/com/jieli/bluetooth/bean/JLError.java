/*
 * Plain mutable pair of an int code and a message; code starts at 0 and message at null until set.
 */
package com.jieli.bluetooth.bean;

/**
 * An error code with its message.
 */
public class JLError {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
