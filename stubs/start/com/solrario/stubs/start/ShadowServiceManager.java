/*
 * Runs the app's own services under Robolectric by replaying start, stop and bind on the main
 * looper against one instance per class name, forgotten when the application changes.
 */
package com.solrario.stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Android's activity manager as far as the app's own services go: Robolectric only records
 * startService/bindService, so here a started service is created and gets onStartCommand on the main
 * thread, and a bound connection gets that service's binder once it runs.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceManager extends ShadowContextImpl {
	private static Application owner;
	private static final Map<String, Service> running = new HashMap<>();
	private static final Map<ServiceConnection, Intent> waiting = new HashMap<>();
	private static int startId;

	private static boolean ours(Intent intent) {
		ComponentName cn = intent.getComponent();
		return cn != null && cn.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
	}

	private static void post(Runnable r) {
		Application app = RuntimeEnvironment.getApplication();
		if (owner != app) {
			owner = app;
			running.clear();
			waiting.clear();
		}
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** Destroys every running service, as when the process dies. */
	public static void killAll() {
		for (Service s : running.values()) {
			s.onDestroy();
		}
		running.clear();
		waiting.clear();
	}

	@Override
	@Implementation
	protected ComponentName startService(Intent intent) {
		ComponentName cn = super.startService(intent);
		if (ours(intent)) {
			final Intent i = new Intent(intent);
			post(() -> {
				Service s = create(i);
				s.onStartCommand(i, 0, ++startId);
			});
		}
		return cn;
	}

	@Override
	@Implementation
	protected boolean stopService(Intent intent) {
		boolean stopped = super.stopService(intent);
		if (ours(intent)) {
			final String name = intent.getComponent().getClassName();
			// Unlike Android, this destroys the service even while connections are still bound to
			// it.
			post(() -> {
				Service s = running.remove(name);
				if (s != null) {
					s.onDestroy();
				}
			});
		}
		return stopped;
	}

	@Override
	@Implementation
	protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		if (!ours(intent)) {
			return super.bindService(intent, conn, flags);
		}
		final Intent i = new Intent(intent);
		post(() -> {
			if ((flags & Context.BIND_AUTO_CREATE) != 0) {
				create(i);
			}
			waiting.put(conn, i);
			connectWaiting();
		});
		return true;
	}

	@Override
	@Implementation
	protected void unbindService(ServiceConnection conn) {
		waiting.remove(conn);
		// as on Android, unbinding calls no onServiceDisconnected
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		super.unbindService(conn);
	}

	private static Service create(Intent intent) {
		String name = intent.getComponent().getClassName();
		Service s = running.get(name);
		if (s == null) {
			try {
				s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			running.put(name, s);
			connectWaiting();
		}
		return s;
	}

	private static void connectWaiting() {
		for (Map.Entry<ServiceConnection, Intent> e : new HashMap<>(waiting).entrySet()) {
			Service s = running.get(e.getValue().getComponent().getClassName());
			if (s != null) {
				waiting.remove(e.getKey());
				// Unlike Android, which calls onBind once per intent and reuses the binder, this
				// calls onBind for every connection.
				e.getKey().onServiceConnected(e.getValue().getComponent(), s.onBind(e.getValue()));
			}
		}
	}
}
