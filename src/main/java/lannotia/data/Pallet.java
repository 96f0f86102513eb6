/*
 * Holds a named colour array whose length is fixed by the constructor; every slot starts null
 * until set, and setters given an index outside 0 to getCount()-1 do nothing.
 */
package lannotia.data;

import java.awt.Color;

//パレットを実装するためのクラスです．名前と色の配列を持ちます．
public class Pallet {

	//name:名前です．
	private String name;
	//colors:色の配列です．
	private Color[] colors;

	//Pallet:コンストラクタです．
	public Pallet(String nm, int Num){
		name = nm; colors = new Color[Num];
	}
	//setName:名前を設定します．
	public void setName(String nm){
		name = nm;
	}
	//getName:名前を返します．
	public String getName(){
		return name;
	}
	//setColor:指定した位置に色を設定します．
	public void setColor(int Index, Color c){
		if(Index >= 0 && Index < colors.length) colors[Index] = c;
	}
	//setColor:RGB値を使って色を設定します．
	public void setColor(int Index, int rgb){
		// Color(int) takes the low 24 bits as RGB and makes an opaque colour, so any alpha bits in
		// rgb are dropped.
		if(Index >= 0 && Index < colors.length) colors[Index] = new Color(rgb);
	}
	//setColor:RGB成分を使って色を設定します．
	public void setColor(int Index, int r, int g, int b){
		// Components outside 0-255 make Color throw IllegalArgumentException.
		if(Index >= 0 && Index < colors.length) colors[Index] = new Color(r,g,b);
	}
	//setColor:RGBA成分を使って色を設定します．
	public void setColor(int Index, int r, int g, int b, int a){
		if(Index >= 0 && Index < colors.length) colors[Index] = new Color(r,g,b,a);
	}
	//getColor:色を返します．範囲外のときはnullを返します．
	public Color getColor(int Index){
		if(Index >= 0 && Index < colors.length) return colors[Index];
		else return null;
	}
	//getCount:色数を返します．
	public int getCount(){
		return colors.length;
	}


}
