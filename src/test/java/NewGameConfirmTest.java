/*
 * With a save in place, New game asks first: the left soft key answers No and keeps both the save
 * and the session, while Select answers Yes and starts a new session.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameConfirmTest {
	@Test
	public void newGameOverASaveAsksFirst() throws Exception {
		Handset h = Handset.newGame();
		Object s = h.session();
		h.press(Handset.SOFT_LEFT);
		h.awaitMenu();
		h.press(Handset.LEFT);
		h.press(Handset.SELECT);
		h.waitFor("the question", 5000, () -> h.state() == 13 && h.sub() == 1);
		h.press(Handset.SOFT_LEFT);
		h.awaitMenu();
		assertTrue("No keeps the save", h.b("GameScreen", "hasSave"));
		assertSame(s, h.session());

		assertEquals(0, h.menuIndex());
		h.press(Handset.SELECT);
		h.waitFor("the question", 5000, () -> h.state() == 13 && h.sub() == 1);
		h.press(Handset.SELECT);
		h.awaitTurn();
		assertNotSame("Yes starts afresh", s, h.session());
	}
}
