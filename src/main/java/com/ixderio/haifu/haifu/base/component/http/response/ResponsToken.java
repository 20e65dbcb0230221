package com.ixderio.haifu.haifu.base.component.http.response;

/**
 * The login's reply: data is the token.
 */
public class ResponsToken extends ResponsData<String> {
}
