// Stand-in for the closed Agoo push SDK (com.taobao.agoo): the screen a vendor channel's
// notification opens; it hands its intent (the message's "id" and "body" extras) to onMessage.
package com.taobao.agoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BaseNotifyClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onMessage(getIntent());
    }

    protected void onMessage(Intent intent) {
    }
}
