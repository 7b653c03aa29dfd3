package jp.cyriria.sdkcore.services.interfaces;

import android.content.Context;

/**
 * Local notifications. tag identifies a notification: scheduling the same tag again replaces it,
 * and cancelLocalNotification removes it.
 */
public interface IPushService {
    void setContext(Context context);

    void scheduleLocalNotification(String message, int timeAfterSec, String sound, int tag);

    void scheduleLocalNotification(String message, int timeAfterSec, String sound, int tag, String bigMessage);

    void cancelLocalNotification(int tag);
}
