/*
 * Wraps one AWT image as a Transferable so it can be put on a clipboard, offering the standard
 * image flavor alone; asking for any other flavor throws UnsupportedFlavorException.
 */
package lannotia.data;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

//画像をクリップボードに渡すためのクラスです．
public class ImageSelection implements Transferable {

	//渡す画像です．
	private Image image;

	//ImageSelection:コンストラクタです．
	public ImageSelection(Image img){
		// Only the reference is kept, so the receiver gets this very object, and a null image is
		// returned as null.
		image = img;
	}
	//getTransferDataFlavors:画像の形式だけを返します．
	public DataFlavor[] getTransferDataFlavors(){
		return new DataFlavor[]{DataFlavor.imageFlavor};
	}
	//isDataFlavorSupported:画像の形式かどうかを返します．
	public boolean isDataFlavorSupported(DataFlavor flavor){
		return DataFlavor.imageFlavor.equals(flavor);
	}
	//getTransferData:画像を返します．画像以外の形式は例外です．
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException{
		if(!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
		return image;
	}

}
