/*
 * Checks, without a window, the pieces the drawing and chat rest on: the packing of numbers, the
 * escaping of text, deletion from the message and member lists, and a canvas replaying masked
 * records.
 */
package lannotia;

import static lannotia.Gui.rgb;
import static lannotia.util.Base64Pack.base64pack;
import static lannotia.util.Base64Pack.base64unpack;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.TextField;

import org.junit.Test;

import lannotia.data.MemberList;
import lannotia.data.MessageList;
import lannotia.data.Transaction;
import lannotia.display.PictCanvas;

/**
 * The parts that the records, the lists and the replay rest on.
 */
public class LibraryTest {

	@Test
	public void numbersPackWithoutSeparatorsAndComeBack() {
		assertEquals("A", base64pack(0));
		// P is digit 15 and o is 40, and 15 × 64 + 40 = 1000.
		assertEquals("Po", base64pack(1000));
		assertEquals("D/////", base64pack(-1));
		for (int n : new int[]{0, 1, 63, 64, 109, 1000, -1, -2, -300, Integer.MAX_VALUE, Integer.MIN_VALUE}) {
			String packed = base64pack(n);
			assertEquals(n, base64unpack(packed));
			// None of the characters that separate records, fields or query parts may appear in a
			// packed number.
			assertFalse(packed, packed.matches(".*[, |&=%.\\n].*"));
		}
		// The empty string and strings holding a comma or percent sign must each throw.
		for (String bad : new String[]{"", "A,B", "%2E"}) {
			try {
				base64unpack(bad);
				fail(bad);
			} catch (NumberFormatException e) {
			}
		}
	}

	@Test
	public void escapingHidesEverySeparatorAndComesBack() {
		String text = "50% & a=b, c.d e%2C";
		String escaped = PictChat.pictEncode(text);
		assertFalse(escaped, escaped.matches(".*[&=,. ].*"));
		assertEquals(text, PictChat.pictDecode(escaped));
	}

	@Test
	public void deletionRemovesTheGivenIndexesOrNothing() {
		MessageList messages = new MessageList();
		messages.addMessage(new String[]{"a", "b", "c", "d"}, new String[]{"1", "2", "3", "4"});
		// Names and ids of unequal length add nothing, so the count stays at 4.
		messages.addMessage(new String[]{"x"}, new String[]{"1", "2"});
		assertEquals(4, messages.count());
		// An index out of range, repeated or negative makes the whole call remove nothing.
		messages.deleteMessage(new int[]{0, 4});
		messages.deleteMessage(new int[]{1, 1});
		messages.deleteMessage(new int[]{2, -1});
		assertEquals(4, messages.count());
		// Indexes 3 and 0 go together, leaving b and c.
		messages.deleteMessage(new int[]{3, 0});
		assertEquals("b", messages.readMessage(0)[0]);
		assertEquals("c", messages.readMessage(1)[0]);
		assertNull(messages.readMessage(2));

		MemberList members = new MemberList();
		members.addMember(new String[]{"a", "b", "c"}, new String[]{"1", "2", "3"});
		// Here too a repeated 0 or a negative index cancels the call; 2 and 0 then leave only b
		// with id 2, whose missing position reads as -1,-1.
		members.deleteMember(new int[]{2, 0, 1, 0});
		members.deleteMember(new int[]{-1});
		members.deleteMember(new int[]{2, -1});
		assertEquals(3, members.count());
		members.deleteMember(new int[]{2, 0});
		assertEquals("b", members.getMemberName("2"));
		assertEquals(1, members.count());
		assertArrayEquals(new int[]{-1, -1}, members.getMemberPos("2"));
	}

	@Test
	public void replayAppliesEachMaskToTheStrokesAfterIt() {
		PictCanvas canvas = new PictCanvas(new PictChat(), 100, 40, new TextField());
		Graphics g = canvas.getImage().getGraphics();
		g.setColor(Color.RED);
		// A red band at x 40..59 gives the masks something to keep or expose.
		g.fillRect(40, 0, 20, 40);
		Transaction[] replay = {
			// Mask red, then a black line: the red part is kept.
			new Transaction("b2", 500, 0, Color.RED, null, 0, 0, 0, 0, null),
			new Transaction("b2", 0, 3, Color.BLACK, null, 0, 5, 99, 5, null),
			// Reverse mask red with blue added: only red and blue are painted.
			new Transaction("b2", 501, 0, Color.RED, new int[]{Color.BLUE.getRGB()}, 0, 0, 0, 0, null),
			new Transaction("b2", 0, 3, Color.BLACK, null, 0, 20, 99, 20, null),
			null,
			// No mask: everything is painted.
			new Transaction("b2", 502, 0, Color.WHITE, null, 0, 0, 0, 0, null),
			new Transaction("b2", 0, 3, Color.BLACK, null, 0, 35, 99, 35, null)};
		// The replay goes on past the null entry, and each mask record governs the black lines
		// that follow it.
		canvas.readTransaction(replay);
		// At y 5 the red at x 50 survives while x 20 turns black; at y 20 the black reaches only
		// the red; at y 35 both points turn black.
		assertEquals(0xff0000, rgb(canvas.getImage(), 50, 5));
		assertEquals(0, rgb(canvas.getImage(), 20, 5));
		assertEquals(0, rgb(canvas.getImage(), 50, 20));
		assertEquals(0xffffff, rgb(canvas.getImage(), 20, 20));
		assertEquals(0, rgb(canvas.getImage(), 50, 35));
		assertEquals(0, rgb(canvas.getImage(), 20, 35));
	}
}
