/*
 * Loads string tables from resources and checks sample entries, the IOException for a missing
 * resource, and the rejection message naming a wrong entry count.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class StringTableTest {
	@Test
	public void entriesAreCutByTheirLengths() throws IOException {
		StringTable.load("/lng");
		assertEquals("", StringTable.strings[0]);
		assertEquals("Version ", StringTable.strings[21]);
		assertEquals("You have: ", StringTable.strings[74]);
	}

	@Test(expected = IOException.class)
	public void aMissingResourceThrows() throws IOException {
		StringTable.load("/missing");
	}

	@Test
	public void aWrongEntryCountThrows() {
		try {
			StringTable.load("/two.lng");
			fail();
		} catch (IOException e) {
			assertEquals("Wrong string count: 2", e.getMessage());
		}
	}
}
