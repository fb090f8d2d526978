package com.jieli.jl_http.interfaces;

/**
 * The result of a cloud request.
 */
public interface IActionListener<T> {
    void onSuccess(T response);

    void onError(int code, String message);
}
