import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GMidlet in MicroEmulator headless, started as the README starts it, presses its Motorola
 * keys and reads the game's own state through the MIDlet's class loader.
 */
final class Handset {
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22, CALL = -10;

	static {
		try {
			// MicroEmulator keeps its record stores under user.home: a new one keeps the user's saves out.
			System.setProperty("user.home", Files.createTempDirectory("handset").toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private ClassLoader loader;

	/** A fresh MIDlet class loader each time, so the game's statics start empty. */
	static Handset start() throws Exception {
		Object old = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "file", "--device", "motorola/device.xml",
				"--appclasspath", new File("target/classes").getAbsolutePath(), "GMidlet"});
		Handset h = new Handset();
		h.waitFor("the MIDlet to start", 20000, () -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet() != old
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GMidlet"));
		h.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		h.waitFor("the sound prompt", 20000, () -> h.state() == 1 && h.sub() == 3);
		return h;
	}

	/** The sound prompt answered with fast card moves turned on through Settings. */
	static Handset startFast() throws Exception {
		Handset h = start();
		h.press(SOFT_LEFT);
		h.awaitMenu();
		h.select(3);
		h.press(DOWN);
		h.press(SELECT);
		h.press(SOFT_LEFT);
		h.awaitMenu();
		return h;
	}

	/** Exit from the main menu, confirmed: the game saves and the MIDlet is destroyed. */
	void quit() throws Exception {
		select(5);
		press(SELECT);
		waitFor("the MIDlet to close", 20000, () -> get("GMidlet", "instance") == null);
	}

	int soundLevel() throws Exception {
		return i("SoundPlayer", "soundLevel");
	}

	/** The track whose player has started, or -1 when none plays. */
	int playing() throws Exception {
		Object[] players = (Object[]) get(get("SoundPlayer", "instance"), "players");
		for (int k = 0; k < players.length; k++) {
			if (((Player) players[k]).getState() == Player.STARTED) return k;
		}
		return -1;
	}

	/** Minimising the emulator's window: pauseApp on the AWT event thread. */
	void pauseApp() throws Exception {
		EventQueue.invokeAndWait(() -> MIDletBridge.getMIDletAccess().pauseApp());
	}

	/** Restoring the window: startApp on the AWT event thread, then time for the host's notify events. */
	void startApp() throws Exception {
		EventQueue.invokeAndWait(() -> {
			try {
				MIDletBridge.getMIDletAccess().startApp();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Thread.sleep(1000);
	}

	/** A new game started from the menu, at the player's first turn. */
	static Handset newGame() throws Exception {
		Handset h = startFast();
		h.select(0);
		h.awaitTurn();
		return h;
	}

	interface Check {
		boolean ok() throws Exception;
	}

	void waitFor(String what, long ms, Check check) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/**
	 * Pressed once every key is up, held until the game loop has seen it go down, so that its
	 * release clears it again, then given time to act.
	 */
	void press(int code) throws Exception {
		int flag = (Integer) call("GameScreen", "keyToFlag", code);
		waitFor("the keys up", 5000, () -> i("GameScreen", "keyState") == 0 && i("GameScreen", "prevKeyState") == 0);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		waitFor("key " + code + " seen", 5000, () -> (i("GameScreen", "prevKeyState") & flag) != 0);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		waitFor("key " + code + " released", 5000, () -> (i("GameScreen", "keyState") & flag) == 0);
		Thread.sleep(80);
	}

	Class<?> type(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	/** A field of an object, or a static one when target names a class. */
	Object get(Object target, String field) throws Exception {
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(target instanceof String ? null : target);
	}

	void set(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** A method of an object, or a static one when target names a class, private ones too. */
	Object call(Object target, String method, Object... args) throws Exception {
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(target instanceof String ? null : target, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
					throw e;
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** One element of an array field. */
	String get(Object target, String field, int index) throws Exception {
		return (String) ((Object[]) get(target, field))[index];
	}

	int i(Object target, String field) throws Exception {
		return ((Number) get(target, field)).intValue();
	}

	boolean b(Object target, String field) throws Exception {
		return (Boolean) get(target, field);
	}

	int state() throws Exception {
		return i("GameScreen", "gameState");
	}

	int sub() throws Exception {
		return i("GameScreen", "subState");
	}

	Object screen() throws Exception {
		return get("GMidlet", "canvas");
	}

	Object session() throws Exception {
		return get("GameScreen", "gameSession");
	}

	Object table() throws Exception {
		return get(session(), "table");
	}

	int menuIndex() throws Exception {
		return i(screen(), "menuIndex");
	}

	void awaitMenu() throws Exception {
		waitFor("the main menu", 20000, () -> state() == 3 && sub() >= 2);
	}

	/** Walks the main menu right to an entry and chooses it. */
	void select(int entry) throws Exception {
		for (int n = 0; menuIndex() != entry; n++) {
			if (n > 6) throw new AssertionError("menu entry " + entry + " not reached");
			press(RIGHT);
		}
		press(SELECT);
	}

	/** The game waits for a key: its loop is at rest and no message wait is pending. */
	boolean idle() throws Exception {
		Object s = session();
		return s != null && state() == 10 && sub() == 2 && i(s, "loopState") == 0 && b(s, "awaitingKey")
				&& !b(s, "waiting") && i(s, "innerStep") == -1;
	}

	void awaitTurn() throws Exception {
		waitFor("the player's turn", 60000, this::idle);
	}

	int phase() throws Exception {
		return i(session(), "gamePhase");
	}

	/** Player's stake, pot and opponent's stake. */
	int[] stakes() throws Exception {
		Object s = session();
		return new int[] {i(s, "playerChips"), i(s, "totalBet"), i(table(), "chips")};
	}

	/** The cards of a hand as rank/suit pairs, for comparing. */
	String cards(Object deck) throws Exception {
		StringBuilder sb = new StringBuilder();
		Object[] cards = (Object[]) get(deck, "cards");
		for (int k = 0; k < i(deck, "count"); k++) {
			sb.append(i(cards[k], "rank")).append('/').append(i(cards[k], "suit")).append(' ');
		}
		return sb.toString().trim();
	}

	/** Moves the cursor to a row (0 cards or chips, 1 buttons) and an index there, and selects. */
	void choose(int part, int index) throws Exception {
		Object s = session();
		for (int n = 0; i(s, "selectionPart") != part; n++) {
			if (n > 3) throw new AssertionError("row " + part + " not reached");
			press(part > 0 ? UP : DOWN);
		}
		for (int n = 0; i(s, "selectedIndex") != index; n++) {
			if (n > 5) throw new AssertionError("index " + index + " not reached");
			press(RIGHT);
		}
		press(SELECT);
	}

	void bet(int chip) throws Exception {
		choose(0, chip);
	}

	/** Bets 10 over the bet faced and waits until the player's stake has paid both. */
	void betTenAndAwaitCharge() throws Exception {
		int player = stakes()[0], faced = i(session(), "currentBet");
		bet(0);
		waitFor("the bet charged", 5000, () -> stakes()[0] == player - faced - 10);
	}

	void fold() throws Exception {
		choose(1, 0);
	}

	void call() throws Exception {
		choose(1, 1);
	}

	/** Draws the screen as the handset would, into an image. */
	int pixel(int x, int y) throws Exception {
		Image image = Image.createImage(176, 204);
		Graphics g = image.getGraphics();
		type("GameScreen").getMethod("paint", Graphics.class).invoke(screen(), g);
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
