/*
 * Starts the standalone program through PictChat.execute, finds the frame it opened, and checks
 * each tool, control and local save by sending events through Gui and reading pixels of the canvas
 * image. No server takes part: palettes go to pallet.dat in the working directory, and the canvas
 * goes to the image file named by the last argument. The leaving test runs main below in a child
 * JVM, since leaving ends that program.
 */
package lannotia;

import static lannotia.Gui.*;
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lannotia.component.ButtonPanel;
import lannotia.component.ColorButton;
import lannotia.component.ColorSelector;
import lannotia.component.PenSizeSelector;
import lannotia.display.Pen;
import lannotia.display.PictCanvas;

/**
 * The standalone program, started by its own execute() as main does.
 */
public class FrameModeTest {
	/**
	 * 24-bit values, as rgb drops alpha before comparing.
	 */
	static final int BLACK = 0, WHITE = 0xffffff, RED = 0xff0000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Frame frame;
	PictChat chat;
	PictCanvas canvas;
	ButtonPanel panel;

	/**
	 * execute returns no frame, so the showing frame whose first component is a PictChat is
	 * picked; the arguments are canvas width and height, two more numbers, the user name and the
	 * image file.
	 */
	void start(String... args) throws Exception {
		PictChat.execute(args);
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getComponentCount() > 0 && f.getComponent(0) instanceof PictChat) frame = f;
		chat = (PictChat)frame.getComponent(0);
		canvas = chat.getCanvas();
		panel = find(chat, ButtonPanel.class);
		waitFor("the canvas to show", canvas::isShowing);
	}

	@After
	public void close() throws Exception {
		for (Window w : Window.getWindows()) edt(w::dispose);
	}

	Pen pen() {
		return canvas.getPen();
	}

	int at(int x, int y) {
		return rgb(canvas.getImage(), x, y);
	}

	@Test
	public void startsWithOrWithoutArguments() throws Exception {
		File file = tmp.newFile("start.png");
		BufferedImage saved = image(300, 200, Color.WHITE);
		saved.setRGB(20, 20, RED);
		ImageIO.write(saved, "png", file);
		// The red pixel at 20,20 proves the file given last is loaded as the starting canvas.
		start("300", "200", "150", "100", "tester", file.getPath());
		assertEquals("お絵かきチャットアプレット", frame.getTitle());
		assertEquals(300, canvas.getWidth());
		assertEquals(200, canvas.getHeight());
		assertEquals(RED, at(20, 20));
		// Closing first leaves the old frame not showing, so start picks the new one; without
		// arguments the canvas is 640 by 480.
		close();

		start();
		assertEquals(640, canvas.getWidth());
		assertEquals(480, canvas.getHeight());
	}

	@Test
	public void everyToolDraws() throws Exception {
		start("400", "300", "200", "150", "tester", tmp.getRoot() + "/tools.png");
		click(chat, "ﾍﾟﾝ");
		drag(canvas, 10, 10, 60, 10);
		assertEquals(BLACK, at(35, 10));
		click(chat, "線");
		drag(canvas, 10, 30, 60, 30);
		assertEquals(BLACK, at(35, 30));
		click(chat, "四角");
		drag(canvas, 10, 50, 50, 90);
		// An outline square leaves its inside white, so 30,70 stays white while its edge at x 10
		// is black.
		assertEquals(BLACK, at(10, 70));
		assertEquals(WHITE, at(30, 70));
		click(chat, "塗り四角");
		drag(canvas, 60, 50, 100, 90);
		assertEquals(BLACK, at(80, 70));
		click(chat, "円");
		drag(canvas, 110, 50, 150, 90);
		assertEquals(BLACK, at(130, 50));
		assertEquals(WHITE, at(130, 70));
		click(chat, "塗り円");
		drag(canvas, 160, 50, 200, 90);
		assertEquals(BLACK, at(180, 70));

		// Text is drawn where it is placed, and the field is emptied.
		click(chat, "文字");
		TextField message = field(chat, 60);
		edt(() -> message.setText("Ab"));
		press(canvas, 10, 130);
		assertEquals("", message.getText());
		assertTrue("text drawn", inked(canvas.getImage(), 10, 112, 40, 130));

		// Move the filled square down by 100; copy the filled circle right by 100. A click
		// selects nothing.
		click(chat, "移動");
		// The plain click selects nothing, the next drag selects the filled square, and dragging
		// from inside it by 100 in y moves it, leaving white behind.
		press(canvas, 60, 50);
		drag(canvas, 60, 50, 100, 90);
		drag(canvas, 80, 70, 80, 170);
		assertEquals(WHITE, at(80, 70));
		assertEquals(BLACK, at(80, 170));
		click(chat, "ｺﾋﾟｰ");
		drag(canvas, 160, 50, 200, 90);
		// Copy keeps the original circle at 180,70 and adds one 100 to the right.
		drag(canvas, 180, 70, 280, 70);
		assertEquals(BLACK, at(180, 70));
		assertEquals(BLACK, at(280, 70));

		click(chat, "消しｺﾞﾑ");
		// The eraser drag down x 35 clears both the pen line at y 10 and the line at y 30.
		drag(canvas, 35, 0, 35, 40);
		assertEquals(WHITE, at(35, 10));
		assertEquals(WHITE, at(35, 30));
		click(chat, "消し四角");
		// The erase box covers the outline square, so its left edge at 10,70 turns white.
		drag(canvas, 0, 45, 55, 95);
		assertEquals(WHITE, at(10, 70));

		// A curve: the line, then the two control points. Its end is not joined to the corner.
		click(chat, "曲線");
		// Three drags: the line from 200,200 to 300,200, then one for each control point; the
		// curve still passes 250,200 within three pixels.
		drag(canvas, 200, 200, 300, 200);
		drag(canvas, 200, 200, 230, 150);
		drag(canvas, 200, 200, 270, 250);
		assertTrue(inked(canvas.getImage(), 250, 197, 250, 203));
		assertFalse("no line to the corner", inked(canvas.getImage(), 145, 95, 155, 105));
	}

	@Test
	public void rightClickOnlyPicksTheColour() throws Exception {
		start("200", "100", "100", "50", "tester", tmp.getRoot() + "/right.png");
		click(chat, "塗り四角");
		drag(canvas, 10, 10, 30, 30);
		int records = canvas.getTransaction().length;
		// A right press and release picks the colour under the point, white at 100,80, and neither
		// paints nor adds a record.
		mouse(canvas, MouseEvent.MOUSE_PRESSED, 100, 80, MouseEvent.BUTTON3);
		mouse(canvas, MouseEvent.MOUSE_RELEASED, 100, 80, MouseEvent.BUTTON3);
		assertEquals(Color.WHITE, pen().getPenColor());
		assertEquals(BLACK, at(20, 20));
		assertEquals(records, canvas.getTransaction().length);
	}

	@Test
	public void colourAndSizeControls() throws Exception {
		start("200", "100", "100", "50", "tester", tmp.getRoot() + "/colour.png");
		ColorButton red = panel.btnColor[4];
		// Colour button 4 holds red; pressing it sets both the pen and the red field.
		mouse(red, MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1);
		assertEquals(Color.RED, pen().getPenColor());
		assertEquals("255", panel.txtRed.getText());

		// The gauge's red band, a fifth of the way along, gives red 125 to the pen and the button.
		ColorSelector gauge = panel.clSelect;
		mouse(gauge, MouseEvent.MOUSE_PRESSED, 25, 2, MouseEvent.BUTTON1);
		mouse(gauge, MouseEvent.MOUSE_RELEASED, 25, 2, MouseEvent.BUTTON1);
		assertEquals(125, pen().getPenColor().getRed());
		assertEquals(125, red.getColor().getRed());

		// Typed values are clamped: green 300 becomes 255 and alpha -4 becomes 0, and the colour
		// goes to the selected button, still number 4.
		type(panel.txtGreen, "300", false);
		assertEquals("255", panel.txtGreen.getText());
		assertEquals(new Color(125, 255, 0), red.getColor());
		type(panel.txtAlpha, "-4", false);
		assertEquals("0", panel.txtAlpha.getText());

		// Size stays within 1..30: 45 shows 30, and 0 gives a pen size of 1.
		type(panel.txtSize, "45", false);
		assertEquals("30", panel.txtSize.getText());
		assertEquals(30, pen().getPenSize());
		type(panel.txtSize, "0", false);
		assertEquals(1, pen().getPenSize());
		PenSizeSelector gaugeSize = find(panel, PenSizeSelector.class);
		mouse(gaugeSize, MouseEvent.MOUSE_PRESSED, 5, 12, MouseEvent.BUTTON1);
		mouse(gaugeSize, MouseEvent.MOUSE_RELEASED, 5, 12, MouseEvent.BUTTON1);
		assertEquals(12, pen().getPenSize());
		assertEquals("12", panel.txtSize.getText());

		// Each tool keeps its own size.
		click(chat, "消しｺﾞﾑ");
		assertEquals(5, pen().getPenSize());
		click(chat, "ﾍﾟﾝ");
		assertEquals(12, pen().getPenSize());
	}

	@Test
	public void masksProtectOrExposeColours() throws Exception {
		start("200", "100", "100", "50", "tester", tmp.getRoot() + "/mask.png");
		mouse(panel.btnColor[4], MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1);
		click(chat, "塗り四角");
		// A red box at x 10..50 gives the masks a colour to act on.
		drag(canvas, 10, 10, 50, 90);
		Label first = (Label)find(chat, "ﾏｽｸ１");
		// Clicking the first mask label gives it the current pen colour, red.
		mouse(first, MouseEvent.MOUSE_CLICKED, 5, 5, MouseEvent.BUTTON1);
		assertEquals(Color.RED, first.getBackground());

		mouse(panel.btnColor[0], MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1);
		click(chat, "ﾍﾟﾝ");
		check(chat, "ﾏｽｸ");
		drag(canvas, 0, 20, 100, 20);
		// With ﾏｽｸ the black stroke skips the red, so 30,20 stays red, while the white at 70,20
		// turns black.
		assertEquals(RED, at(30, 20));
		assertEquals(BLACK, at(70, 20));
		check(chat, "逆ﾏｽｸ");
		drag(canvas, 0, 40, 100, 40);
		// With 逆ﾏｽｸ only the red is painted: 30,40 turns black and 70,40 stays white.
		assertEquals(BLACK, at(30, 40));
		assertEquals(WHITE, at(70, 40));
		check(chat, "無し");
		drag(canvas, 0, 60, 100, 60);
		assertEquals(BLACK, at(30, 60));
		assertEquals(BLACK, at(70, 60));

		click(chat, "ﾏｽｸ追加");
		// Adding a mask raises the count and shows a ﾏｽｸ2 label; deleting it removes both.
		assertEquals(1, pen().getMaskCount());
		assertNotNull(find(chat, "ﾏｽｸ2"));
		click(chat, "ﾏｽｸ削除");
		assertEquals(0, pen().getMaskCount());
		assertEquals(0, all(chat, Label.class).stream().filter(l -> l.getText().equals("ﾏｽｸ2")).count());
	}

	@Test
	public void zoomNamesAndOverview() throws Exception {
		start("200", "100", "100", "50", "tester", tmp.getRoot() + "/zoom.png");
		// Each zoom step changes the factor and relabels its button, so later lookups use the new
		// labels.
		click(chat, "拡大");
		assertEquals(1.5, canvas.getExtend(), 1e-9);
		assertNotNull(find(chat, "拡大×2.3"));
		click(chat, "縮小");
		click(chat, "縮小");
		assertEquals(0.9, canvas.getExtend(), 1e-9);
		assertNotNull(find(chat, "縮小×0.8"));
		assertNotNull(find(chat, "拡大"));

		click(chat, "名前表示");
		assertTrue(canvas.getNameFlg());
		click(chat, "名前表示");
		assertFalse(canvas.getNameFlg());

		click(chat, "窓");
		Dialog overview = null;
		// The overview is the Dialog titled 全体図; it stays open until its 閉じる button is clicked.
		for (Window w : Window.getWindows()) if (w instanceof Dialog && ((Dialog)w).getTitle().equals("全体図")) overview = (Dialog)w;
		assertTrue(overview.isShowing());
		click(overview, "閉じる");
		assertFalse(overview.isShowing());
	}

	@Test
	public void palettesSaveListAndLoad() throws Exception {
		// pallet.dat lives in the working directory, so it is deleted before and after the test to
		// keep runs apart.
		File file = new File("pallet.dat");
		file.delete();
		start("200", "100", "100", "50", "tester", tmp.getRoot() + "/pallet.png");
		type(panel.txtRed, "200", false);
		clickAndConfirm(button(chat, "保存", 0));
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(1, lines.size());
		// The saved line starts with the user name and lists colours as red-green-blue-alpha, the
		// typed red showing as 200-0-0-255.
		assertTrue(lines.get(0), lines.get(0).startsWith("tester:") && lines.get(0).contains(",200-0-0-255,64-64-64-255,"));

		type(panel.txtRed, "10", false);
		// 取得 fills the choice from the file after ﾃﾞﾌｫﾙﾄ; loading that entry brings back 200,
		// though 10 was typed since.
		click(button(chat, "取得", 0));
		Choice choice = panel.choPallet;
		assertEquals(2, choice.getItemCount());
		assertEquals("ﾃﾞﾌｫﾙﾄ", choice.getItem(0));
		edt(() -> choice.select(1));
		clickAndConfirm(button(chat, "読込", 0));
		assertEquals(new Color(200, 0, 0), panel.btnColor[0].getColor());
		file.delete();
	}

	@Test
	public void chatShowsNewestFirst() throws Exception {
		start("200", "100", "100", "50", "tester", tmp.getRoot() + "/chat.png");
		TextField message = field(chat, 60);
		TextArea log = find(chat, TextArea.class);
		type(message, "hello", true);
		assertEquals("tester> hello", log.getText());
		edt(() -> message.setText("second"));
		click(chat, "発言");
		// The second click adds no line, and each new line goes on top.
		click(chat, "発言");
		assertEquals("tester> second\ntester> hello", log.getText());
		click(chat, "消去");
		assertEquals("", log.getText());
	}

	@Test
	public void leavingSavesTheCanvasAndEnds() throws Exception {
		for (String way : new String[]{"退室", "close"}) {
			File file = new File(tmp.getRoot(), way + ".png");
			// Runs once for the 退室 button and once for closing the window; each child must exit
			// with status 0 and leave the square saved.
			assertEquals(0, java(FrameModeTest.class, file.getPath(), way));
			BufferedImage saved = ImageIO.read(file);
			assertEquals(BLACK, rgb(saved, 30, 30));
			assertEquals(WHITE, rgb(saved, 80, 80));
		}
	}

	/** The child of leavingSavesTheCanvasAndEnds: draws a square, then leaves one way. */
	public static void main(String[] args) throws Exception {
		FrameModeTest test = new FrameModeTest();
		test.start("100", "100", "50", "50", "tester", args[0]);
		click(test.chat, "塗り四角");
		drag(test.canvas, 20, 20, 40, 40);
		if (args[1].equals("close"))
			edt(() -> test.frame.dispatchEvent(new WindowEvent(test.frame, WindowEvent.WINDOW_CLOSING)));
		else
			click(test.chat, args[1]);
		// If leaving did not end the program, exit status 3 after ten seconds fails the parent's
		// check instead of hanging it.
		Thread.sleep(10000);
		System.exit(3);
	}
}
