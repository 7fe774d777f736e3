/*
 * Handles an agenda-item alarm that carries a title and an item id. If a BaseActivity is active,
 * both are forwarded as a local broadcast to the open screen; otherwise a tappable system
 * notification opening AgendaDetailActivity for that item is posted.
 */
package pl.elnobex.mkonferencja.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity;
import pl.elnobex.mkonferencja.activities.BaseActivity;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        // A missing id falls back to 0. The id is used both as the notification id and as the
        // PendingIntent request code, so an alarm for the same item replaces its earlier
        // notification.
        int id = intent.getIntExtra("id", 0);
        if (isAppInForeground(context)) {
            Intent messageIntent = new Intent();
            String action = "pl.elnobex.mkonferencja.Activities.BaseActivity";
            messageIntent.setAction(action);
            messageIntent.putExtra("message", title);
            messageIntent.putExtra("agendaItemId", id);
            // A local broadcast reaches only receivers registered in this process for this exact
            // action.
            LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);
        } else {
            Intent detailIntent = new Intent(context, AgendaDetailActivity.class);
            // The detail screen gets the item id under a different key from the one the broadcast
            // above uses.
            detailIntent.putExtra("tag_agenda_item_id", id);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification.Builder(context)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(title).setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(PendingIntent.getActivity(context, id, detailIntent, PendingIntent.FLAG_ONE_SHOT))
                    .build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(id, notification);
        }
    }

    public boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the top one.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        // Foreground only while a BaseActivity is resumed, as only then its receiver takes the
        // local broadcast; since API 21 the task list also shows this app while in the background.
        if (BaseActivity.isActive && (taskInfo.isEmpty() || taskInfo.get(0).topActivity.getPackageName().equals(context.getPackageName()))) {
            return true;
        }
        return false;
    }
}
