// Stand-in for the closed Agoo push SDK (com.taobao.agoo): the result of registering the device.
package com.taobao.agoo;

public abstract class IRegister {
    public abstract void onSuccess(String deviceToken);

    public abstract void onFailure(String errorCode, String errorMessage);
}
