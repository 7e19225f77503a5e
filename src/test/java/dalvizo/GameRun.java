package dalvizo;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts GameMIDlet once in MicroEmulator's Headless host (a 240x320 phone) and lets a test press
 * keys on its canvas and read the game state. The game runs in MicroEmulator's MIDlet class loader,
 * so its objects are reached by reflection.
 */
final class GameRun {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static GameRun run;
	final MIDlet midlet;
	final Object canvas;

	private GameRun(MIDlet midlet, Object canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	/** The running game, started on first use. */
	static synchronized GameRun get() throws Exception {
		if (run == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "GameMIDlet" });
			long end = System.currentTimeMillis() + 30000;
			Object current = null;
			MIDlet midlet = null;
			while (current == null && System.currentTimeMillis() < end) {
				midlet = MIDletBridge.getCurrentMIDlet();
				if (midlet != null)
					current = Display.getDisplay(midlet).getCurrent();
				Thread.sleep(100);
			}
			if (current == null)
				throw new IllegalStateException("the MIDlet showed no canvas");
			run = new GameRun(midlet, current);
		}
		return run;
	}

	Object state() throws Exception {
		return field(canvas, "state");
	}

	static Object field(Object o, String name) throws Exception {
		return find(o, name).get(o);
	}

	/** Sets an int field of a game object, as a precondition that playing would take long to reach. */
	static void setInt(Object o, String name, int value) throws Exception {
		find(o, name).setInt(o, value);
	}

	private static Field find(Object o, String name) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** How many of an item the bag (id, count, type records) holds. */
	int count(int id) throws Exception {
		short[] bag = (short[]) field(state(), "bagItems");
		int n = 0;
		for (int i = 0; i < bag.length; i += 3)
			if (bag[i] == id)
				n += bag[i + 1];
		return n;
	}

	/** A pixel of the phone's screen as last drawn, 0xRRGGBB. */
	int pixel(int x, int y) throws Exception {
		Field instance = Common.class.getDeclaredField("instance");
		instance.setAccessible(true);
		J2SEMutableImage screen = (J2SEMutableImage) ((EmulatorContext) field(instance.get(null), "emulatorContext")).getDisplayComponent().getDisplayImage();
		return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
	}

	int screen() throws Exception {
		return ((byte[]) field(state(), "screenStack"))[0];
	}

	int sub() throws Exception {
		return ((byte[]) field(state(), "subScreenStack"))[0];
	}

	/** Presses (down) or releases a key through the phone's display. */
	void key(int keyCode, boolean down) throws Exception {
		if (down)
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		else
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
	}

	/** Presses and releases a key, with a few frames in between. */
	void press(int keyCode) throws Exception {
		key(keyCode, true);
		Thread.sleep(250);
		// a key that ends the game leaves no display to release it on
		if (MIDletBridge.getMIDletContext(midlet) != null)
			key(keyCode, false);
		Thread.sleep(250);
	}

	/** Holds a key down for the given time, then releases it. */
	void hold(int keyCode, int millis) throws Exception {
		key(keyCode, true);
		Thread.sleep(millis);
		key(keyCode, false);
		Thread.sleep(250);
	}

	/** Holds a key down until the game's int field holds the value, as a held arrow switches a tab again every other frame. */
	void holdUntil(int keyCode, String name, int value) throws Exception {
		key(keyCode, true);
		for (int i = 0; i < 300 && intField(name) != value; i++)
			Thread.sleep(10);
		key(keyCode, false);
		Thread.sleep(250);
	}

	int intField(String name) throws Exception {
		return ((Integer) field(state(), name)).intValue();
	}

	/** A static field of a game class. */
	Object staticField(String className, String name) throws Exception {
		Field f = Class.forName(className, true, canvas.getClass().getClassLoader()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Gets past the logo and the sound question, if needed, and waits for the main menu. */
	void mainMenu() throws Exception {
		if (screen() == 30 || screen() == 21) {
			waitFor(21, -1, 20);
			press(FIRE);
		}
		if (!waitFor(4, 0, 60))
			throw new IllegalStateException("no main menu: screen " + screen() + "/" + sub());
	}

	/** The cursor of the list shown: [0] the selected id, [2] its row. */
	int[] cursor() throws Exception {
		Object s = state();
		int skill = ((Integer) field(s, "menuTab")).intValue();
		int level = ((int[]) field(s, "tabDepths"))[skill];
		return ((int[][][]) field(s, "listCursors"))[skill][level];
	}

	/** Moves the main-menu cursor down to the entry whose label id is given and selects it. */
	void choose(int labelId) throws Exception {
		for (int i = 0; i < 10 && cursor()[0] != labelId; i++)
			press(DOWN);
		press(FIRE);
	}

	/** A new game from the main menu, past its intro story (0 skips it), into the village. */
	void newGame() throws Exception {
		mainMenu();
		choose(0);
		if (!waitFor(13, -1, 5))
			throw new IllegalStateException("no intro story");
		press('0');
		if (!waitFor(7, -1, 60))
			throw new IllegalStateException("no village");
	}

	/** A new game from the main menu, through the chief's first task, into the task's area, through its lessons. */
	void intoTaskArea() throws Exception {
		newGame();
		// OK pages through the chief's words, takes the task and sets out
		for (int i = 0; i < 30 && !(screen() == 7 && intField("stageIndex") == 3); i++)
			press(FIRE);
		lessons();
	}

	/** From the task area's room 0, walks right into room 1 (the enemies and the boss), past the tutorial's page on the target it finds there. */
	void intoRoomOne() throws Exception {
		Thread.sleep(1500);
		hold(RIGHT, 2500);
		if (!waitFor(7, 41, 20))
			throw new IllegalStateException("no tutorial page on the target: screen " + screen() + "/" + sub());
		press(FIRE);
		if (!waitFor(7, 18, 5) || intField("mapLayer") != 1)
			throw new IllegalStateException("not in room 1");
	}

	/**
	 * Goes on to room 2 when the boss stands there, its route's other room: the player is put at
	 * room 1's right end by reflection, as the walk there, over room 1's step, is FightTest's.
	 */
	void toBossRoom(Object boss) throws Exception {
		if (((int[]) field(boss, "slots"))[7] != 2)
			return;
		setInt(staticField("dalvizo.GameWorld", "player"), "x", intField("mapWidth") - 30);
		hold(RIGHT, 1000);
		if (!waitFor(7, 18, 20) || intField("mapLayer") != 2)
			throw new IllegalStateException("not in the boss's room 2");
	}

	/**
	 * The tutorial's lessons on arriving in the training task's area (stage 3, room 0): OK pages
	 * through its words (sub-screen 41), then each lesson is done as its line asks: key 0 (the
	 * map), 6 twice (dash), 2 twice (double jump), 3 (jump right). The last opens the exits.
	 */
	void lessons() throws Exception {
		until(41, 3, 30);
		for (int i = 0; i < 10 && sub() == 41; i++)
			press(FIRE);
		until(41, 4, 5);
		press('0');
		waitFor(7, 16, 5);
		press(RIGHT_SOFT);
		until(89, 2, 5);
		tap('6');
		tap('6');
		until(89, 3, 5);
		stand();
		hold('2', 100);
		hold('2', 100);
		until(89, 4, 5);
		stand();
		hold('3', 100);
		until(41, 5, 5);
		stand();
	}

	/** Waits for the player to stand on the ground (y 60) in its standing action (1), and a little more. */
	private void stand() throws Exception {
		Object player = staticField("dalvizo.GameWorld", "player");
		for (int i = 0; i < 60 && (((Integer) field(player, "y")).intValue() != 60 || ((byte[]) field(player, "directionBytes"))[0] != 1); i++)
			Thread.sleep(50);
		Thread.sleep(300);
	}

	/** Waits up to seconds for the game variable to reach at least the value. */
	private void until(int index, int value, int seconds) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; var(index) < value;) {
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("vars[" + index + "] = " + var(index) + ", not " + value);
			Thread.sleep(100);
		}
	}

	/** A quick press and release, faster than press, as for a double tap. */
	void tap(int keyCode) throws Exception {
		key(keyCode, true);
		Thread.sleep(50);
		key(keyCode, false);
		Thread.sleep(50);
	}

	int var(int index) throws Exception {
		return ((int[]) field(state(), "gameVars"))[index];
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
