/*
 * Holds one drawing operation, fixed by the constructor: who made it, pen style, size, colour,
 * mask values, start and end points and an optional string; it has no setters.
 */
package lannotia.data;

import java.awt.Color;

/**
 * 描画操作を表す取り引きです．
 *
 */
public class Transaction {

	//操作したメンバーのIDです．
	private String id;
	//ペンのスタイルです．
	private int penStyle;
	//鉛筆の大きさです．
	private int penSize;
	//鉛筆の色です．
	private Color penColor;
	//ペンのマスクです．
	private int[] penMasks;
	//始点と終点の座標です．
	private int startX,startY,endX,endY;
	//ペンの文字列です．
	private String penString;


	//Transaction:コンストラクタです．
	public Transaction(String id, int style, int size, Color color, int[] masks, int x1, int y1, int x2, int y2, String str){
		this.id = id;
		penStyle = style;
		penSize = size;
		penColor = color;
		// The masks array is stored as given and getPenMasks returns that same array, so later
		// changes to it show through.
		penMasks = masks;
		startX = x1; startY = y1;
		endX = x2; endY = y2;
		penString = str;
	}

	//getId:IDを返します．
	public String getId(){
		return id;
	}
	//getPenStyle:ペンのスタイルを返します．
	public int getPenStyle(){
		return penStyle;
	}
	//getPenSize:ペンの大きさを返します．
	public int getPenSize(){
		return penSize;
	}
	//getPenColor:ペンの色を返します．
	public Color getPenColor(){
		return penColor;
	}
	//getPenMasks:ペンのマスクを返します．
	public int[] getPenMasks(){
		return penMasks;
	}
	//getPos:始点と終点の座標を返します．
	public int[] getPos(){
		// Built anew on each call, in the order startX, startY, endX, endY.
		int[] result = {startX, startY, endX, endY};
		return result;
	}
	//getPenString:ペンの文字列を返します．
	public String getPenString(){
		return penString;
	}

}
