/*
 * Server-side command that replays saved drawing operations onto a stored image. It loads the PNG
 * into an offscreen canvas and parses each line of the operation file into a Transaction. It then
 * replays them in file order, writes the PNG back, empties the operation file and may write a
 * scaled thumbnail. Exit code 0 means success; 9 means too few arguments or any exception.
 */
package lannotia.util;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.TextField;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import lannotia.PictChat;
import lannotia.data.Transaction;
import lannotia.display.PictCanvas;

public class ServerCanvasSave {

	/**
	 * サーバ側で稼働します．保存画像に取り引きファイルの内容を描き込み，
	 * 画像とサムネイルを書き出して取り引きファイルを空にします．
	 *
	 * @param args 画像ファイル，幅，高さ，取り引きファイル[，サムネイルファイル，幅，高さ]
	 */
	public static void main(String[] args) {
		try {
			// With five or six arguments the thumbnail arguments are ignored, since all three are
			// needed.
			if(args.length < 4) System.exit(9);
			File filename = new File(args[0]);
			int setwidth = Integer.parseInt(args[1]), setheight = Integer.parseInt(args[2]);
			File transaction = new File(args[3]);
			File thumbname = null;
			int thumbWidth = 320, thumbHeight = 240;
			if(args.length >= 7){
				thumbname = new File(args[4]);
				thumbWidth = Integer.parseInt(args[5]);
				thumbHeight = Integer.parseInt(args[6]);
			}
			String buf = "";
			PictCanvas canvas = new PictCanvas(new PictChat(), setwidth, setheight, new TextField());
			// Pen draws erasers, curves, moves and copies through getGraphics, which needs a peer,
			// so the canvas is put in a frame that is never shown.
			Frame frame = new Frame();
			frame.add(canvas);
			frame.addNotify();
			List<Transaction> trn = new ArrayList<Transaction>();
			Graphics2D g = canvas.getImage().createGraphics();
			// The stored image is drawn unscaled at 0,0, so a file larger than width by height is
			// cropped.
			g.drawImage(ImageIO.read(filename), 0, 0, canvas);
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(transaction)));
			while((buf = in.readLine()) != null){
				String[] data = buf.split(",");
				//各行: スタイル,サイズ,色(RGBA),マスク,座標(4つ),ID,文字列
				try{
					int[] mask = null;
					// A field 6 of "0" means no mask; otherwise it holds '|'-separated packed
					// values, one mask entry each.
					if(!data[6].equals("0")){
						String[] datas = data[6].split("\\|");
						mask = new int[datas.length];
						for(int i=0;i<datas.length;i++) mask[i] = Base64Pack.base64unpack(datas[i]);
					}
					// Thirteen or more fields carry an id and field 12 passed through
					// PictChat.pictDecode, twelve fields carry an id only, and eleven carry
					// neither. A line with fewer fields, or whose parsing throws, is skipped by
					// the empty catch.
					if(data.length >= 13) trn.add(new Transaction(data[11], Base64Pack.base64unpack(data[0]), Base64Pack.base64unpack(data[1]),
							new Color(Base64Pack.base64unpack(data[2]), Base64Pack.base64unpack(data[3]), Base64Pack.base64unpack(data[4]), Base64Pack.base64unpack(data[5])), mask,
							Base64Pack.base64unpack(data[7]), Base64Pack.base64unpack(data[8]), Base64Pack.base64unpack(data[9]), Base64Pack.base64unpack(data[10]), PictChat.pictDecode(data[12])));
					else if(data.length >= 12) trn.add(new Transaction(data[11], Base64Pack.base64unpack(data[0]), Base64Pack.base64unpack(data[1]),
							new Color(Base64Pack.base64unpack(data[2]), Base64Pack.base64unpack(data[3]), Base64Pack.base64unpack(data[4]), Base64Pack.base64unpack(data[5])), mask,
							Base64Pack.base64unpack(data[7]), Base64Pack.base64unpack(data[8]), Base64Pack.base64unpack(data[9]), Base64Pack.base64unpack(data[10]), null));
					else trn.add(new Transaction(null, Base64Pack.base64unpack(data[0]), Base64Pack.base64unpack(data[1]),
							new Color(Base64Pack.base64unpack(data[2]), Base64Pack.base64unpack(data[3]), Base64Pack.base64unpack(data[4]), Base64Pack.base64unpack(data[5])), mask,
							Base64Pack.base64unpack(data[7]), Base64Pack.base64unpack(data[8]), Base64Pack.base64unpack(data[9]), Base64Pack.base64unpack(data[10]), null));
				}catch(Exception e){}
			}
			in.close();
			// Every line is parsed before replay, so readTransaction gets the operations in file
			// order as one array.
			Transaction[] trn2 = new Transaction[trn.size()];
			for(int i=0;i<trn2.length;i++) trn2[i] = trn.get(i);
			canvas.readTransaction(trn2);
			ImageIO.write(canvas.getImage(), "png", filename);
			// The operation file is emptied only after the image is written, so a failed write
			// exits with 9 and leaves the operations in place.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(transaction)));
			out.write(""); out.close();
			//サムネイルは指定されたときだけ書き出します．
			if(thumbname != null){
				// TYPE_INT_RGB has no alpha, and drawImage scales the whole canvas image to the
				// thumbnail size.
				BufferedImage thumb = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_RGB);
				thumb.createGraphics().drawImage(canvas.getImage(), 0, 0, thumbWidth, thumbHeight, canvas);
				ImageIO.write(thumb, "png", thumbname);
			}
		}catch(Exception e){
			System.exit(9);
		}
		System.exit(0);
	}

}
