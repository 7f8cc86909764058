// Stand-in for the com.tapjoy SDK's connect listener.
package com.tapjoy;

public interface TJConnectListener {

    void onConnectSuccess();

    void onConnectFailure();
}
