/*
 * Shows a modeless dialog with the image of a PictCanvas stretched over its inner canvas and a
 * close button below. The view changes only when the inner canvas repaints: startTimer passes a
 * Monitor the value 5000, that canvas and the method name "repaint", then starts it. Both the
 * close button and the window-closing event stop that timer before hiding the dialog.
 */
package lannotia.component;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import lannotia.display.PictCanvas;
import lannotia.util.Monitor;

public class WindowDialog extends Dialog {
	private static final long serialVersionUID = 1L;
	private PictCanvas target = null;	// 描画を参照するキャンバス
	private Canvas targetCanvas = null;	// 描画用キャンバス
	/**
	 * Height over width of the target, read once in the constructor. Each resize sets the dialog
	 * height to its width times this value, so 800 wide with 0.75 gives 600.
	 */
	private double aspect = 0.75;		// 参照キャンバスのアスペクト比
	private Button btnClose = new Button("閉じる");
	private Monitor timer = null;

	public WindowDialog(Frame p, PictCanvas target) {
		super(p, "全体図");
		this.target = target;
		// レイアウトマネージャを設定
		setLayout(new BorderLayout());
		// モードレスに設定
		setModalityType(ModalityType.MODELESS);
		// 参照キャンバスのアスペクト比を取得
		aspect = (double)target.getHeight() / (double)target.getWidth();
		// 描画キャンバスを作成（無名クラスとしてcanvasクラスから派生させる）
		targetCanvas = new Canvas() {
			private static final long serialVersionUID = 1L;
			public void paint(Graphics g) {
				((Graphics2D)g).drawImage(
						WindowDialog.this.target.getImage(),
						0,
						0,
						targetCanvas.getWidth(),
						targetCanvas.getHeight(),
						WindowDialog.this.target
						);
			}
		};
		// 閉じるボタンを押したときの処理を設定
		btnClose.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				stopTimer();
				setVisible(false);
			}
		});
		// ウィンドウサイズが変更されたときの処理
		// アスペクト比を維持するためにサイズを補正する
		addComponentListener(new ComponentAdapter(){
			@Override
			public void componentResized(ComponentEvent e) {
				// 幅はユーザが変更したまま、高さを変更する
				setSize(getWidth(),(int)((double)getWidth() * aspect));
			}
		});
		// ウィンドウを閉じるメニューを選択した時
		addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e) {
				stopTimer();
				setVisible(false);
			}
		});
		// パーツ類を配置
		add("Center",targetCanvas);
		add("South",btnClose);
	}
	// タイマー作成（定期的に描画キャンバスを再描画する）
	public void startTimer() throws SecurityException, NoSuchMethodException {
		timer = new Monitor(5000,targetCanvas,"repaint",null);
		timer.start();
	}
	// タイマー開放
	public void stopTimer() {
		// The null check lets stopTimer run safely when no timer was started or it has already
		// been stopped.
		if( timer != null ) {
			timer.drop();
			timer = null;
		}
	}

}
