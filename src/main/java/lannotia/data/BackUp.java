/*
 * Holds a share's name and the name of the file it shares, as two strings that the constructor or
 * setters set and the getters return unchanged.
 */
package lannotia.data;

//提案された共有を維持するための変数を定義します．
public class BackUp {

	//name:共有名を維持する変数です．
	private String name;
	//fileName:共有するファイルの名前を維持する変数です．
	private String fileName;

	//BackUp:コンストラクタです．
	public BackUp(String nm, String fnm){
		name = nm;fileName = fnm;
	}
	//setName:共有名を上書きします．
	public void setName(String nm){
		name = nm;
	}
	//setFileName:共有するファイルの名前を上書きします．
	public void setFileName(String fnm){
		fileName = fnm;
	}
	//getName:共有名を返します．
	public String getName(){
		return name;
	}
	//getFileName:共有するファイルの名前を返します．
	public String getFileName(){
		return fileName;
	}

}
