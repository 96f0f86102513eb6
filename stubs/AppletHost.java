// Stand-in for the browser's Java plug-in, which no longer exists for this JDK. It does the
// browser's part and no more: reads the page's <applet> tag and <param>s, gives the applet its
// parameters, code base and document base, puts it in a Frame, calls init() and start(), and
// ends the process where the browser would leave the page (showDocument) or close it.
//
// java -cp target/classes stubs/AppletHost.java http://127.0.0.1:PORT/pictchat.html name=bob id=b2
// (name=value arguments replace the page's parameters)

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletHost {

	public static void main(String[] args) throws Exception {
		URL page = new URL(args[0]);
		String html = new String(page.openStream().readAllBytes());
		Matcher tag = Pattern.compile("<applet([^>]*)>").matcher(html);
		tag.find();
		Map<String, String> attr = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(tag.group(1));
		while (m.find()) attr.put(m.group(1), m.group(2));
		Map<String, String> params = new HashMap<String, String>();
		m = Pattern.compile("<param name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
		while (m.find()) params.put(m.group(1), m.group(2));
		for (int i = 1; i < args.length; i++) {
			String[] kv = args[i].split("=", 2);
			params.put(kv[0], kv[1]);
		}

		URL codeBase = new URL(page, ".");
		// One object is both the applet's stub and its context.
		Object host = Proxy.newProxyInstance(AppletHost.class.getClassLoader(), new Class<?>[]{AppletStub.class, AppletContext.class},
				(proxy, method, a) -> {
					switch (method.getName()) {
					case "getParameter": return params.get(a[0]);
					case "getCodeBase": return codeBase;
					case "getDocumentBase": return page;
					case "getAppletContext": return proxy;
					case "isActive": return true;
					case "showDocument":
						System.out.println(a[0]);
						System.exit(0);
					default: return null;
					}
				});

		Applet applet = (Applet)Class.forName(attr.get("code")).getDeclaredConstructor().newInstance();
		applet.setStub((AppletStub)host);
		applet.setPreferredSize(new Dimension(Integer.parseInt(attr.get("width")), Integer.parseInt(attr.get("height"))));
		Frame frame = new Frame(params.get("name") + " - " + page);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		// ButtonPanel casts the applet's parent to Frame for its dialogs. As in a browser, the
		// applet is shown before init(), so its canvas can draw what the server sends at once.
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		applet.init();
		applet.start();
		frame.validate();
	}
}
