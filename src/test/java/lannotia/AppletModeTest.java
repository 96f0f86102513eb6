/*
 * Runs the PictChat applet in a Frame, fed by a Proxy answering as its AppletStub and
 * AppletContext, against a scripted TestServer. serve sets up the files and page parameters, and
 * start launches the applet. Each test drives it through the Gui helpers and plays other members
 * by adding lines to the server's monitor queue. The checks cover both what the applet posts and
 * what it shows. stop then leaves the room unless the test already did, stops the server and
 * disposes every window.
 */
package lannotia;

import static lannotia.Gui.*;
import static lannotia.util.Base64Pack.base64pack;
import static lannotia.util.Base64Pack.base64unpack;
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.List;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lannotia.component.ButtonPanel;
import lannotia.display.PictCanvas;
import lannotia.exec.NetworkAccessor;

/**
 * The applet as a page starts it: an AppletStub gives it its parameters and code base, and it
 * talks to a scripted server.
 */
@SuppressWarnings("removal")
public class AppletModeTest {
	/**
	 * Each chime test deletes this file, then takes its growth beyond zero bytes as the sign that
	 * the chime played.
	 */
	static final File CHIME = new File("chime.raw");

	TestServer server;
	Map<String, String> params = new HashMap<String, String>();
	/**
	 * The URL passed to showDocument; null while the applet stays on its page.
	 */
	String shown;
	PictChat chat;
	PictCanvas canvas;
	ButtonPanel panel;
	Frame frame;
	/**
	 * Set when a test leaves by itself, so stop does not call exit again.
	 */
	boolean left;

	@Before
	public void serve() throws Exception {
		server = new TestServer();
		server.files.put("canvas.png", png(image(320, 240, Color.WHITE)));
		File room = new File(System.getProperty("basedir", "."), "stubs/room");
		server.files.put("entry.wav", Files.readAllBytes(new File(room, "entry.wav").toPath()));
		server.files.put("message.wav", Files.readAllBytes(new File(room, "message.wav").toPath()));
		// Name and value pairs read two at a time; ExitURL is resolved against the code base, as
		// the tests expect base plus bye.html.
		String[] page = {"canvas_width", "320", "canvas_height", "240", "thumb_width", "160", "thumb_height", "90",
				"name", "アリス", "id", "a1", "monitor_interval", "1", "timeout_interval", "120", "ExitURL", "bye.html",
				"canvas", "canvas.png", "monitor", "monitor", "register", "register", "canvassave", "canvassave",
				"thumbsave", "thumbsave", "entry_chime", "entry.wav", "message_chime", "message.wav", "bgcolor", "ffffff"};
		for (int i = 0; i < page.length; i += 2) params.put(page[i], page[i + 1]);
	}

	/** Starts the applet as the browser does: shown in its frame, then init() and start(). */
	void start() throws Exception {
		URL codeBase = new URL(server.base());
		// getAppletContext returns the proxy itself, so one handler answers both interfaces;
		// showDocument only records its URL.
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AppletStub.class, AppletContext.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameter": return params.get(args[0]);
					case "getCodeBase": return codeBase;
					case "getDocumentBase": return new URL(codeBase, "pictchat.html");
					case "getAppletContext": return proxy;
					case "isActive": return true;
					case "showDocument": shown = args[0].toString(); return null;
					default: return null;
					}
				});
		chat = new PictChat();
		chat.setStub((AppletStub)host);
		frame = new Frame();
		frame.add(chat);
		frame.setSize(800, 700);
		frame.setVisible(true);
		chat.init();
		chat.start();
		// Validating on the event thread lays out what init added before components are looked up.
		edt(frame::validate);
		canvas = chat.getCanvas();
		panel = find(chat, ButtonPanel.class);
	}

	@After
	public void stop() throws Exception {
		if (chat != null && !left && shown == null) chat.exit();
		server.stop();
		for (Window w : Window.getWindows()) edt(w::dispose);
	}

	String[] members() {
		return find(chat, List.class).getItems();
	}

	String log() {
		return find(chat, TextArea.class).getText();
	}

	@Test
	public void entryListsMembersWithTheChime() throws Exception {
		start();
		server.await("canvas.png", "");
		assertTrue(server.await("register", "mode=member_entry").text().contains("name=アリス&id=a1"));
		assertArrayEquals(new String[]{"アリス"}, members());
		check(chat, "入退室チャイム");
		CHIME.delete();
		// A MEMBER line is action, escaped name and id: e enters and x leaves that id, %2E decodes
		// to the dot, and the newcomer is listed first.
		server.monitor.add("MEMBER\ne,ボブ%2E,b2");
		waitFor("ボブ to enter", () -> members().length == 2);
		assertEquals("ボブ.", members()[0]);
		server.await("monitor", "idlist=b2");
		waitFor("the entry chime", () -> CHIME.length() > 0);
		server.monitor.add("MEMBER\nx,ボブ%2E,b2");
		waitFor("ボブ to leave", () -> members().length == 1);
		assertEquals("", log());
	}

	@Test
	public void entryWithoutTheCanvasLeavesThePage() throws Exception {
		server.files.remove("canvas.png");
		start();
		assertEquals(server.base() + "bye.html", shown);
		// The pause lets any stray member_entry or monitor request arrive before the list is read
		// under its lock.
		Thread.sleep(300);
		synchronized (server.requests) {
			for (TestServer.Request r : server.requests) assertFalse(r.path, r.text().contains("member_entry") || r.path.equals("monitor"));
		}
	}

	/** The records of this user's next canvas_send, each split into its fields. */
	String[][] sent() throws Exception {
		// Records are split on spaces and fields on commas; numeric fields are packed with
		// base64pack.
		String sent = server.await("register", "mode=canvas_send").text();
		assertTrue(sent, sent.startsWith("mode=canvas_send&id=a1&data="));
		String[] records = sent.substring(sent.indexOf("data=") + 5).split(" ");
		String[][] result = new String[records.length][];
		for (int i = 0; i < records.length; i++) result[i] = records[i].split(",");
		return result;
	}

	@Test
	public void strokesAreSentAndReceived() throws Exception {
		start();
		click(chat, "文字");
		edt(() -> field(chat, 60).setText("a b"));
		press(canvas, 10, 30);
		String[][] text = sent();
		assertEquals(1, text.length);
		// Field 0 is the packed style, 100 for text, and the escaped text itself is field 12.
		assertEquals(100, base64unpack(text[0][0]));
		assertEquals("a b", PictChat.pictDecode(text[0][12]));

		click(chat, "ﾍﾟﾝ");
		drag(canvas, 10, 10, 50, 10);
		String[][] pen = sent();
		// A pen drag sends a 502 record first, then style 0 strokes; the last ends at x 50 in
		// field 9 and carries the sender's id in field 11, and a1's position becomes that end,
		// 50,10.
		assertEquals(502, base64unpack(pen[0][0]));
		String[] last = pen[pen.length - 1];
		assertEquals(0, base64unpack(last[0]));
		assertEquals("0", last[6]);
		assertEquals(50, base64unpack(last[9]));
		assertEquals("a1", last[11]);
		assertArrayEquals(new int[]{50, 10}, chat.getMemberList().getMemberPos("a1"));

		// ボブ's text and square, then his move of the square: each is drawn once, here.
		server.monitor.add("MEMBER\ne,ボブ,b2");
		waitFor("ボブ", () -> members().length == 2);
		click(chat, "名前表示");
		// replace puts ボブ's id b2 into the built records. The square at 100..140 is moved from
		// 120,120 to 220,120, a shift of 100, so it must lie at 200..239, with nothing at its old
		// place or past 240: it was drawn once. His position becomes that last end, 220,120.
		server.monitor.add(("TRANSACTION\n" + ServerCanvasSaveTest.record(100, 1, 0, 10, 200, 0, 0, "x y") + "\n"
				+ ServerCanvasSaveTest.record(51, 1, 0, 100, 100, 140, 140, null) + "\n"
				+ ServerCanvasSaveTest.record(101, 1, 0, 100, 100, 140, 140, null) + "\n"
				+ ServerCanvasSaveTest.record(102, 1, 0, 120, 120, 220, 120, null)).replace("b%2E2", "b2"));
		waitFor("the move", () -> inked(canvas.getImage(), 200, 100, 239, 139));
		assertTrue(inked(canvas.getImage(), 10, 185, 30, 200));
		assertFalse(inked(canvas.getImage(), 100, 100, 140, 140));
		assertFalse(inked(canvas.getImage(), 241, 100, 319, 139));
		assertArrayEquals(new int[]{220, 120}, chat.getMemberList().getMemberPos("b2"));
	}

	@Test
	public void messagesReachEveryoneWithTheChime() throws Exception {
		start();
		check(chat, "メッセージチャイム");
		TextField message = field(chat, 60);
		type(message, "hi, 50% off", true);
		String sent = server.await("register", "mode=message_send").text();
		assertTrue(sent, sent.endsWith("name=アリス&id=a1&data=hi%2C%2050%25%20off"));
		// Sending writes nothing to the log; the line shows only once the monitor echoes it.
		assertEquals("", log());
		CHIME.delete();
		server.monitor.add("MESSAGE\nアリス,hi%2C%2050%25%20off");
		waitFor("the message", () -> log().equals("アリス> hi, 50% off"));
		waitFor("the message chime", () -> CHIME.length() > 0);
		server.monitor.add("MESSAGE\nno comma here");
		// A MESSAGE line without a comma between name and text is reported as a system line.
		waitFor("the complaint", () -> log().startsWith("システム> 不正なデータを受信しました。:no comma here\n"));
	}

	@Test
	public void palettesAreSavedAndReadThroughTheServer() throws Exception {
		// The broken line is ignored, so the only item after the default is ボブ:1, at index 1.
		server.replies.put("pallet_read", "ボブ:1,1-2-3-255,4-5-6-255\nbroken");
		start();
		clickAndConfirm(button(chat, "保存", 0));
		String sent = server.await("register", "mode=pallet_save").text();
		assertTrue(sent, sent.startsWith("mode=pallet_save&id=a1&data=0-0-0-255,64-64-64-255,"));
		assertEquals(2, panel.choPallet.getItemCount());
		assertEquals("ボブ:1", panel.choPallet.getItem(1));
		edt(() -> panel.choPallet.select(1));
		clickAndConfirm(button(chat, "読込", 0));
		assertEquals(new Color(4, 5, 6), panel.btnColor[1].getColor());

		// An NG reply to pallet_save is reported as a failed save.
		server.replies.put("pallet_save", "NG");
		clickAndConfirm(button(chat, "保存", 0));
		assertTrue(log(), log().startsWith("システム> パレットの保存に失敗しました。"));
	}

	@Test
	public void backupsAreSavedListedAndRestoredForEveryone() throws Exception {
		// The reply is OK, then file,title lines; the choice shows titles while bkup_adapt names
		// the file.
		server.replies.put("bkup_read", "OK\nb1.png,朝の絵");
		start();
		clickAndConfirm(button(chat, "保存", 1));
		server.await("register", "mode=bkup_save&id=a1");
		assertEquals("朝の絵", panel.choBackUp.getItem(0));
		clickAndConfirm(button(chat, "読込", 1));
		server.await("register", "mode=bkup_adapt&id=a1&bkup_file=b1.png");
		assertTrue(log(), log().startsWith("システム> バックアップを適用しました。"));

		// The reload signal reads the canvas again, and the records after it still apply.
		server.files.put("canvas.png", png(image(320, 240, Color.RED)));
		// The packed 1000 is the reload signal: the canvas is read again, now red, so the line at
		// y 5 before it is lost, while the record at 100..120 after it is drawn on the new canvas.
		server.monitor.add("TRANSACTION\n" + ServerCanvasSaveTest.record(0, 1, 0, 5, 5, 50, 5, null) + "\n" + base64pack(1000) + "\n"
				+ ServerCanvasSaveTest.record(51, 1, 0, 100, 100, 120, 120, null));
		waitFor("the restored canvas", () -> rgb(canvas.getImage(), 200, 200) == 0xff0000 && inked(canvas.getImage(), 110, 110, 110, 110));
		assertFalse(inked(canvas.getImage(), 20, 5, 20, 5));
	}

	@Test
	public void canvasUpdatePostsTheCanvasAndItsThumbnail() throws Exception {
		start();
		server.monitor.add("CANVAS_UPDATE");
		// The canvas keeps its 320 by 240 size; the thumbnail is scaled to thumb_width by
		// thumb_height.
		BufferedImage posted = read(server.await("canvassave", "").body);
		assertEquals(320, posted.getWidth());
		assertEquals(240, posted.getHeight());
		BufferedImage thumb = read(server.await("thumbsave", "").body);
		assertEquals(160, thumb.getWidth());
		assertEquals(90, thumb.getHeight());
	}

	@Test
	public void uploadedImageIsPlacedSavedAndReloadedByOthers() throws Exception {
		server.files.put("up.png", png(image(20, 20, Color.GREEN)));
		start();
		// Style 108 with an escaped file name announces an upload; the pen turns to style 109, and
		// the next drag places the image.
		server.monitor.add("TRANSACTION\n" + base64pack(108) + ",up%2Epng");
		waitFor("the upload", () -> canvas.getPen().getPenStyle() == 109);
		drag(canvas, 5, 5, 105, 55);
		assertEquals(0x00ff00, rgb(canvas.getImage(), 110, 60));
		assertEquals(0x00ff00, rgb(read(server.await("canvassave", "").body), 110, 60));
		server.await("thumbsave", "");
		// Placing the image saves the canvas and thumbnail, then sends the 1000 reload signal to
		// the others.
		server.await("register", "mode=canvas_send&id=a1&data=" + base64pack(1000));
	}

	@Test
	public void strokesDrawnWhileABatchIsSentGoWithTheNext() throws Exception {
		server.files.put("up.png", png(image(20, 20, Color.GREEN)));
		// The latch holds canvassave until countDown, so the placed image's batch is still being
		// built while the pen stroke is drawn.
		server.holds.put("canvassave", new CountDownLatch(1));
		start();
		server.monitor.add("TRANSACTION\n" + base64pack(108) + ",up%2Epng");
		waitFor("the upload", () -> canvas.getPen().getPenStyle() == 109);
		drag(canvas, 5, 5, 105, 55);
		// The batch with the placed image is being built: it waits in the canvas's save.
		server.await("canvassave", "");
		click(chat, "ﾍﾟﾝ");
		drag(canvas, 10, 100, 50, 100);
		server.holds.get("canvassave").countDown();
		server.await("register", "mode=canvas_send&id=a1&data=" + base64pack(1000));
		// The held-back stroke goes in the send after the 1000 signal: 502 first, its first stroke
		// starting at x 10 and its last ending at x 50.
		String[][] pen = sent();
		assertEquals(502, base64unpack(pen[0][0]));
		assertEquals(10, base64unpack(pen[1][7]));
		assertEquals(50, base64unpack(pen[pen.length - 1][9]));
	}

	@Test
	public void aGetSendsNoBody() throws Exception {
		server.files.put("page.txt", "a\nb".getBytes());
		// With get, the served file comes back split into its lines.
		assertArrayEquals(new String[]{"a", "b"}, NetworkAccessor.serverConnectionLine(server.base() + "page.txt", "x=1", "get"));
	}

	@Test
	public void leavingPostsTheCanvasAndGoesToTheExitPage() throws Exception {
		start();
		click(chat, "退室");
		left = true;
		// Leaving posts member_out, saves the canvas and thumbnail, and opens ExitURL.
		server.await("register", "mode=member_out&name=アリス&id=a1");
		server.await("canvassave", "");
		server.await("thumbsave", "");
		assertEquals(server.base() + "bye.html", shown);
	}
}
