/*
 * Draws a 50 by 25 canvas filled with one color that serves as a swatch in a ButtonPanel.
 * Selection state lives in the panel: a press asks the panel to take this id and color as the pen,
 * then repaints the old and new swatches so paint, which compares parent.getSelectButton() with
 * id, outlines only the selected one.
 */
package lannotia.component;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// 色付きのボタンクラス（1個の色）
public class ColorButton extends Canvas {
	private static final long serialVersionUID = 1L;
	private ButtonPanel parent = null;	// 親パネルを持っておく
	private Color color = null;			// 表示する色
	private Color rectColor = null;		// 強調枠表示用色
	private int id = -1;				// ボタンID
	// コンストラクタ
	public ColorButton(ButtonPanel parent, int id, Color color) {
		this.parent = parent;
		// The outline color depends on red and green only, so (100, 50, 255) still gets a white
		// outline even with full blue.
		this.color = color;
		// 色が暗ければ、強調枠を白にする
		if( color.getRed() < 128 && color.getGreen() < 128 ) rectColor = Color.WHITE;
		else rectColor = Color.BLACK;
		this.id = id;
		// 色設定
		setBackground(color);
		// サイズ設定
		setSize(50,25);
		// マウスリスナの追加
		addMouseListener(new MouseAdapter() {
			// マウスが押されたときの処理
			@Override
			public void mousePressed(MouseEvent e) {
				// 以前の選択ボタンを取得しておく
				int privious = parent.getSelectButton();
				// 自分自身を選択ボタンにする
				// さらに、ペン色を変更
				parent.setPenColor(ColorButton.this.color,id);
				// 今まで選択されていたボタンを再描画して枠を見えなくする
				parent.btnColor[privious].repaint();
				// 自分自身を再描画して枠を見えるようにする
				repaint();
			}
		});
	}
	// 色を変更する
	public void setColor(Color color) {
		this.color = color;
		setBackground(color);
	}
	// 色を取得する
	public Color getColor(){
		return color;
	}
	// 枠を描画する
	@Override
	public void paint(Graphics g) {
		// 選択中ならば強調枠を描画
		if( parent.getSelectButton() == id ) {
			g.setColor( rectColor );
			// Width-1 and height-1 keep the right and bottom edges of the outline inside the
			// canvas.
			g.drawRect(0,0,getWidth()-1,getHeight()-1);
		}
	}
}
