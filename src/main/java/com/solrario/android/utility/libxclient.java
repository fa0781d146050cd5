/*
 * Binds the native xclient library, which is loaded once when the class initialises, and runs its
 * event loop on a background thread. xclient_event_task stores the callback in a static field and
 * starts a thread that calls xclient_event_init, loops on xclient_event_wait while it returns 0,
 * and then calls xclient_event_fin. xclient_event forwards each event array to that stored
 * callback.
 */
package com.solrario.android.utility;

public class libxclient {

  static { 
	  System.loadLibrary("xclient"); 
  }

  /**
   * Shared by every thread; each xclient_event_task call replaces it, and events that arrive while
   * it is null are only logged.
   */
  private static callback xclient_callback = null;
  /**
   * True from just before xclient_event_init until just after xclient_event_fin on the event
   * thread.
   */
  public static boolean bInside = false;

  public static native void xclient_init(String xmpp_server,
          String xmpp_username,
          String xmpp_password,
          String xmpp_resource);

  public static native void xclient_fin();

  public static native void xclient_presence_showstatus_send(String from, String to, String status);
  
  public static native int xclient_alarm_send(String from, String to, String msg);
  
  public static native int xclient_ftp_send2(String mfile_id, String from, String to);
  
  public static native int xclient_ftp_send(String to_id, String url, String user_id);
  
  public static native void xclient_vcard_get(String userid);

  public static native int xclient_vcard_set_withpath(String fullpath_param, String url_param, String userid_param);
  
  public static native void xclient_group_sync_send(String from, String to, String msg);
  
  public static native void xclient_group_message_send(String from, String to, String msg);

  public static native void xclient_message_send(String to, String msg);

  public static native void xclient_iq_ping_send(String from, String to);

  public static native int xclient_iq_get_roster_send();

  public static native void xclient_xclient_send_ping(String from, String to);

  public static native int xclient_my_fileevent_status_read(String from, String to, String msg);

  public static native void xclient_event_init();

  public static native int xclient_event_wait();

  public static native void xclient_event_fin();

  public static interface callback {
          public void event(String[] tv);
  }

  /**
   * Each call starts a new thread, so calling again while one is running leaves two loops sharing
   * the single stored callback.
   */
  public static void xclient_event_task(callback cb) {
          xclient_callback = cb;

          Thread task = new Thread() {
                  public void run() {
                          Log.d("!!!!! Kai !!!!!", "xclient_event_task - run start");
                          bInside = true;
                          xclient_event_init();
                          // Any nonzero result ends the loop and moves on to xclient_event_fin.
                          while (xclient_event_wait() == 0) {
                                  Log.d("!!!!! Kai !!!!!", "xclient_event_wait ok");
                          }
                          xclient_event_fin();
                          bInside = false;
                          Log.d("!!!!! Kai !!!!!", "xclient_event_task - run end");

                  }
          };

          task.start();
  }

  public static void xclient_event(String[] tv) {
          // Logs the first element, or null when the array is null or empty.
          Log.d("!!!!! Kai !!!!!", "xclient_event: tv[0]=" + ((tv==null || tv.length <= 0)? null : tv[0]));
          if (xclient_callback != null)
                  xclient_callback.event(tv);
  }

}
