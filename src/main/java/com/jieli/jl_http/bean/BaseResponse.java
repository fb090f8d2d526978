package com.jieli.jl_http.bean;

/**
 * The cloud's reply: {"status": ..., "message": ...}. Status 0 is success; the message is the
 * reply's data then, and the reason otherwise.
 */
public class BaseResponse<T> {
    private int status;
    private T message;

    public boolean isSuccessful() {
        return status == 0;
    }

    public int getStatus() {
        return status;
    }

    public T getMessage() {
        return message;
    }
}
