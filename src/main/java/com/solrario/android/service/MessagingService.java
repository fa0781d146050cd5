/*
 * Turns Firebase data messages into local notifications. A message is handled only when
 * libxclient.bInside is false and it carries a "type". The sender id, user and numeric type build
 * the notification text. A Notice titled with the sender id is stored, and a notification is shown
 * only when no such notice exists yet. pushNotification is static: it checks the "notification"
 * setting and routes a tap either to the SolrarioManager activity or to SolrarioService.
 */
package com.solrario.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solrario.android.SolrarioManager;
import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.sqlite.model.Notice;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;
import com.solrario.android.utility.libxclient;

import java.net.URLDecoder;
import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("Devvvvvvvvvv", "onMessageReceived");

        super.onMessageReceived(remoteMessage);

        Log.e("Devvvvvvvvvv", remoteMessage.toString());

        // Messages with an empty data map are ignored.
        if(remoteMessage.getData().size() > 0)
        {
            Map<String, String> data = remoteMessage.getData();
            Log.e("Devvvvvvvvvv", data.toString());

            String msgFrom, msgUser;
            int msgType = -1;
            String msgText = "";

            if(libxclient.bInside == false && data.containsKey("type"))
            {

                msgFrom = data.get("sid");
                msgUser = data.get("user");

                // The sender id is needed because it is the notice title used for the duplicate
                // check below.
                if(msgFrom == null || "".equals(msgFrom))
                    return;

                // A missing or non-numeric type throws here and the message is dropped.
                try{
                    msgType = Integer.parseInt(data.get("type"));
                }
                catch(Exception exception){
                    Log.w(TAG, "onMessageReceived parse int exception message = " + exception.getMessage());
                    return;
                }

                if(msgUser == null || "".equals(msgUser))
                {
                    msgUser = getString(R.string.default_new_friend);
                }

                // Types other than these four leave msgText empty, and the notification is still
                // posted with an empty body.
                switch(msgType)
                {
                    case D.NOTIFICATION_TYPE_VOICE:

                        msgText = msgUser + getString(R.string.msg_receive_voice_message);
                        break;
                    case D.NOTIFICATION_TYPE_MP3:
                        msgText = msgUser + getString(R.string.msg_receive_mp3_message);

                        break;
                    case D.NOTIFICATION_TYPE_TEXT:
                        msgText = data.get("display");

                        // A missing display field drops the message. If decoding fails, the raw
                        // encoded text is kept.
                        if( msgText != null )
                        {
                            try {
                                msgText = URLDecoder.decode(msgText, "UTF-8");
                            }
                            catch(Exception exception){
                                Log.w(TAG, "UTF-8 decode exception message = " + exception.getMessage());
                            }

                            msgText = msgUser + ": " + msgText;
                        }
                        else
                        {
                            return;
                        }
                        break;
                    case D.NOTIFICATION_TYPE_AUDIOBOOK:
                        msgText = data.get("display");

                        if( msgText != null )
                        {
                            try {

                                // The cut happens on the still-encoded string. For example,
                                // "My%20Book%20album..." becomes "My%20Book" and then "My Book".
                                // If there is no "%20album", indexOf gives -1 and substring
                                // throws, so the text stays undecoded.
                                msgText = msgText.substring(0, msgText.indexOf("%20album"));
                                msgText = URLDecoder.decode(msgText, "UTF-8");
                            }
                            catch(Exception exception){
                                Log.w(TAG, "UTF-8 decode exception message = " + exception.getMessage());
                            }

                            msgText = msgUser + " " + getString(R.string.msg_cloud_audiobook) + " " + msgText;
                        }
                        else
                        {
                            return;
                        }
                        break;
                }

                // While a notice titled with this sender id is stored, further messages from that
                // sender produce no notification.
                if( Utilities.getDB(getApplicationContext()).getMessageNoticesByTitle(msgFrom).size() == 0)
                {
                    // Math.random() is in [0,1), so the id falls in 0 to Integer.MAX_VALUE - 1. It
                    // is both saved in the notice and used as the notification id.
                    int nid = (int)(Math.random() * Integer.MAX_VALUE);

                    // The notice is inserted inside the log argument, so removing this log call
                    // would also remove the insert.
                    Log.e("Devvvvvvvv", "sid=" + msgFrom + " createMessageNotice=" + Utilities.getDB(getApplicationContext()).createMessageNotice(new Notice(msgFrom, Utilities.getDateTime(), Notice.TYPE_MESSAGE, String.valueOf(nid), false)) );

                    // Room -1 means no chat room is given.
                    pushNotification(getApplicationContext(), getString(R.string.app_name), msgText, "Message", nid, -1);
                }
            }
        }
    }

    /**
     * Posts a notification with the given title and body. The tag selects the tap target, and
     * (tag, id) identifies the notification to NotificationManager.
     */
    public static void pushNotification(Context context, String title, String body, String tag, int id, int room) {
        // read the notification setting from shared preferences
        Boolean notification = true;


        // Notifications default to on, so a failed read of the setting still lets the notification
        // show.
        try {
            notification = Utilities.getBooleanFromSharedPreferences(context,  "APP_SETTINGS", "notification");

        } catch(Exception exception){
            Log.w(TAG, "Exception message = " + exception.getMessage());
        }

        if(notification)
        {

            // Create the notification to be displayed
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_moorechat))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            Intent intent = new Intent();
            Bundle bundle = new Bundle();

            // A "Message" tag opens SolrarioManager with NOTIFICATION 1 and the room id. Any other
            // tag starts SolrarioService with NOTIFICATION -1.
            if ("Message".equals(tag)) {
                intent.setClassName(context.getPackageName(), SolrarioManager.class.getName());
                bundle.putInt("com.solrario.android.extra.NOTIFICATION", 1);
                bundle.putInt("com.solrario.android.extra.CHATROOM_ID", room);
                intent.putExtras(bundle);
                // One PendingIntent per chat room (request code = room id, -1 for none).
                builder.setContentIntent(PendingIntent.getActivity(context, room, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                intent.setClassName(context.getPackageName(), SolrarioService.class.getName());
                bundle.putInt("com.solrario.android.extra.NOTIFICATION", -1);
                intent.putExtras(bundle);
                // Request code 0 with FLAG_UPDATE_CURRENT makes all non-message notifications
                // share one PendingIntent, whose extras the latest call replaces.
                builder.setContentIntent(PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            // Launch notification
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != notificationManager) {
                // Posting with a (tag, id) pair already shown replaces that notification instead
                // of adding a new one.
                notificationManager.notify(tag, id, builder.build());
            }
        }
    }
}
