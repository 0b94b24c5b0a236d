/*
 * Opens Help, checks that its text runs past one page and that down and up scroll by a whole page,
 * then opens About and checks its first line before going back to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAboutTest {
	@Test
	public void helpPagesAndAboutShowsTheVersion() throws Exception {
		Handset h = Handset.start();
		h.press(Handset.SOFT_LEFT);
		h.awaitMenu();
		h.select(2);
		h.waitFor("help", 5000, () -> h.state() == 5 && h.sub() == 1);
		int page = h.i("GameScreen", "linesPerPage");
		assertTrue(((Object[]) h.get("GameScreen", "scrollLines")).length > page);
		h.press(Handset.DOWN);
		assertEquals(page, h.i("GameScreen", "scrollOffset"));
		h.press(Handset.UP);
		assertEquals(0, h.i("GameScreen", "scrollOffset"));
		h.press(Handset.SOFT_LEFT);
		h.awaitMenu();

		h.select(4);
		h.waitFor("about", 5000, () -> h.state() == 6 && h.sub() == 1);
		assertEquals("Version 1.0.0", h.get("GameScreen", "scrollLines", 0));
		h.press(Handset.SOFT_LEFT);
		h.awaitMenu();
	}
}
