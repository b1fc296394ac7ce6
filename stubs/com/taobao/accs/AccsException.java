// Stand-in for the closed ACCS push SDK (com.taobao.accs): a failure to set up the channel.
package com.taobao.accs;

public class AccsException extends Exception {
    public AccsException(String message) {
        super(message);
    }
}
