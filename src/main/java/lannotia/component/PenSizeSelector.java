/*
 * Lets the user pick a pen width by pressing or dragging along one axis, and shows that width as a
 * bar in the pen color over the background color. The constructor fixes the axis: vertical mode
 * reads Y and caps the width at the canvas height, and horizontal mode reads X and caps it at the
 * width. Paint uses whatever colors were last passed to setColors.
 */
package lannotia.component;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

public class PenSizeSelector extends Canvas {
	private static final long serialVersionUID = 1L;
	/**
	 * Fixed at construction, so resizing the canvas later does not change this limit.
	 */
	private int maxWidth = 0;		// ペン幅最大値
	private int penWidth = 1;		// ペン幅
	private boolean vertical = false;	// ペン幅表示方向の設定（縦方向 = true）
	private Color penColor = null;	// ペンの色
	private Color backColor = null;	// 背景色

	// コンストラクタ
	public PenSizeSelector(int width,int height,boolean vertical) {
		// サイズ設定
		super();
		setSize(width,height);
		// 縦方向、横方向で処理変更
		this.vertical = vertical;
		// 縦方向だった場合の処理
		if( vertical ) {
			// 最大ペン幅
			maxWidth = height;
			// マウスが押されたときの処理を登録
			addMouseListener(new MouseAdapter(){
				// The pointer offset becomes the width directly, clamped to 1..maxWidth. On a
				// 100-high canvas a press at y=0 gives 1, and a drag to y=140 gives 100.
				@Override
				public void mousePressed(MouseEvent e) {
					// マウスが押された位置にペン幅を変更する
					penWidth = e.getY();
					// 1未満は1に固定
					if( penWidth <= 0) penWidth = 1;
					// 縦幅を超えたら縦幅に固定
					else if( penWidth > maxWidth ) penWidth = maxWidth;
					// 再描画
					repaint();
				}
			});
			// マウスが押されたまま移動したときの処理を登録
			addMouseMotionListener(new MouseMotionAdapter(){
				@Override
				public void mouseDragged(MouseEvent e) {
					// マウスが移動した先にペン幅を変更する
					penWidth = e.getY();
					// 1未満は1に固定
					if( penWidth <= 0) penWidth = 1;
					// 縦幅を超えたら縦幅に固定
					else if( penWidth > maxWidth ) penWidth = maxWidth;					
					// 再描画
					repaint();
				}
			});
		}
		// 横方向だった場合の処理
		else {
			// 最大ペン幅
			maxWidth = width;
			// マウスが押されたときの処理を登録
			addMouseListener(new MouseAdapter(){
				@Override
				public void mousePressed(MouseEvent e) {
					// マウスが押された位置にペン幅を変更する
					penWidth = e.getX();
					// 1未満は1に固定
					if( penWidth <= 0) penWidth = 1;
					// 横幅を超えたら横幅に固定
					else if( penWidth > maxWidth ) penWidth = maxWidth;
					// 再描画
					repaint();
				}
			});
			// マウスが押されたまま移動したときの処理を登録
			addMouseMotionListener(new MouseMotionAdapter(){
				@Override
				public void mouseDragged(MouseEvent e) {
					// マウスが移動した先にペン幅を変更する
					penWidth = e.getX();
					// 1未満は1に固定
					if( penWidth <= 0) penWidth = 1;
					// 横幅を超えたら横幅に固定
					else if( penWidth > maxWidth ) penWidth = maxWidth;					
					// 再描画
					repaint();
				}
			});
		}
	}
	// ペン色、背景色を設定する
	public void setColors(Color pen, Color back) {
		penColor = pen;
		backColor = back;
		repaint();
	}
	// 描画処理
	@Override
	public void paint(Graphics g) {
		// 背景色を設定
		setBackground(backColor);
		// 設定したペン色でペン幅をチェックできるようペンクリアする
		g.setColor( penColor );
		// 縦方向の場合
		if( vertical )
			g.fillRect(0,0,getWidth(),penWidth);
		// 横方向の場合
		else
			g.fillRect(0,0,penWidth,getHeight());
	}
	public int getPenWidth() {
		return penWidth;
	}
	/**
	 * Unlike mouse input, this value is stored without clamping, so the caller supplies a width in
	 * range.
	 */
	public void setPenWidth(int width) {
		penWidth = width;
		repaint();
	}
}
