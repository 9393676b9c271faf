/*
 * Generic envelope that each ReturnBean-typed ApiEnum entry is parsed into; that entry's TypeToken
 * fixes T.
 */
package com.brasavel.capsule.bean;

/**
 * 服务器统一返回结构：code "1" 表示成功，message 为提示信息，object 为数据。
 */
public class ReturnBean<T> {

    private String code;
    private String message;
    private T object;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getObject() {
        return object;
    }
}
