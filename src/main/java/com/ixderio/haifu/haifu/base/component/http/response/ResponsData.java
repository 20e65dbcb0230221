/*
 * Gson fills this from each reply: data holds the payload, and err_msg holds the server's message
 * when success is false.
 */
package com.ixderio.haifu.haifu.base.component.http.response;

/**
 * The server's reply to every request: code is CODE_TOKEN_EXPIRED for an expired or unknown token.
 */
public class ResponsData<T> {
    public static final int CODE_TOKEN_EXPIRED = 401;
    public boolean success;
    public String err_msg;
    public int code;
    public T data;
}
