/*
 * Edits one RGBA color through four gauges stacked top to bottom (red, green, blue, alpha), with a
 * preview strip below them. A press picks the gauge from its Y coordinate, sets that channel from
 * X and records the gauge in mColor. Drags then update only that gauge's channel, whatever the Y,
 * until a release resets mColor to 0. Each change builds a new Color and repaints. setColor and
 * getColor let other code seed and read the choice.
 */
package lannotia.component;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

public class ColorSelector extends Canvas {
	private static final long serialVersionUID = 1L;
	
	private int selectorWidth = 255;	// カラーゲージの横幅 基本的には255
	private int selectorHeight = 40;	// カラーゲージの縦幅 基本的には40
	/**
	 * Converts pixels to channel values: a width of 510 gives 0.5, so a press at x=200 yields 100,
	 * and paint divides by it to convert back.
	 */
	private double selectorExtend = 1.0;	// セレクタの幅を0-255の範囲にするための倍率
	private int rLayer = 9;				// 赤のゲージを描画する範囲（Y）
	private int gLayer = 19;			// 緑のゲージを描画する範囲（Y）
	private int bLayer = 29;			// 青のゲージを描画する範囲（Y）
	private int aLayer = 39;			// 透過のゲージを描画する範囲（Y）
	private int mColor = 0;			// 選択しているゲージの番号（0=無し，1=赤...,4=透過
	
	private Color selectorColor = Color.BLACK;	// 選択した色	
	// コンストラクタ
	public ColorSelector(int width, int height, Color color) {
		// セレクタサイズの調整
		selectorWidth = width;
		selectorExtend = 255.0 / selectorWidth;
		selectorHeight = height;
		// Each layer value is the last row of its band: height 40 gives 9, 19, 29 and 39. The
		// press tests use a strict less-than, so red takes Y 0 to 8 and presses at Y 39 or below
		// change no channel.
		rLayer = selectorHeight / 4 -1;
		gLayer = selectorHeight / 4 * 2 - 1;
		bLayer = selectorHeight / 4 * 3 - 1;
		aLayer = selectorHeight - 1;
		// キャンバスサイズの設定
		setSize(selectorWidth,selectorHeight+30);
		// 初期色を選択
		selectorColor = color;
		// マウスリスナの登録
		addMouseListener(new MouseAdapter() {
			// マウスが押されたときの処理
			@Override
			public void mousePressed(MouseEvent e) {
				// All four channels start from the current color, so only the pressed gauge's
				// channel changes.
				double r = selectorColor.getRed();		// 赤はそのまま
				double g = selectorColor.getGreen();	// 緑はそのまま
				double b = selectorColor.getBlue();		// 青はそのまま
				double a = selectorColor.getAlpha();	// 透過成分はそのまま
				// 赤レイヤー上でマウスが押されたら
				if( e.getY() < rLayer ) {
					r = e.getX() * selectorExtend;	// 領域を押された座標を0-255の範囲の値に変換
					// 変な値になっていたら修正する
					if( r < 0.0 ) r = 0;
					else if(r > 255.0) r = 255.0;
					mColor = 1;		// この赤ゲージを選択状態にしておく
				}
				// 緑レイヤー上でマウスが押されたら
				else if( e.getY() < gLayer ) {
					g = e.getX() * selectorExtend;	// 領域を押された座標を0-255の範囲の値に変換
					// 変な値になっていたら修正する
					if( g < 0.0 ) g = 0;
					else if(g > 255.0) g = 255.0;
					mColor = 2;		// この緑ゲージを選択状態にしておく
				}
				// 青レイヤー上でマウスが押されたら
				else if( e.getY() < bLayer ) {
					b = e.getX() * selectorExtend;	// 領域を押された座標を0-255の範囲の値に変換
					// 変な値になっていたら修正する
					if( b < 0.0 ) b = 0;
					else if(b > 255.0) b = 255.0;
					mColor = 3;		// この青ゲージを選択状態にしておく
				}
				// 透過レイヤー上でマウスが押されたら
				else if( e.getY() < aLayer ) {
					a = e.getX() * selectorExtend;	// 領域を押された座標を0-255の範囲の値に変換
					// 変な値になっていたら修正する
					if( a < 0.0 ) a = 0;
					else if(a > 255.0) a = 255.0;
					mColor = 4;		// この透過ゲージを選択状態にしておく
				}
				// 選択色を新しい色に変更する
				selectorColor = new Color((int)r,(int)g,(int)b,(int)a);
				// 画面を再描画する
				repaint();
			}
			// マウスが離されたときの処理
			@Override
			public void mouseReleased(MouseEvent e) {
				// ゲージを未選択状態にしておく
				mColor = 0;
			}
			
		});
		// マウスの動作を登録（押されたまま移動した場合）
		addMouseMotionListener(new MouseMotionAdapter() {
			// マウスが押されたまま移動したときの処理
			@Override
			public void mouseDragged(MouseEvent e) {
				double r = selectorColor.getRed();			// 赤はそのまま
				double g = selectorColor.getGreen();		// 緑はそのまま
				double b = selectorColor.getBlue();			// 青はそのまま
				double a = selectorColor.getAlpha();		// 透過成分はそのまま
				// 赤ゲージが選択されていたら
				if( mColor == 1 ) {
					// During a drag the pointer can leave the canvas, so getX may be negative or
					// past the width. The clamp keeps the channel in 0..255, so x=-20 gives 0.
					r = e.getX() * selectorExtend;		// ゲージ上の座標を0-255の範囲に変換
					// 範囲外だったら修正
					if( r < 0.0 ) r = 0;
					else if(r > 255.0) r = 255.0;
				}
				// 緑ゲージが選択されていたら
				else if( mColor == 2 ) {
					g = e.getX() * selectorExtend;		// ゲージ上の座標を0-255の範囲に変換				
					// 範囲外だったら修正
					if( g < 0.0 ) g = 0;
					else if(g > 255.0) g = 255.0;
				}
				// 青ゲージが選択されていたら
				else if( mColor == 3 ) {
					b = e.getX() * selectorExtend;		// ゲージ上の座標を0-255の範囲に変換
					// 範囲外だったら修正
					if( b < 0.0 ) b = 0;
					else if(b > 255.0) b = 255.0;
				}
				// 透過ゲージが選択されていたら
				else if( mColor == 4 ) {
					a = e.getX() * selectorExtend;		// ゲージ上の座標を0-255の範囲に変換
					// 範囲外だったら修正
					if( a < 0.0 ) a = 0;
					else if(a > 255.0) a = 255.0;					
				}
				// 選択色を新しい色に変更する
				selectorColor = new Color((int)r,(int)g,(int)b,(int)a);
				// 画面を再描画する
				repaint();
			}
		});
	}
	// 描画処理
	@Override
	public void paint(Graphics g) {
		int width = selectorWidth;
		int x = 0, y = 0, height = selectorHeight;
		// 透明色を黒でクリアしておく
		g.setColor(Color.BLACK);		
		// Painting black first leaves the unfilled right part of every gauge black.
		g.fillRect(x, y, width, height);
		// 高さを設定
		height = selectorHeight / 4;
		x = 0;
		y = 0;
		// 赤ゲージの幅を計算する（0-255の範囲をゲージ幅のピクセルに変換するために倍率で割っている）
		width =(int)(selectorColor.getRed() / selectorExtend);
		// 赤ゲージを描画
		g.setColor(Color.RED);
		// Gauge length is the channel value divided by selectorExtend: red 128 on a 510-wide
		// selector gives 256 pixels.
		g.fillRect(x, y, width, height);
		// 緑ゲージの幅を計算する（0-255の範囲をゲージ幅のピクセルに変換するために倍率で割っている）
		width =(int)(selectorColor.getGreen() / selectorExtend);
		// 緑ゲージを描画
		y = rLayer + 1;
		g.setColor(Color.GREEN);
		// Each later gauge starts one row below the previous layer's last row, so green starts at
		// y=10 when the height is 40.
		g.fillRect(x, y, width, height);
		// 青ゲージの幅を計算する（0-255の範囲をゲージ幅のピクセルに変換するために倍率で割っている）
		width =(int)(selectorColor.getBlue() / selectorExtend);
		// 青ゲージを描画
		y = gLayer + 1;
		g.setColor(Color.BLUE);
		g.fillRect(x, y, width, height);
		// 透過ゲージの幅を計算する（0-255の範囲をゲージ幅のピクセルに変換するために倍率で割っている）
		width =(int)(selectorColor.getAlpha() / selectorExtend );
		// 透過ゲージを描画
		y = bLayer + 1;
		g.setColor(Color.GRAY);
		g.fillRect(x, y, width, height);
		// 幅をすべてに
		width = selectorWidth;
		// 選択中色を表示する領域のY座標
		y = aLayer + 10;
		// 選択中色を表示する領域の高さ
		height = 20;
		// 選択中色でキャンバスを埋める
		g.setColor(selectorColor);
		g.fillRect(x, y, width, height);
	}
	
	// 選択色を変更する
	public void setColor(Color color) {
		selectorColor = color;
		repaint();
	}

	// 選択中のカラーを取得する
	public Color getColor() {
		return selectorColor;
	}
}
