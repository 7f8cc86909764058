// Stand-in for the com.vungle.publisher SDK's init listener.
package com.vungle.publisher;

public interface VungleInitListener {

    void onSuccess();

    void onFailure(Throwable error);
}
