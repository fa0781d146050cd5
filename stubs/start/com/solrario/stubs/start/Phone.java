package com.solrario.stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrario.android.service.AccountService;
import com.solrario.android.utility.ConnectionState;
import com.solrario.stubs.shadows.ShadowLibxclient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app on Robolectric the way a phone does: starts it from the launcher, launches the activities
 * it starts (its own; other apps' intents are only kept in {@link #external}), keeps the back stack,
 * hands results back, and lets the main looper run in real time.
 */
public final class Phone {
	private record Screen(ActivityController<? extends Activity> controller, int requestCode) {
	}

	private final ArrayList<Screen> stack = new ArrayList<>();
	/** Intents the app sent to other apps (camera, gallery, mail, settings, browser). */
	public final List<Intent> external = new ArrayList<>();

	/** Starts the app from its launcher icon, in a new process. */
	public static Phone start() {
		hardware();
		newProcess();
		Phone phone = new Phone();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		phone.open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg), -1);
		phone.pump();
		return phone;
	}

	/** Kills the app's process (its data stays) and starts it again from the launcher. */
	public Phone restart() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).controller.pause().stop().destroy();
		}
		stack.clear();
		ShadowServiceManager.killAll();
		// the process's receivers die with it (its services never unregister theirs)
		shadowOf(RuntimeEnvironment.getApplication()).clearRegisteredReceivers();
		return start();
	}

	/**
	 * The phone's media: a media store, any sound plays for a second, and the microphone hears a 440 Hz
	 * tone, its samples coming in real time.
	 */
	private static void hardware() {
		MediaStoreProvider.install(RuntimeEnvironment.getApplication());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			private long n;

			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				int rate = record.getSampleRate();
				for (int i = 0; i < size; i++, n++) {
					buf[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / rate));
				}
				try {
					Thread.sleep(size * 1000L / rate);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/**
	 * What a new process gives the app: its static fields back at their first values (tests of one
	 * class share a JVM), and no chat session left from the last one.
	 */
	private static void newProcess() {
		ShadowLibxclient.reset();
		set("com.solrario.android.data.D", "SERVER_IP", "chat-server.example");
		set("com.solrario.android.data.G", "tokenRegister", null);
		set("com.solrario.android.data.G", "notificationToken", null);
		set("com.solrario.android.data.G", "gCategoryImage", null);
		set("com.solrario.android.data.G", "gAudioItems", null);
		set("com.solrario.android.data.G", "gSongItems", null);
		set("com.solrario.android.data.G", "isChatRoomShow", false);
		set("com.solrario.android.service.SolrarioService", "isConnected", false);
		set("com.solrario.android.service.SolrarioService", "db", null);
		set("com.solrario.android.service.AccountService", "mConnectionState", new ConnectionState());
		set("com.solrario.android.service.AccountService", "mAccount", "");
		set("com.solrario.android.service.AccountService", "mPWD", "");
		set("com.solrario.android.service.AccountService", "mContext", null);
		set("com.solrario.android.service.AccountService", "mState", AccountService.STATE_UNSIGNED);
		set("com.solrario.android.service.AccountService", "isNeedToRetry", false);
		set("com.solrario.android.service.MP3RecordingService", "mContext", null);
		set("com.solrario.android.service.MP3RecordingService", "mListenerList", null);
		set("com.solrario.android.service.WiFiService", "isRecoveryWiFiEnabled", false);
		set("com.solrario.android.utility.ConnectionState", "mConnectionState", null);
		set("com.solrario.android.utility.ConnectionState", "mContext", null);
		set("com.solrario.android.face.doll.DollAddingProcess2SCActivity", "isSucess", false);
		set("com.solrario.android.utility.libxclient", "xclient_callback", null);
		set("com.solrario.android.utility.libxclient", "bInside", false);
	}

	private static void set(String cls, String field, Object value) {
		try {
			Field f = Class.forName(cls).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(cls + "." + field, e);
		}
	}

	/** The activity on screen, or null once the app has closed. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Lets the app run for the given real time, the fake clock following it. */
	public void run(long ms) {
		until(() -> false, ms);
	}

	/** Runs in real time until the condition holds or the time is up; tells whether it held. */
	public boolean until(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		long last = System.nanoTime();
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
			long now = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
		}
	}

	/** Runs until an activity of the class is on screen and returns it (null if it didn't come). */
	public <T extends Activity> T waitFor(Class<T> cls, long ms) {
		return until(() -> cls.isInstance(top()), ms) ? cls.cast(top()) : null;
	}

	/** Moves the fake clock on at once (timeouts, countdowns), running what falls due. */
	public void skip(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
		pump();
	}

	/** Taps the view with the id on the screen on top (or in its dialog when that shows it); a disabled view takes no tap. */
	public void click(int id) {
		View v = view(id);
		if (v == null) {
			throw new IllegalStateException("no view " + id + " on " + top());
		}
		if (v.isEnabled()) {
			v.performClick();
		}
		pump();
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T view(int id) {
		Dialog d = dialog();
		View v = d != null ? d.findViewById(id) : null;
		return (T) (v != null ? v : top().findViewById(id));
	}

	/** The dialog showing over the screen, or null. */
	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The texts a user sees: the screen's, then the dialog's. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		collect(top().getWindow().getDecorView(), out);
		Dialog d = dialog();
		if (d != null) {
			collect(d.getWindow().getDecorView(), out);
		}
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Writes what the screen on top shows as a PNG (needs native graphics). */
	public void screenshot(File png) throws IOException {
		View decor = top().getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		Dialog d = dialog();
		if (d != null) {
			d.getWindow().getDecorView().draw(new Canvas(bmp));
		}
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Presses the back key: to the dialog when one shows, else to the screen on top. */
	public void back() {
		Dialog d = dialog();
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			if (d != null) {
				d.dispatchKeyEvent(key);
			} else {
				top().dispatchKeyEvent(key);
			}
		}
		pump();
	}

	/** Launches what the app has started and closes what it has finished; the app's task reports its stack. */
	public void pump() {
		boolean more = true;
		while (more) {
			more = false;
			ShadowActivity.IntentForResult next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
			if (next != null) {
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				open(next.intent, next.requestCode);
				more = true;
				continue;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).controller.get().isFinishing()) {
					close(i);
					more = true;
					break;
				}
			}
		}
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = stack.isEmpty() ? null : top().getComponentName();
		task.numActivities = stack.size();
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
	}

	private void open(Intent intent, int requestCode) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = pm.resolveActivity(intent, 0);
			cn = ri != null ? new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name) : null;
		}
		if (cn == null || !pkg.equals(cn.getPackageName())) {
			external.add(intent);
			return;
		}
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		try {
			singleTop |= pm.getActivityInfo(cn, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("not in the manifest: " + cn, e);
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			int j = stack.size() - 1;
			while (j >= 0 && !isOf(stack.get(j), cn)) {
				j--;
			}
			while (j >= 0 && stack.size() > (singleTop ? j + 1 : j)) {
				stack.get(stack.size() - 1).controller.get().finish();
				close(stack.size() - 1);
			}
		}
		Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (top != null && singleTop && isOf(top, cn)) {
			top.controller.pause().newIntent(intent).resume();
			return;
		}
		if (top != null) {
			top.controller.pause();
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		intent.setComponent(cn);
		stack.add(new Screen(Robolectric.buildActivity(cls, intent).setup(), requestCode));
		if (top != null) {
			top.controller.stop();
		}
	}

	private static boolean isOf(Screen s, ComponentName cn) {
		return s.controller.get().getClass().getName().equals(cn.getClassName());
	}

	private void close(int index) {
		Screen s = stack.remove(index);
		Activity a = s.controller.get();
		boolean wasTop = index == stack.size();
		if (wasTop) {
			s.controller.pause();
		}
		Screen parent = index > 0 ? stack.get(index - 1) : null;
		if (parent != null && s.requestCode >= 0) {
			shadowOf(parent.controller.get()).callOnActivityResult(s.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		}
		if (wasTop && parent != null && !parent.controller.get().isFinishing()) {
			parent.controller.restart().resume();
		}
		if (wasTop) {
			s.controller.stop();
		}
		s.controller.destroy();
	}
}
