package com.sl.whale.api;

/**
 * The envelope of every answer of the backend: {@code status} "0" is success, "2000" a failure
 * the client does not report, anything else a failure whose {@code msg} is shown.
 */
public class BaseResp<T> {
    private String status;
    private String msg;
    private T result;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
