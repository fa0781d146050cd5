package com.solrario.stubs.start;

import android.app.Activity;

import com.solrario.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start program (./start.sh): the stub server on 127.0.0.1, then the app launched from the
 * launcher on Robolectric; after some seconds of real time it prints the screen and writes a
 * screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		StubServer.start();
		Phone phone = Phone.start();
		phone.run(Long.getLong("start.seconds", 8) * 1000);
		Activity top = phone.top();
		System.out.println("On screen: " + (top == null ? "nothing (the app closed)" : top.getClass().getName()));
		if (top != null) {
			for (String text : phone.texts()) {
				System.out.println("  " + text);
			}
			File png = new File("target/screenshot.png");
			phone.screenshot(png);
			System.out.println("Screenshot: " + png.getAbsolutePath());
		}
	}
}
