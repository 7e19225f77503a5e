package dalvizo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in MicroEmulator's Headless host (a 240x320 phone) and lets a test press
 * keys on its canvas and read the game state. The game runs in MicroEmulator's MIDlet class loader,
 * so its objects are reached by reflection.
 */
final class GameRun {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static GameRun run;
	final Object canvas;

	private GameRun(Object canvas) {
		this.canvas = canvas;
	}

	/** The running game, started on first use. */
	static synchronized GameRun get() throws Exception {
		if (run == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--resizableDevice", "240", "320", "GameMIDlet" });
			long end = System.currentTimeMillis() + 30000;
			Object current = null;
			while (current == null && System.currentTimeMillis() < end) {
				MIDlet midlet = MIDletBridge.getCurrentMIDlet();
				if (midlet != null)
					current = Display.getDisplay(midlet).getCurrent();
				Thread.sleep(100);
			}
			if (current == null)
				throw new IllegalStateException("the MIDlet showed no canvas");
			run = new GameRun(current);
		}
		return run;
	}

	Object state() throws Exception {
		return field(canvas, "state");
	}

	static Object field(Object o, String name) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	int screen() throws Exception {
		return ((byte[]) field(state(), "animFrameIndex"))[0];
	}

	int sub() throws Exception {
		return ((byte[]) field(state(), "hitboxOffsets"))[0];
	}

	/** Presses and releases a key as the phone does, with a few frames in between. */
	void press(int keyCode) throws Exception {
		key("keyPressed", keyCode);
		Thread.sleep(250);
		key("keyReleased", keyCode);
		Thread.sleep(250);
	}

	private void key(String event, int keyCode) throws Exception {
		Method m = canvas.getClass().getMethod(event, new Class[] { int.class });
		m.invoke(canvas, new Object[] { new Integer(keyCode) });
	}

	/** Waits up to seconds for the screen (and sub-screen, when sub >= 0) to be reached. */
	boolean waitFor(int screen, int sub, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (screen() == screen && (sub < 0 || sub() == sub))
				return true;
			Thread.sleep(100);
		}
		return false;
	}
}
