// Stand-in for the closed Agoo push SDK (com.taobao.agoo): the result of an alias call.
package com.taobao.agoo;

public interface ICallback {
    void onSuccess();

    void onFailure(String errorCode, String errorMessage);
}
