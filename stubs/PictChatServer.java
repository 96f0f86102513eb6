// Stand-in for the server scripts that the applet talks to (register, monitor, canvassave,
// thumbsave, and the files beside them). Not the real server: a small HTTP server on 127.0.0.1
// that holds members, queued messages and strokes in memory and its files in one folder.
//
// java -cp target/classes stubs/PictChatServer.java PORT FOLDER
// then open http://127.0.0.1:PORT/pictchat.html with stubs/AppletHost.java.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import lannotia.util.Base64Pack;

/**
 * Routes each request by comparing its path with the register, monitor, canvassave and thumbsave
 * names read from pictchat.html's parameters, so main must set dir and page before the server
 * starts handling requests. register changes the shared member state under lock and, when a mode
 * succeeds, calls notifyAll. That wakes monitor polls, which wait up to three seconds and reply
 * with the first non-empty item in this order: member joins and leaves, messages, transactions,
 * then a one-time canvas-update request. Canvas records other than type 1000 are appended to
 * transaction.log, which is emptied when the canvas is saved or a backup is adopted.
 */
public class PictChatServer {

	//参加メンバーです．名前はアプレットが送ったエスケープ済みのまま持ちます．
	static class Member {
		String name, id;
		long seen = System.currentTimeMillis();
		List<String> messages = new ArrayList<String>();
		List<String> transactions = new ArrayList<String>();
		boolean canvasUpdate = false;
		Member(String name, String id) { this.name = name; this.id = id; }
	}

	static final Object lock = new Object();
	static final Map<String, Member> members = new LinkedHashMap<String, Member>();
	static final Map<String, String> names = new HashMap<String, String>();
	static Path dir;
	static Map<String, String> page = new HashMap<String, String>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		dir = Path.of(args[1]).toAbsolutePath();
		Files.createDirectories(dir);
		// ページとチャイムがなければ stubs/room から写します．
		File[] room = new File("stubs/room").listFiles();
		if (room != null) for (File f : room)
			if (!Files.exists(dir.resolve(f.getName()))) Files.copy(f.toPath(), dir.resolve(f.getName()));
		Matcher m = Pattern.compile("<param name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(Files.readString(dir.resolve("pictchat.html")));
		while (m.find()) page.put(m.group(1), m.group(2));
		// キャンバスがないと entry() が失敗するので，白いキャンバスを作ります．
		if (!Files.exists(file("canvas"))) {
			BufferedImage image = new BufferedImage(num("canvas_width"), num("canvas_height"), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			ImageIO.write(image, "png", file("canvas").toFile());
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", PictChatServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("http://127.0.0.1:" + port + "/pictchat.html");
	}

	static int num(String key) { return Integer.parseInt(page.get(key)); }
	static Path file(String key) { return dir.resolve(page.get(key)); }
	static Path log() { return dir.resolve("transaction.log"); }
	static Path thumb() { return dir.resolve("thumb.png"); }

	static void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(1);
		byte[] body = ex.getRequestBody().readAllBytes();
		String reply;
		try {
			if (name.equals(page.get("register"))) reply = register(params(body));
			else if (name.equals(page.get("monitor"))) reply = monitor(params(body));
			else if (name.equals(page.get("canvassave"))) reply = saveImage(body, file("canvas"), true);
			else if (name.equals(page.get("thumbsave"))) reply = saveImage(body, thumb(), false);
			else {
				Path path = dir.resolve(name);
				if (name.contains("/") || !Files.isRegularFile(path)) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				send(ex, Files.readAllBytes(path));
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = "NG";
		}
		// 空の応答は本文なしで返します．改行だけを返すとアプレットは行のない配列を受け取ります．
		send(ex, (reply.equals("") ? "" : reply + "\n").getBytes());
	}

	static void send(HttpExchange ex, byte[] data) throws IOException {
		ex.sendResponseHeaders(200, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	// 本文は & と = で分けるだけで，URLデコードはしません．
	static Map<String, String> params(byte[] body) {
		Map<String, String> result = new HashMap<String, String>();
		for (String pair : new String(body).split("&")) {
			String[] kv = pair.split("=", 2);
			result.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		return result;
	}

	static String register(Map<String, String> p) throws Exception {
		String id = p.get("id");
		synchronized (lock) {
			expire();
			Member me = members.get(id);
			if (me != null) me.seen = System.currentTimeMillis();
			switch (p.get("mode")) {
			case "member_entry":
				me = new Member(p.get("name"), id);
				members.put(id, me);
				names.put(id, me.name);
				// 最後に保存されたキャンバスからの記録を渡して追いつかせます．
				if (Files.exists(log())) me.transactions.addAll(Files.readAllLines(log()));
				break;
			case "member_update":
				break;
			case "member_out":
				members.remove(id);
				break;
			case "message_send":
				for (Member m : members.values()) m.messages.add(p.get("name") + "," + p.get("data"));
				break;
			case "canvas_send":
				for (String record : p.get("data").split(" ")) {
					if (record.equals("")) continue;
					for (Member m : members.values()) if (!m.id.equals(id)) m.transactions.add(record);
					if (Base64Pack.base64unpack(record.split(",")[0]) == 1000) continue;
					Files.writeString(log(), record + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				}
				// 記録が200を超えたら，いちばん長くいるメンバーにキャンバスの保存を頼みます．
				if (read("transaction.log").lines().count() > 200 && !members.isEmpty()) members.values().iterator().next().canvasUpdate = true;
				break;
			case "pallet_read":
				return "OK\n" + read("pallet.dat");
			case "pallet_save":
				if (me == null || p.get("data") == null || p.get("data").equals("")) return "NG";
				Files.writeString(dir.resolve("pallet.dat"), me.name + ":" + System.currentTimeMillis() + "," + p.get("data") + "\n",
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				break;
			case "bkup_read":
				return "OK\n" + read("bkup.dat");
			case "bkup_save": {
				if (me == null) return "NG";
				// サーバー側と同じく，ServerCanvasSave で記録をキャンバスに描き込んでから写します．
				if (!Files.exists(log())) Files.createFile(log());
				Process save = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "lannotia.util.ServerCanvasSave",
						file("canvas").toString(), page.get("canvas_width"), page.get("canvas_height"), log().toString(),
						thumb().toString(), page.get("thumb_width"), page.get("thumb_height")).inheritIO().start();
				if (save.waitFor() != 0) return "NG";
				String bkup = "bkup_" + System.currentTimeMillis() + ".png";
				Files.copy(file("canvas"), dir.resolve(bkup));
				Files.writeString(dir.resolve("bkup.dat"), bkup + "," + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + me.name + "\n",
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				break;
			}
			case "bkup_adapt": {
				String bkup = p.get("bkup_file");
				if (bkup == null || bkup.contains("/") || bkup.contains("\\") || !read("bkup.dat").contains(bkup + ",")) return "NG";
				Files.copy(dir.resolve(bkup), file("canvas"), StandardCopyOption.REPLACE_EXISTING);
				Files.writeString(log(), "");
				for (Member m : members.values()) m.transactions.add(Base64Pack.base64pack(1000));
				break;
			}
			default:
				return "NG";
			}
			lock.notifyAll();
			return "OK";
		}
	}

	static String read(String file) throws IOException {
		Path path = dir.resolve(file);
		return Files.exists(path) ? Files.readString(path) : "";
	}

	// 最後の連絡から timeout_interval 秒たったメンバーは，退室したものとして外します．
	static void expire() {
		long limit = System.currentTimeMillis() - num("timeout_interval") * 1000L;
		members.values().removeIf(m -> m.seen < limit);
	}

	static String monitor(Map<String, String> p) throws InterruptedException {
		String id = p.get("id");
		List<String> known = new ArrayList<String>();
		for (String k : p.get("idlist").split("\\.")) if (!k.equals("")) known.add(k);
		long end = System.currentTimeMillis() + 3000;
		synchronized (lock) {
			while (true) {
				expire();
				Member me = members.get(id);
				if (me != null) me.seen = System.currentTimeMillis();
				StringBuilder lines = new StringBuilder();
				for (Member m : members.values())
					if (!m.id.equals(id) && !known.contains(m.id)) lines.append("\ne," + m.name + "," + m.id);
				for (String k : known)
					if (!members.containsKey(k)) lines.append("\nx," + names.get(k) + "," + k);
				if (lines.length() > 0) return "MEMBER" + lines;
				if (me != null && !me.messages.isEmpty()) return "MESSAGE" + take(me.messages);
				if (me != null && !me.transactions.isEmpty()) return "TRANSACTION" + take(me.transactions);
				if (me != null && me.canvasUpdate) {
					me.canvasUpdate = false;
					return "CANVAS_UPDATE";
				}
				long rest = end - System.currentTimeMillis();
				if (rest <= 0) return "";
				lock.wait(rest);
			}
		}
	}

	static String take(List<String> queue) {
		StringBuilder result = new StringBuilder();
		for (String line : queue) result.append("\n" + line);
		queue.clear();
		return result.toString();
	}

	// 画像でない本文は NG です．キャンバスを保存したら記録を空にします．
	static String saveImage(byte[] body, Path target, boolean canvas) throws IOException {
		if (ImageIO.read(new ByteArrayInputStream(body)) == null) return "NG";
		synchronized (lock) {
			Files.write(target, body);
			if (canvas) Files.writeString(log(), "");
		}
		return "OK";
	}
}
