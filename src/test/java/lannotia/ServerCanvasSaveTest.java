package lannotia;

import static lannotia.Gui.*;
import static lannotia.util.Base64Pack.base64pack;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lannotia.util.ServerCanvasSave;

/**
 * The server side's tool, run as the server runs it: a process of its own.
 */
public class ServerCanvasSaveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A record as the applet sends it: style, size, colour, no mask, two points, id, text. */
	static String record(int style, int size, int rgb, int x1, int y1, int x2, int y2, String text) {
		Color c = new Color(rgb);
		String result = "";
		for (int n : new int[]{style, size, c.getRed(), c.getGreen(), c.getBlue(), 255}) result += base64pack(n) + ",";
		result += "0";
		for (int n : new int[]{x1, y1, x2, y2}) result += "," + base64pack(n);
		return result + ",b%2E2," + (text == null ? "" : PictChat.pictEncode(text));
	}

	@Test
	public void drawsTheTransactionsOntoTheSavedImage() throws Exception {
		File image = tmp.newFile("canvas.png"), log = tmp.newFile("transaction.log"), thumb = new File(tmp.getRoot(), "thumb.png");
		BufferedImage saved = image(200, 100, Color.WHITE);
		saved.setRGB(150, 80, 0x0000ff);
		ImageIO.write(saved, "png", image);
		Files.write(log.toPath(), List.of(
				record(0, 3, 0xff0000, 10, 10, 190, 10, null),
				record(-1, 9, 0, 100, 0, 100, 20, null),
				"not a record",
				record(51, 1, 0x00ff00, 10, 30, 30, 50, null),
				record(101, 1, 0, 10, 30, 30, 50, null),
				record(102, 1, 0, 20, 40, 70, 40, null),
				record(105, 1, 0, 100, 60, 180, 60, ""),
				record(106, 1, 0, 0, 0, 120, 40, ""),
				record(107, 1, 0, 0, 0, 160, 80, ""),
				record(100, 1, 0, 10, 95, 0, 0, "Hi. x"),
				// A line, then a fill on its right that reaches the last column and row.
				record(54, 1, 0x0000ff, 180, 0, 180, 99, null),
				record(999, 1, 0xff00ff, 190, 50, 0, 0, null)));
		assertEquals(0, java(ServerCanvasSave.class, image.getPath(), "200", "100", log.getPath(), thumb.getPath(), "50", "25"));
		assertEquals(0, log.length());
		BufferedImage result = ImageIO.read(image);
		assertEquals(0x0000ff, rgb(result, 150, 80));
		assertEquals(0xff0000, rgb(result, 50, 10));
		assertEquals(0xffffff, rgb(result, 100, 10));
		assertEquals(0xffffff, rgb(result, 20, 40));
		assertEquals(0x00ff00, rgb(result, 70, 40));
		assertTrue(inked(result, 140, 57, 140, 63));
		assertFalse("no line to the corner", inked(result, 85, 25, 95, 35));
		// The text is drawn decoded: "Hi. x" ends well before its escaped form "Hi%2E%20x" would.
		assertTrue(inked(result, 10, 82, 40, 95));
		assertFalse(inked(result, 60, 82, 199, 95));
		assertEquals(0xff00ff, rgb(result, 199, 99));
		assertEquals(0xff00ff, rgb(result, 181, 50));
		assertEquals(0xffffff, rgb(result, 170, 30));
		BufferedImage small = ImageIO.read(thumb);
		assertEquals(50, small.getWidth());
		assertEquals(25, small.getHeight());

		assertEquals(9, java(ServerCanvasSave.class, image.getPath(), "200", "100"));
		assertEquals(9, java(ServerCanvasSave.class, new File(tmp.getRoot(), "missing.png").getPath(), "200", "100", log.getPath()));
	}
}
