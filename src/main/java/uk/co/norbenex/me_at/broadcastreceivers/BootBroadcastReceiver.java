/*
 * Runs when this receiver's broadcast arrives and asks the shared UINotificationManager to
 * reschedule notifications; any exception is logged and swallowed so the receiver itself never
 * fails.
 */
package uk.co.norbenex.me_at.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import uk.co.norbenex.me_at.managers.UINotificationManager;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("BootBReceiver", "Received!");
        try {
            UINotificationManager.INSTANCE.rescheduleNotifications();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
