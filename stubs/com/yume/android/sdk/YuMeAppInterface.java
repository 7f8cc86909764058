// Stand-in for the com.yume.android.sdk SDK's interface to the app: its events and what the SDK asks of the app.
package com.yume.android.sdk;

import android.content.Context;

public interface YuMeAppInterface {

    void YuMeApp_EventListener(YuMeAdBlockType blockType, YuMeAdEvent event, YuMeAdStatus status);

    Context YuMeApp_GetApplicationContext();

    Context YuMeApp_GetActivityContext();

    YuMeAdViewInfo YuMeApp_GetAdViewInfo();

    String YuMeApp_GetUpdatedQSParams();
}
