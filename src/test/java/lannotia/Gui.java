/*
 * Helpers shared by the GUI tests: they find components by type, label or column count, send them
 * action, item, mouse and key events on the event thread, poll for conditions, and build, encode
 * and inspect images. Events go through dispatchEvent rather than a robot, so no real input or
 * focus is needed.
 */
package lannotia;

import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * Drives the AWT parts as a user does, by sending their events on the event thread.
 */
class Gui {

	static void edt(Runnable r) throws Exception {
		// invokeAndWait returns only after the task has run, so the caller sees its effects; it
		// cannot be called from the event thread itself.
		EventQueue.invokeAndWait(r);
	}

	static void waitFor(String what, BooleanSupplier done) throws Exception {
		// At most 200 polls 50 ms apart, about ten seconds, before failing.
		for (int i = 0; i < 200; i++) {
			if (done.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** All components of the type under root, in tree order. */
	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) result.add(type.cast(c));
			// A matching container is added before its own children, which gives tree order.
			if (c instanceof Container) result.addAll(all((Container)c, type));
		}
		return result;
	}

	static <T extends Component> T find(Container root, Class<T> type) {
		// The first match; with none, get(0) throws IndexOutOfBoundsException.
		return all(root, type).get(0);
	}

	static Component find(Container root, String label) {
		for (Component c : all(root, Component.class)) {
			// Buttons, checkboxes and labels are matched by exact text, and the first in tree
			// order wins.
			if (c instanceof Button && ((Button)c).getLabel().equals(label)) return c;
			if (c instanceof Checkbox && ((Checkbox)c).getLabel().equals(label)) return c;
			if (c instanceof Label && ((Label)c).getText().equals(label)) return c;
		}
		throw new AssertionError("no component " + label);
	}

	/** The index-th button of that label, since the palette and backup rows share theirs. */
	static Button button(Container root, String label, int index) {
		List<Button> found = new ArrayList<Button>();
		for (Button b : all(root, Button.class)) if (b.getLabel().equals(label)) found.add(b);
		return found.get(index);
	}

	static void click(Container root, String label) throws Exception {
		click((Button)find(root, label));
	}

	static void click(Button b) throws Exception {
		// The ActionEvent reaches the button's action listeners directly, with no mouse events.
		edt(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
	}

	static void check(Container root, String label) throws Exception {
		Checkbox box = (Checkbox)find(root, label);
		edt(() -> {
			// setState alone fires no ItemEvent, so the event is dispatched by hand after it.
			box.setState(true);
			box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, ItemEvent.SELECTED));
		});
	}

	static void mouse(Component c, int id, int x, int y, int button) throws Exception {
		// Pressed, dragged and released events carry the button's down mask; clicked events carry
		// none.
		int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_CLICKED ? 0 : mask, x, y, 1, false, button)));
	}

	static void press(Component c, int x, int y) throws Exception {
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1);
		mouse(c, MouseEvent.MOUSE_RELEASED, x, y, MouseEvent.BUTTON1);
		mouse(c, MouseEvent.MOUSE_CLICKED, x, y, MouseEvent.BUTTON1);
	}

	static void drag(Component c, int x1, int y1, int x2, int y2) throws Exception {
		mouse(c, MouseEvent.MOUSE_PRESSED, x1, y1, MouseEvent.BUTTON1);
		// One midpoint lies in between, so a drag from 10,10 to 50,10 passes 30,10.
		mouse(c, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, MouseEvent.BUTTON1);
		mouse(c, MouseEvent.MOUSE_DRAGGED, x2, y2, MouseEvent.BUTTON1);
		mouse(c, MouseEvent.MOUSE_RELEASED, x2, y2, MouseEvent.BUTTON1);
	}

	/** Types into the field as a user does: the text, then the key's release (or Enter's press). */
	static void type(TextField f, String text, boolean enter) throws Exception {
		edt(() -> {
			f.setText(text);
			f.dispatchEvent(new KeyEvent(f, enter ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
					enter ? KeyEvent.VK_ENTER : KeyEvent.VK_0, enter ? '\n' : '0'));
		});
	}

	static TextField field(Container root, int columns) {
		// The message field is told apart from the others by its 60 columns.
		for (TextField f : all(root, TextField.class)) if (f.getColumns() == columns) return f;
		throw new AssertionError("no field of " + columns + " columns");
	}

	/** Clicks the button, then answers Yes in the confirmation that it opens. */
	static void clickAndConfirm(Button b) throws Exception {
		// invokeLater, since the confirmation is modal and would block invokeAndWait until
		// answered.
		EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
		JDialog[] dialog = new JDialog[1];
		waitFor("a confirmation", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) dialog[0] = (JDialog)w;
			return dialog[0] != null;
		});
		// The first JButton in the dialog is taken as Yes.
		JButton yes = all(dialog[0].getContentPane(), JButton.class).get(0);
		edt(yes::doClick);
		waitFor("the confirmation to close", () -> !dialog[0].isShowing());
		// An empty task on the event thread lets events queued by the answer run before the caller
		// checks.
		edt(() -> {});
	}

	/** Runs the class's main in a JVM of its own, on this class path, and gives its exit status. */
	static int java(Class<?> main, String... args) throws Exception {
		// The child uses this JVM's java binary and class path and shares its standard streams.
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main.getName()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	static int rgb(BufferedImage image, int x, int y) {
		// Alpha is masked off, so a pixel compares with 24-bit constants.
		return image.getRGB(x, y) & 0xffffff;
	}

	/** Whether any pixel of the box, both corners included, is black. */
	static boolean inked(BufferedImage image, int x1, int y1, int x2, int y2) {
		// Both ranges include their ends, so 10,185 to 30,200 covers 21 by 16 pixels.
		for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) if (rgb(image, x, y) == 0) return true;
		return false;
	}

	static BufferedImage image(int width, int height, Color fill) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(fill);
		g.fillRect(0, 0, width, height);
		return image;
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static BufferedImage read(byte[] png) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(png));
	}
}
