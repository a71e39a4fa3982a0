package com.pelvador.cantonfair.data;

/**
 * Envelope of every API answer: code 200 is success, msg the server's text, data the payload.
 */
public class ResponseJe<T> {
    /**
     * A missing code reads 0, never the success code 200.
     */
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
