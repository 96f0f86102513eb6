/*
 * A paint-and-chat client that runs either inside a web page as an applet (init) or as a
 * standalone window (main, then initFrame), where it works on local files instead of a server. In
 * applet mode, initialize registers the user with the server. It then starts three Monitor
 * objects: one sends local drawing records, one polls for member, message and drawing updates, and
 * one refreshes membership. Drawing records travel as space-separated lines of comma-separated,
 * Base64Pack-packed fields, and pictEncode escapes separators inside any text. The canvas image,
 * thumbnail, palettes and backups are loaded and saved through script paths appended to the code
 * base. The frameMode flag is shared state that every network method checks first. initialize must
 * run before anything that touches canvas or pnlButton.
 */
package lannotia;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.List;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import lannotia.component.ButtonPanel;
import lannotia.data.BackUp;
import lannotia.data.MemberList;
import lannotia.data.MessageList;
import lannotia.data.Pallet;
import lannotia.data.Transaction;
import lannotia.display.Pen;
import lannotia.display.PictCanvas;
import lannotia.exec.NetworkAccessor;
import lannotia.exec.SoundPlayer;
import lannotia.util.Base64Pack;
import lannotia.util.Monitor;

/**
 * The UI parts, the canvas and the member and message lists are instance state shared by the AWT
 * event handlers and the methods the monitors are started on. The static frame and applet fields
 * are set only by execute.
 */
public class PictChat extends Applet {
	private static final long serialVersionUID = 1L;
	private static Frame frame = null;
	private static PictChat applet = null;
	/**
	 * Default canvas size 640x480 and thumbnail size 320x240. initFrame or init overwrites all
	 * four before initialize builds the canvas.
	 */
	private int canvasHeight = 480;
	private int canvasWidth = 640;
	private int thumbHeight = 240;
	private int thumbWidth = 320;

	private String name = null;
	private String id = null;
	/**
	 * These defaults stay as they are in frame mode, where no monitors start. init replaces both
	 * with its parameter times 1000.
	 */
	private int monitorInterval = 5;
	private int timeoutInterval = 120;
	/**
	 * Script and file paths that are appended to getCodeBase() to form request URLs. Only init
	 * sets them, so they stay null in frame mode, where the network branches are skipped.
	 */
	private String exitURL = null;
	private String canvasFile = null;
	private String monitor = null;
	private String register = null;
	private String canvasSave = null;
	private String thumbSave = null;

	/**
	 * Set true by entry once the user is registered and false at the start of exit. memberUpdate
	 * stops posting once it is false.
	 */
	private boolean existFlg = false;
	/**
	 * initFrame sets both URLs to "", which hides the matching chime checkbox and makes getChime
	 * return without loading anything.
	 */
	private String entChimeURL = null;
	private String mesChimeURL = null;
	private String bgcolor = null;

	/**
	 * True only after initFrame. Every network-using method checks it and then either uses local
	 * files or returns early.
	 */
	private boolean frameMode = false;

	private PictCanvas canvas = null;
	/**
	 * Created and started in initialize in applet mode only. exit drops each one and clears its
	 * reference.
	 */
	private Monitor canvasMonitor = null;
	private Monitor waitMonitor = null;
	private Monitor updater = null;

	private MessageList messageList = new MessageList();
	private MemberList memberList = new MemberList();

	private SoundPlayer entChime = null;
	private SoundPlayer mesChime = null;

	/**
	 * After getPallet gets past its read, index 0 is the built-in 14-colour palette and any
	 * further entries come from pallet.dat or the server.
	 */
	private java.util.List<Pallet> pallet = new ArrayList<Pallet>();
	private java.util.List<BackUp> bkup = new ArrayList<BackUp>();

	private Panel panel1 = new Panel();
	private Panel panel2 = new Panel();
	private Panel panel3 = new Panel();
	private Panel panel4 = new Panel();
	private Panel panel5 = new Panel();
	private Panel panel6 = new Panel();
	private Panel panel7 = new Panel();
	private ButtonPanel pnlButton;
	private List lstMember = new List(10);
	private TextField txtMessage = new TextField(60);
	private Button btnMessage = new Button("発言");
	private TextArea txtMessageFlow = new TextArea("", 10, 60,
			TextArea.SCROLLBARS_VERTICAL_ONLY);
	private Button btnClear = new Button("消去");
	private Button btnExit = new Button("退室");
	private Checkbox entChimeCheck = new Checkbox("入退室チャイム");
	private Checkbox mesChimeCheck = new Checkbox("メッセージチャイム");
	private ScrollPane scrCanvas = new ScrollPane(ScrollPane.SCROLLBARS_ALWAYS);

	/**
	 * Any throwable from startup is printed here rather than escaping main.
	 */
	public static void main(String[] args) {
		// 例外ログ出力
		try {
			// 実行
			execute(args);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * Arguments in order are canvas width, canvas height, thumbnail width, thumbnail height, user
	 * name and canvas file. A non-numeric size prints its error and keeps the default, so "800
	 * abc" gives 800x480.
	 */
	public static void execute(String[] args) {
		String setCanvas;
		String setName;
		int thumbWidth;
		int thumbHeight;
		int setWidth;
		int setHeight;

		// フレームを作成
		frame = new Frame("お絵かきチャットアプレット");
		applet = new PictChat();

		// サイズの初期値
		setWidth = 640;
		// Defaults used when arguments are missing. Here the thumbnail height starts at 320, not
		// the field's 240.
		setHeight = 480;
		thumbWidth = 320;
		thumbHeight = 320;
		setName = "テスト実行";
		setCanvas = "canvas.png";

		// 引数をチェック
		if (args.length >= 1) {
			// 横幅を指定
			try {
				setWidth = Integer.parseInt(args[0]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (args.length >= 2) {
			// 縦幅を指定
			try {
				setHeight = Integer.parseInt(args[1]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (args.length >= 3) {
			// サムネイル横幅を指定
			try {
				thumbWidth = Integer.parseInt(args[2]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (args.length >= 4) {
			// サムネイル縦幅を指定
			try {
				thumbHeight = Integer.parseInt(args[3]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (args.length >= 5) {
			// ユーザー名を指定
			setName = args[4];
		}
		if (args.length >= 6) {
			// キャンバスファイルを指定
			setCanvas = args[5];
		}

		// 初期化
		applet.initFrame(setWidth, setHeight, thumbWidth, thumbHeight, setName, setCanvas);

		// フレームサイズを調整
		setWidth += 400;
		setHeight += 300;

		// イベントを設定
		frame.addWindowListener(new WindowAdapter() {
			// This listener writes the canvas file before ending the process.
			public void windowClosing(WindowEvent e) {
				try {
					applet.saveFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				System.exit(0);
			}
		});
		frame.setLayout(new GridLayout(1, 1));
		frame.add(applet);
		frame.setBounds(100, 100, setWidth, setHeight);
		// A second closing listener calls exit, which in frame mode also writes the canvas file.
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.exit();
			}
		});

		// フレームを表示
		frame.setVisible(true);
	}
	public static String pictEncode(String str) {
		// "%" is escaped first so the "%" that the later escapes insert is not escaped again.
		// "50%,x" becomes "50%25%2Cx". The escaped characters are the ones the requests and
		// replies use as separators: "&" and "=" in parameters, "," between fields, "." between
		// ids and " " between drawing records.
		return str.replaceAll("%","%25" ).replaceAll("&","%26" ).replaceAll(",","%2C" ).replaceAll("\\.","%2E" ).replaceAll("=","%3D" ).replaceAll(" ","%20" );
	}
	/**
	 * Undoes pictEncode in the reverse order, turning "%25" back last so that an escaped percent
	 * sign is not decoded a second time. For example, "50%25%2Cx" becomes "50%25,x" and then
	 * "50%,x", and "%2526" ends as "%26" rather than "&".
	 */
	public static String pictDecode(String str){
		return str.replaceAll("%26","&" ).replaceAll("%2C",",").replaceAll("%2E","." ).replaceAll("%3D","=" ).replaceAll("%20"," " ).replaceAll("%25","%" );
	}

	/**
	 * Sets up the standalone window mode. The id is fixed and the chime URLs are empty, so no
	 * sounds load and the network paths stay null.
	 */
	public void initFrame(int setWidth, int setHeight, int thumbWidth,
			int thumbHeight, String setName, String setCanvas) {

		frameMode = true;

		// パラメータのセット
		this.canvasHeight = setHeight;
		this.canvasWidth = setWidth;
		this.thumbHeight = thumbHeight;
		this.thumbWidth = thumbWidth;
		this.name = setName;
		this.id = "test_exec";
		this.canvasFile = setCanvas;
		this.entChimeURL = "";
		this.mesChimeURL = "";

		// Appletの初期化
		setBackground(Color.PINK);

		initialize();

	}

	/**
	 * Every numeric parameter is parsed with Integer.parseInt, so a missing or non-numeric value
	 * throws out of init before initialize runs.
	 */
	public void init() {

		// パラメータのセット
		this.canvasHeight = Integer.parseInt(getParameter("canvas_height"));
		this.canvasWidth = Integer.parseInt(getParameter("canvas_width"));
		this.thumbHeight = Integer.parseInt(getParameter("thumb_height"));
		this.thumbWidth = Integer.parseInt(getParameter("thumb_width"));
		this.name = getParameter("name");
		this.id = getParameter("id");
		// Both intervals are given in the page as whole numbers and are multiplied by 1000. A
		// monitor_interval of 5 becomes 5000.
		this.monitorInterval = Integer.parseInt(getParameter("monitor_interval")) * 1000;
		this.timeoutInterval = Integer.parseInt(getParameter("timeout_interval")) * 1000;
		this.exitURL = getParameter("ExitURL");
		this.canvasFile = getParameter("canvas");
		this.monitor = getParameter("monitor");
		this.register = getParameter("register");
		this.canvasSave = getParameter("canvassave");
		this.thumbSave = getParameter("thumbsave");
		this.entChimeURL = getParameter("entry_chime");
		this.mesChimeURL =getParameter("message_chime");
		this.bgcolor = getParameter("bgcolor");

		// Appletの初期化
		try {
			// bgcolor is read as six hex digits in RRGGBB order, so "FFE6CE" gives (255,230,206).
			// A null, short or non-hex value throws, and the catch falls back to pink.
			setBackground(new Color( Integer.parseInt(bgcolor.substring(0,2),16), Integer.parseInt(bgcolor.substring(2,4),16), Integer.parseInt(bgcolor.substring(4,6),16)));
		} catch( Exception e ) {
			setBackground(Color.PINK);
		}

		initialize();

	}

	/**
	 * Builds the canvas, the palette buttons and the chat panels, and loads the palettes, backups
	 * and chimes. It then calls entry, and only if that succeeds and the mode is applet does it
	 * start the three monitors. A failed entry sends the page to exitURL.
	 */
	public void initialize() {
		// キャンバスを作成
		canvas = new PictCanvas(this, canvasWidth, canvasHeight, txtMessage);
		canvas.addMouseListener(
			new MouseAdapter(){
				// After each mouse release on the canvas, the pen's current colour is copied into
				// the selected palette button, so a colour changed on the canvas shows in the
				// palette.
				public void mouseReleased(MouseEvent e){
					//色を変更
					pnlButton.setPenColor(canvas.getPen().getPenColor(), pnlButton.getSelectButton());
				}
			}
		);
		scrCanvas.add(canvas);
		// The viewport is capped at 1000x600 and gets 20 pixels added each way for the
		// always-shown scroll bars. A 1280x480 canvas gives a 1020x500 pane.
		scrCanvas.setSize((canvas.getWidth()>1000?1000:canvas.getWidth())+20, (canvas.getHeight()>600?600:canvas.getHeight())+20);
		// ボタン配列を初期化
		Color c[] = new Color[14];
		c[0] = Color.BLACK;
		c[1] = Color.DARK_GRAY;
		c[2] = Color.GRAY;
		c[3] = Color.LIGHT_GRAY;
		c[4] = Color.RED;
		c[5] = Color.PINK;
		c[6] = Color.ORANGE;
		c[7] = Color.YELLOW;
		c[8] = Color.BLUE;
		c[9] = Color.CYAN;
		c[10] = Color.MAGENTA;
		c[11] = Color.GREEN;
		c[12] = Color.WHITE;
		c[13] = new Color(255,230,206,255);
		pnlButton = new ButtonPanel(this, 14, c);
		// パレットを読み出し
		getPallet();
		// プルダウンメニューにパレットを登録
		pnlButton.choPallet.removeAll();
		for (Pallet it : this.pallet) {
			pnlButton.choPallet.add(it.getName());
		}
		// バックアップを読み出し
		getBackUp();
		// プルダウンメニューにバックアップを登録
		pnlButton.choBackUp.removeAll();
		for (BackUp it : bkup) {
			pnlButton.choBackUp.add(it.getName());
		}

		Panel pnlTemp;

		// パネルをセット
		setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
		pnlTemp = new Panel();
		pnlTemp.setLayout(new BorderLayout(5, 5));
		pnlTemp.add("West", panel1);
		pnlTemp.add("Center", panel2);
		add(pnlTemp);
		panel1.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
		panel1.add(pnlButton);

		panel2.setLayout(new BorderLayout());
		pnlTemp = new Panel();
		pnlTemp.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
		pnlTemp.add(scrCanvas);
		panel2.add("Center", pnlTemp);
		pnlTemp = new Panel();
		pnlTemp.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
		pnlTemp.add(panel7);
		pnlTemp.add(panel3);
		panel2.add("South", pnlTemp);

		panel3.setLayout(new BorderLayout());
		panel3.add("North", panel4);
		panel3.add("Center", panel5);
		panel3.add("South", panel6);
		panel4.setLayout(new FlowLayout(FlowLayout.LEFT));
		panel4.add(txtMessage);
		panel4.add(btnMessage);
		panel5.setLayout(new FlowLayout(FlowLayout.LEFT));
		panel5.add(txtMessageFlow);
		panel5.add(btnClear);
		panel6.setLayout(new FlowLayout(FlowLayout.RIGHT));
		panel6.add(btnExit);

		panel7.setLayout(new BorderLayout());
		// Each chime checkbox is shown only when its sound URL is set.
		if (!entChimeURL.equals("")) panel7.add("North", entChimeCheck);
		if (!mesChimeURL.equals("")) panel7.add("Center", mesChimeCheck);
		panel7.add("South", lstMember);

		// 各パーツのイベントを設定
		txtMessage.addKeyListener(
			new KeyAdapter() {
				// Enter sends the text just as the button does, and the field is emptied
				// afterwards.
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						sendMessage(txtMessage.getText());
						txtMessage.setText(null);
					}
				}
			}
		);
		btnMessage.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					sendMessage(txtMessage.getText());
					txtMessage.setText(null);
				}
			}
		);
		txtMessageFlow.enableInputMethods(false);
		btnClear.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Builds the index list 0..count-1 so that every stored message is deleted.
					// The empty list is then redrawn.
					int[] dellist = new int[messageList.count()];
					for (int i=0; i<messageList.count(); i++) {
						dellist[i] = i;
					}
					messageList.deleteMessage(dellist);
					refreshMessage();
				}
			}
		);
		btnExit.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// In frame mode the process also ends here, after exit has written the canvas
					// file.
					exit();
					if(frameMode) System.exit(0);
				}
			}
		);
		entChimeCheck.setState(false);
		mesChimeCheck.setState(false);

		//入退室のメッセージチャイムを読み込み
		try {
			// Both players are created empty and filled by getChime. A failure here is reported as
			// a system message, and startup continues without chimes.
			entChime = new SoundPlayer(null, null);
			getChime(entChimeURL, entChime);
			mesChime = new SoundPlayer(null, null);
			getChime(mesChimeURL, mesChime);
		} catch (Exception e) {
			e.printStackTrace();
			String[] data1 = {"システム"};
			String[] data2 = {"チャイムサウンドの読込に失敗しました。"};
			messageList.addMessage(data1, data2);
		}

		// entry fails only when the canvas cannot be loaded. The page is then sent to exitURL and
		// no monitors start.
		if (entry()==false) {
			try {
				AppletContext context = getAppletContext();
				context.showDocument(
						new URL(
							getCodeBase() + exitURL
						)
					);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			return;
		}
		if (frameMode) return;

		// 監視プロセス起動
		try {
			// Sends this client's drawing records every monitorInterval.
			canvasMonitor = new Monitor(monitorInterval, this, "getTransaction", null);
			canvasMonitor.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Started with an interval of 0, it repeatedly calls integralMonitor, which polls the
			// server for the other members' changes.
			waitMonitor = new Monitor(0, this, "integralMonitor", null);
			waitMonitor.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Runs memberUpdate at half of timeoutInterval. A timeout_interval of 120 gives 120000
			// and an interval of 60000.
			updater = new Monitor(timeoutInterval/2, this, "memberUpdate", null);
			updater.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the canvas image first and returns false if that fails. In applet mode it then posts
	 * member_entry and adds this user to the local member list.
	 */
	public boolean entry() {

		try {
			readFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		if (frameMode) return true;

		String url = getCodeBase().toExternalForm() + register;
		String args = "mode=member_entry&name=" + pictEncode(this.name) + "&id=" + this.id;
		try {
			// A failed registration post is only printed. The client still counts as entered.
			NetworkAccessor.serverConnectionLine(url, args, "post");
		} catch (IOException e) {
			e.printStackTrace();
		}

		existFlg = true;

		//自名簿にも追加する
		String[] data1 = {name};
		String[] data2 = {id};
		memberList.addMember(data1, data2);
		refreshMember();

		return true;

	}

	/**
	 * Posts member_update with this user's name and id each time the updater runs.
	 */
	public void memberUpdate() {

		if (frameMode) return;

		// After exit has cleared existFlg, this drops the updater reference and returns without
		// posting.
		if (existFlg == false) {
			updater = null;
			return;
		}

		String url = getCodeBase().toExternalForm() + register;
		String args = "mode=member_update" + "&name=" + pictEncode(this.name) + "&id=" + this.id;
		try {
			NetworkAccessor.serverConnectionLine(url, args, "post");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * An empty message returns false without sending. In frame mode the message is added straight
	 * to the local list. In applet mode it is posted with message_send and is not added locally in
	 * this method.
	 */
	public boolean sendMessage(String message) {

		if (message.equals("")) return false;

		if (frameMode) {

			String[] data1 = {name};
			String[] data2 = {message};
			messageList.addMessage(data1, data2);
			refreshMessage();
			return true;

		}

		String url = getCodeBase().toExternalForm() + register;
		String args = "mode=message_send&name=" + pictEncode(name) + "&id=" + id + "&data=" + pictEncode(message);
		String[] flist = null;
		try {
			flist = NetworkAccessor.serverConnectionLine(url, args, "post");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A null reply means the post failed. The request arguments are shown in a system message,
		// and false is returned.
		if (flist == null) {
			String[] data1 = {"システム"};
			String[] data2 = {"サーバーの処理に失敗しました。:" + args};
			messageList.addMessage(data1, data2);
			refreshMessage();
			return false;
		}
		// A first reply line of "NG" means the server refused the message.
		if (flist[0].equals("NG")) {
			String[] data1 = {"システム"};
			String[] data2 = {"メッセージの送信に失敗しました。:" + args};
			messageList.addMessage(data1, data2);
			refreshMessage();
			return false;
		}

		return true;

	}

	/**
	 * Clears existFlg first so the updater stops posting. In frame mode it only writes the canvas
	 * file. Otherwise it stops the monitors, posts member_out, uploads the canvas and thumbnail,
	 * and sends the page to exitURL.
	 */
	public boolean exit() {

		existFlg = false;

		if (frameMode) {
			try {
				saveFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}

		//プロセスを停止
		canvasMonitor.drop();
		canvasMonitor = null;
		waitMonitor.drop();
		waitMonitor = null;
		updater.drop();
		updater = null;

		//サーバーに抜けるを送信
		String url = getCodeBase().toExternalForm() + register;
		String args = "mode=member_out" + "&name=" + pictEncode(this.name) + "&id=" + this.id;
		// If member_out cannot be posted, false is returned before the canvas save and the page
		// change.
		try {
			NetworkAccessor.serverConnectionLine(url, args, "post");
		} catch (IOException e2) {
			e2.printStackTrace();
			return false;
		}

		//キャンバスを保存
		try {
			saveFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		//チャットルームから退出
		try {
			AppletContext context = getAppletContext();
			context.showDocument(
					new URL(
						getCodeBase()+ exitURL
					)
				);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		return true;

	}

	/**
	 * Run by canvasMonitor. When the canvas reports a change, it takes the pending drawing
	 * records, packs them into one canvas_send post, and reports an "NG" reply as a system
	 * message.
	 */
	public void getTransaction() {
		if (canvas.Modified() == false) return;

		String url = getCodeBase().toExternalForm() + register;
		String args = "mode=canvas_send";
		args = args + "&id=" + this.id;
		args = args + "&data=";

		// The flag is cleared before the records are taken, so a record added after this point
		// marks the canvas again and goes with the next batch. A mark whose record went with
		// this batch finds the list empty.
		canvas.refreshModified();
		Transaction[] trn = canvas.getTransaction();
		if (trn.length == 0) return;

		String[] result = null;

		StringBuffer slist = new StringBuffer();
		int[] pos = null;

		// Each record becomes style,size,red,green,blue,alpha,masks,x1,y1,x2,y2, with each number
		// packed by Base64Pack. An optional encoded id followed by a comma comes next, then an
		// optional encoded pen string. Records are separated by single spaces.
		for (int i=0; i <trn.length; i++) {
			pos = trn[i].getPos();
			if (i != 0) slist.append(" ");
			// UPLOAD saves the whole canvas and replaces the batch with the single reload signal
			// GET_CANVAS. The break drops any records after it. If the save fails, the remaining
			// records are still sent.
			if (trn[i].getPenStyle() == Pen.UPLOAD) {
				// キャンバスを保存できたら、再読込の合図(GET_CANVAS)だけを送る
				try {
					saveFile();
					slist = new StringBuffer();
					slist.append(Base64Pack.base64pack(Pen.GET_CANVAS));
					break;
				} catch (IOException e) {
					e.printStackTrace();
					String[] data1 = {"システム"};
					String[] data2 = {"キャンバスの保存に失敗しました"};
					messageList.addMessage(data1, data2);
					refreshMessage();
				}
			} else {
				slist.append(Base64Pack.base64pack(trn[i].getPenStyle()));
				slist.append(",");
				slist.append(Base64Pack.base64pack(trn[i].getPenSize()));
				slist.append(",");
				slist.append(Base64Pack.base64pack(trn[i].getPenColor().getRed()));
				slist.append(",");
				slist.append(Base64Pack.base64pack(trn[i].getPenColor().getGreen()));
				slist.append(",");
				slist.append(Base64Pack.base64pack(trn[i].getPenColor().getBlue()));
				slist.append(",");
				slist.append(Base64Pack.base64pack(trn[i].getPenColor().getAlpha()));
				slist.append(",");
				// No masks are written as the literal "0". Otherwise each mask is packed and the
				// masks are joined with "|".
				if ((trn[i].getPenMasks() == null) || (trn[i].getPenMasks().length == 0)) {
					slist.append("0");
				} else {
					int[] masks = trn[i].getPenMasks();
					for (int j=0; j<masks.length; j++) {
						if(j!= 0 ) slist.append("|");
						slist.append(Base64Pack.base64pack(masks[j]));
					}
				}
				slist.append(",");
				slist.append(Base64Pack.base64pack(pos[0]));
				slist.append(",");
				slist.append(Base64Pack.base64pack(pos[1]));
				slist.append(",");
				slist.append(Base64Pack.base64pack(pos[2]));
				slist.append(",");
				slist.append(Base64Pack.base64pack(pos[3]));
				slist.append(",");
				// The comma after the id is written only when an id is present. pictEncode keeps
				// commas and spaces inside the id or the string from splitting fields or records.
				if (trn[i].getId() != null) {
					slist.append(pictEncode(trn[i].getId()));
					slist.append(",");
				}
				if (trn[i].getPenString() != null) {
					slist.append(pictEncode(trn[i].getPenString()));
				}
				// For the last record of the batch, this user's name marker is moved to that
				// record's end point (x2,y2).
				if (i == trn.length-1) {
					int[] pos2 = memberList.getMemberPos(id);
					memberList.setMemberPos(id, pos[2],pos[3]);
					// The old and new marker areas are repainted. Each is name.length()*16 wide
					// and 15 high, so the name "abc" gives a 48x15 rectangle.
					canvas.repaint(pos2[0], pos2[1], name.length()*16, 15);
					canvas.repaint(pos[2], pos[3], name.length()*16, 15);
				}
			}
		}
		// The records taken are removed before the post, so records from a send that fails are
		// not kept for a retry.
		canvas.initTransaction(trn.length);

		try {
			result = NetworkAccessor.serverConnectionLine(url, args + slist.toString(), "post");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (result != null && result.length > 0) {
			if (result[0].equals("NG")) {
				String[] data1 = {"システム"};
				String[] data2 = {"描画トランザクションの送信に失敗しました。:" + slist.toString()};
				messageList.addMessage(data1, data2);
				refreshMessage();
			}
		}
	}

	/**
	 * Run by waitMonitor. It posts this client's id and the other members' ids, and then acts on
	 * the first reply line: MEMBER, MESSAGE, TRANSACTION or CANVAS_UPDATE. Any other first line is
	 * ignored.
	 */
	public void integralMonitor() {

		if (frameMode) return;

		// 名簿のメンバーのうち、自身以外のIDをすべて取得
		StringBuffer idlist = new StringBuffer();
		String[] iddata = null;
		// Joins every member id except this client's own with ".". With members me, a and b,
		// idlist is "a.b", which is why pictEncode escapes ".".
		for (int i=0; i<memberList.count(); i++) {
			iddata = memberList.readMember(i);
			if (iddata[1].equals(id) == false) {
				if (idlist.length() == 0) {
					idlist.append(iddata[1]);
				} else {
					idlist.append("." + iddata[1]);
				}
			}
		}

		String url = getCodeBase().toExternalForm() + monitor;
		String args = "mode=monitor&id=" + id + "&idlist=" + idlist.toString();
		String[] slist;
		try {
			slist = NetworkAccessor.serverConnectionLine(url, args, "post");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Each later line is "e,name,id" to add a member or "x,name,id" to remove the first member
		// with that id. Lines without exactly three fields are skipped.
		if (slist[0].equals("MEMBER") == true) { // 名簿のエントリーデータ受信時
			boolean chime_flg = false;
			for (int i=1; i<slist.length; i++ ) {
				if (slist[i].equals("") == false) {
					String[] data = slist[i].split(",");
					if (data.length == 3) {
						String[] data1 = {pictDecode(data[1])};
						String[] data2 = {pictDecode(data[2])};
						if (data[0].equals("e")) {
							memberList.addMember(data1, data2);
							chime_flg = true;
						} else if (data[0].equals("x")) {
							String[] dummydata = null;
							for (int j = 0; j<memberList.count(); j++) {
								dummydata = memberList.readMember(j);
								if (dummydata[1].equals(data2[0])) {
									int[] dellist = {j};
									memberList.deleteMember(dellist);
									chime_flg = true;
									break;
								}
							}
						}
					}
				}
			}
			refreshMember();
			// The entry chime plays once per reply, only when at least one member was added or
			// removed and its checkbox is on.
			if (entChimeCheck.getState() == true && chime_flg == true) {
				try {
					entChime.playSound();
				} catch (Exception e) {
					e.printStackTrace();
					String[] data1 = {"システム"};
					String[] data2 = {"チャイムの読込に失敗しました。"};
					messageList.addMessage(data1, data2);
					refreshMessage();
				}
			}
		} else
		if (slist[0].equals("MESSAGE") == true) { // メッセージファイルの受信時
			boolean chime_flg = false;
			for (int i=1; i<slist.length; i++) {
				if (slist[i].equals("") == false) {
					String[] data = slist[i].split(",");
					if (data.length != 2) {
						String[] data1 = {"システム"};
						String[] data2 = {"不正なデータを受信しました。:" + slist[i]};
						messageList.addMessage(data1, data2);
					} else {
						String[] data1 = {pictDecode(data[0])};
						String[] data2 = {pictDecode(data[1])};
						messageList.addMessage(data1, data2);
						chime_flg = true;
					}
				}
			}
			refreshMessage();
			if (mesChimeCheck.getState() == true && chime_flg == true) {
				try {
					mesChime.playSound();
				} catch (Exception e) {
					e.printStackTrace();
					String[] data1 = {"システム"};
					String[] data2 = {"チャイムの読込に失敗しました。"};
					messageList.addMessage(data1, data2);
				}
			}
		} else
		if (slist[0].equals("TRANSACTION") == true) { // トランザクションファイルの受信時
			Map<String, int[]> memberPos = new HashMap<String, int[]>();
			// A slot stays null for an empty line, a GET_CANVAS or UPLOAD_SET line, or a line that
			// fails to parse. The canvas receives the array with these gaps.
			Transaction[] trn = new Transaction[slist.length-1];
			for (int i=1; i<slist.length; i++) {
				if (slist[i].equals("") == false) {
					String[] data = slist[i].split(",");
					try {
						int style = Base64Pack.base64unpack(data[0]);
						// GET_CANVAS nulls every slot before it, so drawing already replaced by
						// the reloaded image is not drawn again. Records after it are still kept.
						if(style == Pen.GET_CANVAS) {
							// 再読込の合図：それまでの描画を捨ててキャンバスを読み直す
							for (int j=0; j<i; j++) {
								trn[j] = null;
							}
							try {
								readFile();
							} catch (IOException e) {
								e.printStackTrace();
								String[] data1 = {"システム"};
								String[] data2 = {"キャンバスの再取得に失敗しました。"};
								messageList.addMessage(data1, data2);
								refreshMessage();
							}
						} else
						if(style == Pen.UPLOAD_SET) {
							// アップロード画像
							String upldFile = pictDecode(data[1]);
							canvas.setUpload(ImageIO.read(
										new URL(
											getCodeBase() + upldFile)));
						} else {
							int size = Base64Pack.base64unpack(data[1]);
							int red = Base64Pack.base64unpack(data[2]);
							int green = Base64Pack.base64unpack(data[3]);
							int blue = Base64Pack.base64unpack(data[4]);
							int alpha = Base64Pack.base64unpack(data[5]);
							Color color = new Color(red, green, blue, alpha);
							int[] masks;
							// "0" means no masks. Otherwise the field is split on "|" and each
							// part is unpacked.
							if (data[6].equals("0") == false) {
								String[] datas = data[6].split("\\|");
								masks = new int[datas.length];
								for (int j=0; j<datas.length; j++) {
									masks[j] = Base64Pack.base64unpack(datas[j]);
								}
							} else {
								masks = null;
							}
							int x1 = Base64Pack.base64unpack(data[7]);
							int y1 = Base64Pack.base64unpack(data[8]);
							int x2 = Base64Pack.base64unpack(data[9]);
							int y2 = Base64Pack.base64unpack(data[10]);
							// This local id is the id of the member who drew the record, not this
							// client's id field. It shadows the field within this block.
							String id;
							if (data.length >= 12) {
								id = pictDecode(data[11]);
							} else {
								id = null;
							}
							String str;
							if (data.length >= 13) {
								str = pictDecode(data[12]);
							} else {
								str = null;
							}
							trn[i-1] = new Transaction(id, style, size, color, masks, x1, y1, x2, y2, str);
							// A later record from the same member overwrites the earlier entry, so
							// each member's marker moves once, to its last end point in the batch.
							if (id != null) memberPos.put(id, new int[]{x2, y2});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			canvas.readTransaction(trn);
			for (Map.Entry<String, int[]> et :  memberPos.entrySet()) {
				String name = memberList.getMemberName(et.getKey());
				int[] pos = memberList.getMemberPos(et.getKey());
				memberList.setMemberPos(et.getKey(), et.getValue()[0], et.getValue()[1]);
				// The marker areas are repainted only while the canvas shows names. The positions
				// are updated either way.
				if (canvas.getNameFlg()) {
					canvas.repaint(pos[0], pos[1], name.length()*16, 15);
					canvas.repaint(et.getValue()[0], et.getValue()[1], name.length()*16, 15);
				}
			}
		} else
		if (slist[0].equals("CANVAS_UPDATE") == true) { // キャンバスの更新
			try {
				saveFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds the whole text area from index count-1 down to 0, one "name> text" line per
	 * message, with no newline after the last. Two messages give "B> hi\nA> yo" when B is at index
	 * 1.
	 */
	public void refreshMessage() {
		StringBuffer result = new StringBuffer();

		for (int i=messageList.count()-1; i>=0; i--) {
			String[] str = messageList.readMessage(i);
			result.append(str[0] + "> " + str[1]);
			if (i>0) result.append("\n");
		}

		txtMessageFlow.setText(result.toString());
	}
	/**
	 * Rebuilds the visible list from scratch, from the highest index down to 0, and skips null
	 * entries.
	 */
	public void refreshMember() {
		lstMember.removeAll();
		for (int i=memberList.count()-1; i>=0; i--) {
			String[] str = memberList.readMember(i);
			if (str != null) lstMember.add(str[0]);
		}
	}

	/**
	 * Draws the loaded image onto the existing canvas image at (0,0) instead of replacing it, then
	 * repaints. In frame mode a missing file leaves the canvas unchanged. In applet mode a read
	 * failure throws to the caller.
	 */
	public void readFile() throws IOException {

		if (frameMode) {
			File file = new File(canvasFile);
			if (file.exists()) {
				Graphics2D g = canvas.getImage().createGraphics();
				g.drawImage(ImageIO.read(file), 0, 0, canvas);
				g.dispose();
				canvas.repaint();
			}
		} else {
			URL url = new URL(getCodeBase() + canvasFile);
			Graphics2D g = canvas.getImage().createGraphics();
			g.drawImage(ImageIO.read(url), 0, 0, canvas);
			g.dispose();
			canvas.repaint();
		}

	}
	/**
	 * In frame mode it writes the canvas as a PNG file. In applet mode it POSTs the canvas PNG to
	 * canvasSave and then a scaled thumbnail PNG to thumbSave, each time reading a one-line reply.
	 */
	public void saveFile() throws IOException {

		if (frameMode) {
			File file = new File(canvasFile);
			ImageIO.write(canvas.getImage(), "png", file);
		} else {
			// キャンバスを保存
			HttpURLConnection connection = null;
			BufferedReader in = null;
			try {

				// The PNG bytes are the whole request body, and no parameters are sent with them.
				// An IOException from this step skips the thumbnail upload.
				URL url = new URL(getCodeBase() + canvasSave);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.connect();

				ImageIO.write(canvas.getImage(), "png", connection.getOutputStream());

				in = new BufferedReader(
						new InputStreamReader(
								connection.getInputStream()));

				// Any reply other than "OK" is shown as a message, and the speaker slot is left
				// null.
				String[][] dummydata = new String[2][1];
				dummydata[1][0] = in.readLine();
				if( !dummydata[1][0].equals( "OK" )) {
					messageList.addMessage(dummydata[0], dummydata[1]);
					refreshMessage();
				}

			} finally {

				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				connection.disconnect();

			}

			// サムネイルを保存
			try {

				// The canvas is scaled into a thumbWidth x thumbHeight image. TYPE_INT_BGR has no
				// alpha channel, so transparency is not kept.
				BufferedImage thumb = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_BGR);
				thumb.createGraphics().drawImage( canvas.getImage(), 0, 0, thumbWidth, thumbHeight, this );

				URL url = new URL(getCodeBase() + thumbSave);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.connect();

				ImageIO.write(thumb, "png", connection.getOutputStream());

				in = new BufferedReader(
						new InputStreamReader(
								connection.getInputStream()));

				String[][] dummydata = new String[2][1];
				dummydata[1][0] = in.readLine();
				if( !dummydata[1][0].equals( "OK" )) {
					messageList.addMessage(dummydata[0], dummydata[1]);
					refreshMessage();
				}

			} finally {

				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				connection.disconnect();

			}

		}
	}

	/**
	 * Rebuilds the palette list with the built-in palette first. Frame mode then adds palettes
	 * read from pallet.dat, and applet mode adds palettes from a pallet_read reply. It returns
	 * true after a full read and false on an IO failure.
	 */
	public boolean getPallet() {

		if (frameMode) {

			BufferedReader in = null;

			// パレットを読み込み
			try {
				pallet.clear();
				pallet.add(new Pallet("ﾃﾞﾌｫﾙﾄ",14));
				pallet.get(0).setColor(0, Color.BLACK);
				pallet.get(0).setColor(1, Color.DARK_GRAY);
				pallet.get(0).setColor(2, Color.GRAY);
				pallet.get(0).setColor(3, Color.LIGHT_GRAY);
				pallet.get(0).setColor(4, Color.RED);
				pallet.get(0).setColor(5, Color.PINK);
				pallet.get(0).setColor(6, Color.ORANGE);
				pallet.get(0).setColor(7, Color.YELLOW);
				pallet.get(0).setColor(8, Color.BLUE);
				pallet.get(0).setColor(9, Color.CYAN);
				pallet.get(0).setColor(10, Color.MAGENTA);
				pallet.get(0).setColor(11, Color.GREEN);
				pallet.get(0).setColor(12, Color.WHITE);
				pallet.get(0).setColor(13, (new Color(255,230,206,255)));

				// The built-in palette is added first, so it stays when the file does not exist
				// yet.
				in = new BufferedReader(
						new InputStreamReader(
						new FileInputStream(
						new File("pallet.dat"))));

				String str;
				String[] datas;
				// Each line is "name,r-g-b-a,r-g-b-a,...", and each colour after the name becomes
				// one slot. "mine,255-0-0-255,0-0-255-128" gives palette "mine" with 2 colours. A
				// number that fails to parse leaves its slot unset.
				while ((str = in.readLine()) != null) {
					if(str.equals("")) continue;
					datas = str.split(",");
					if(datas.length < 1) continue;
					pallet.add(new Pallet(pictDecode(datas[0]), datas.length - 1));
					for (int i = 1; i< datas.length; i++) {
						try {
							String[] colors = datas[i].split("-");
							pallet.get(pallet.size()-1).setColor(i-1,Integer.parseInt(colors[0]),Integer.parseInt(colors[1]),Integer.parseInt(colors[2]),Integer.parseInt(colors[3]));
						} catch (NumberFormatException e) {
								e.printStackTrace();
						}
					}
				}

				return true;

			} catch (IOException e) {
				// A missing or unreadable pallet.dat ends here, and the method returns false. The
				// built-in palette is already in the list by then.
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {

			String url = getCodeBase().toExternalForm() + register;
			String args = "mode=pallet_read&id=" + id;
			String[] data;

			try {
				data = NetworkAccessor.serverConnectionLine(url, args, "post");
			} catch (IOException e) {
				e.printStackTrace();
				String[] data1 = {"システム"};
				String[] data2 = {"パレットの取得に失敗しました。"};
				messageList.addMessage(data1, data2);
				refreshMessage();
				return false;
			}

			// The list is cleared only after the reply arrives, so a failed request keeps the
			// previous palettes.
			pallet.clear();
			pallet.add(new Pallet("ﾃﾞﾌｫﾙﾄ",14));
			pallet.get(0).setColor(0, Color.BLACK);
			pallet.get(0).setColor(1, Color.DARK_GRAY);
			pallet.get(0).setColor(2, Color.GRAY);
			pallet.get(0).setColor(3, Color.LIGHT_GRAY);
			pallet.get(0).setColor(4, Color.RED);
			pallet.get(0).setColor(5, Color.PINK);
			pallet.get(0).setColor(6, Color.ORANGE);
			pallet.get(0).setColor(7, Color.YELLOW);
			pallet.get(0).setColor(8, Color.BLUE);
			pallet.get(0).setColor(9, Color.CYAN);
			pallet.get(0).setColor(10, Color.MAGENTA);
			pallet.get(0).setColor(11, Color.GREEN);
			pallet.get(0).setColor(12, Color.WHITE);
			pallet.get(0).setColor(13, (new Color(255,230,206,255)));

			for (int i = 0;i<data.length;i++){
				if (data[i].equals("")) continue;
				String[] datas = data[i].split(",");
				// A line needs a name and at least one colour, so a line with only a name is
				// skipped.
				if (datas.length < 2) continue;
				pallet.add(new Pallet(pictDecode(datas[0]), datas.length-1));
				for (int j=1;j<datas.length;j++){
					try {
						String[] colors = datas[j].split("-");
						pallet.get(pallet.size()-1).setColor(j-1,Integer.parseInt(colors[0]),Integer.parseInt(colors[1]),Integer.parseInt(colors[2]),Integer.parseInt(colors[3]));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

			return true;

		}

		return false;

	}
	/**
	 * Saves the current 14 button colours as a new palette, either appended to pallet.dat or
	 * posted with pallet_save. Only the applet path reloads the list afterwards.
	 */
	public boolean savePallet() {

		if (frameMode) {

			BufferedWriter out = null;

			try {
				// パレットを書き出し
				StringBuffer args = new StringBuffer();
				// The palette name is the encoded user name, a colon and the current time in
				// milliseconds. For example, "me:1700000000000,0-0-0-255,..." is one line, and
				// getPallet later decodes the part before the first comma.
				args.append(pictEncode(name) + ":" + Long.toString(System.currentTimeMillis()));
				for (int i=0; i<pnlButton.btnColor.length; i++) {
					args.append(",");
					args.append(pnlButton.btnColor[i].getColor().getRed());
					args.append("-");
					args.append(pnlButton.btnColor[i].getColor().getGreen());
					args.append("-");
					args.append(pnlButton.btnColor[i].getColor().getBlue());
					args.append("-");
					args.append(pnlButton.btnColor[i].getColor().getAlpha());
				}
				String BR = System.getProperty("line.separator");
				File file = new File("pallet.dat");
				// An existing file is opened for appending, so earlier palettes stay. Otherwise a
				// new file is created.
				if (file.exists()) {
					out = new BufferedWriter(
							new OutputStreamWriter(
							new FileOutputStream(
							file,	true)));
				} else {
					out = new BufferedWriter(
							new OutputStreamWriter(
							new FileOutputStream(file)));
				}
				out.write(args.toString() + BR);

				return true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		} else {

			String url = getCodeBase().toExternalForm() + register;
			// The server form sends only the colours, joined by commas, with no name.
			StringBuffer args = new StringBuffer("mode=pallet_save&id=" + id + "&data=");
			for (int i=0; i<pnlButton.btnColor.length; i++) {
				if(i!= 0 ) args.append(",");
				args.append(pnlButton.btnColor[i].getColor().getRed());
				args.append("-");
				args.append(pnlButton.btnColor[i].getColor().getGreen());
				args.append("-");
				args.append(pnlButton.btnColor[i].getColor().getBlue());
				args.append("-");
				args.append(pnlButton.btnColor[i].getColor().getAlpha());
			}
			try {
				String[] flist = NetworkAccessor.serverConnectionLine(url, args.toString(), "post");
				if(flist[0].equals("NG")){
					String[] data1 = {"システム"};
					String[] data2 = {"パレットの保存に失敗しました。"};
					messageList.addMessage(data1, data2);
					refreshMessage();
					return false;
				}
				{
					String[] data1 = {"システム"};
					String[] data2 = {"パレットを保存しました。"};
					messageList.addMessage(data1, data2);
					refreshMessage();

					// After a successful save the palette list is reloaded. Returning true also
					// requires that reload to succeed.
					if(!getPallet()) return false;

					return true;
				}

			} catch (IOException e) {
				e.printStackTrace();
				{
					String[] data1 = {"システム"};
					String[] data2 = {"パレットの保存に失敗しました。"};
					messageList.addMessage(data1, data2);
					refreshMessage();
					return false;
				}
			}
		}
		return false;
	}


	/**
	 * Frame mode has no backups, so the list stays as it is and false is returned. In applet mode
	 * a bkup_read reply replaces the list. Each line needs at least two comma-separated fields,
	 * and its second field is passed as BackUp's first argument.
	 */
	public boolean getBackUp() {

		if (frameMode) {
			return false;
		} else {

			String url = getCodeBase().toExternalForm() + register;
			String args = "mode=bkup_read&id=" + id;
			String[] data;

			try {
				data = NetworkAccessor.serverConnectionLine(url, args, "post");
			} catch (IOException e) {
				e.printStackTrace();
				String[] data1 = {"システム"};
				String[] data2 = {"バックアップの取得に失敗しました。"};
				messageList.addMessage(data1, data2);
				refreshMessage();
				return false;
			}

			bkup.clear();

			for (int i = 0;i<data.length;i++){
				if (data[i].equals("")) continue;
				String[] datas = data[i].split(",");
				if (datas.length < 2) continue;
				bkup.add(new BackUp(datas[1],datas[0]));
			}

			return true;

		}

	}
	/**
	 * Posts only bkup_save and the id, with no image data. On success it reloads the backup list.
	 */
	public boolean saveBackUp() {

		if (frameMode) {
			return false;
		} else {

			String url = getCodeBase().toExternalForm() + register;
			StringBuffer args = new StringBuffer("mode=bkup_save&id=" + id);
			try {
				String[] flist = NetworkAccessor.serverConnectionLine(url, args.toString(), "post");
				if(flist[0].equals("NG")) {
					String[] data1 = {"システム"};
					String[] data2 = {"バックアップの保存に失敗しました。"};
					messageList.addMessage(data1, data2);
					refreshMessage();
					return false;
				}

				{
					String[] data1 = {"システム"};
					String[] data2 = {"バックアップを保存しました。"};
					messageList.addMessage(data1, data2);
					refreshMessage();

					if(!getBackUp()) return false;

					return true;
				}

			} catch (IOException e) {
				e.printStackTrace();
				{
					String[] data1 = {"システム"};
					String[] data2 = {"バックアップの保存に失敗しました。"};
					messageList.addMessage(data1, data2);
					refreshMessage();
				}
			}
		}
		return false;
	}

	/**
	 * Index must be a valid position in the backup list, because get throws otherwise. This method
	 * only reports the server's answer and does not reload the canvas itself.
	 */
	public boolean adaptBackUp(int Index) {

		if (frameMode) {
			return false;
		} else {

			String url = getCodeBase().toExternalForm() + register;
			StringBuffer args = new StringBuffer("mode=bkup_adapt&id=" + id + "&bkup_file=" + bkup.get(Index).getFileName());
			try {
				String[] flist = NetworkAccessor.serverConnectionLine(url, args.toString(), "post");
				if(flist[0].equals("NG")) {
					{
						String[] data1 = {"システム"};
						String[] data2 = {"バックアップの適用に失敗しました。"};
						messageList.addMessage(data1, data2);
						refreshMessage();
					}
					return false;
				} else {
					String[] data1 = {"システム"};
					String[] data2 = {"バックアップを適用しました。"};
					messageList.addMessage(data1, data2);
					refreshMessage();
				}

				return true;

			} catch (IOException e) {
				e.printStackTrace();
				{
					String[] data1 = {"システム"};
					String[] data2 = {"バックアップの適用に失敗しました。"};
					messageList.addMessage(data1, data2);
					refreshMessage();
				}
			}
		}
		return false;
	}

	/**
	 * A null or empty path leaves the player untouched. Otherwise the whole sound is read into
	 * memory and given to the player with its format, and any failure throws before setSound is
	 * reached.
	 */
	public void getChime(String url,SoundPlayer sp) throws IOException, UnsupportedAudioFileException, LineUnavailableException {

		if (url == null || url.equals("")) return;

		byte[] result = null;
		AudioFormat format_value = null;

		AudioInputStream in = null;
		BufferedInputStream bin = null;
		ByteArrayOutputStream btout = null;
		BufferedOutputStream bout = null;
		SourceDataLine line = null;
		try {

			URL chime = new URL(getCodeBase().toExternalForm() + url);

			in = AudioSystem.getAudioInputStream(chime);
			bin = new BufferedInputStream(in);
			format_value = in.getFormat();

			// A line for the stream's format is obtained, opened and started before reading. An
			// unsupported or unavailable line therefore throws here, and the line is closed in
			// finally without being written to.
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format_value);

			line = (SourceDataLine) AudioSystem.getLine(info);
			line.open(format_value);
			line.start();

			int pos = 0;
			byte[] sound = new byte[128000];
			btout = new ByteArrayOutputStream();
			bout = new BufferedOutputStream(btout);

			// Reading goes on to the end of the stream, however short each read is.
			while ((pos = bin.read(sound, 0, sound.length)) != -1) {
				bout.write(sound, 0, pos);
			}

			bout.flush();

			// The whole sound is held as one byte array, read in chunks of up to 128000 bytes.
			result = btout.toByteArray();

		} finally {

			if (line != null) {
				try {
					line.close();
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
			if (bout != null) {
				try {
					bout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (btout != null) {
				try {
					btout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bin != null) {
				try {
					bin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		sp.setSound(result, format_value);


	}

	/**
	 * The list getters return the live lists that the load methods clear and refill, not copies.
	 */
	public PictCanvas getCanvas() {
		return canvas;
	}
	public ScrollPane getCanvasScroll() {
		return scrCanvas;
	}
	public java.util.List<Pallet> getPalletList() {
		return pallet;
	}
	public java.util.List<BackUp> getBkupList() {
		return bkup;
	}
	public MemberList getMemberList() {
		return memberList;
	}
	public String getID() {
		return id;
	}
}
