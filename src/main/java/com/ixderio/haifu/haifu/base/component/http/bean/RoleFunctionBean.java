/*
 * Gson-mapped entry of the role-function reply's list.
 */
package com.ixderio.haifu.haifu.base.component.http.bean;

/**
 * A function the user's role may use.
 */
public class RoleFunctionBean {
    public String code;
    public String name;
}
