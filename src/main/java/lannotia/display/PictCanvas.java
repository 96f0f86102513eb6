/*
 * Draws onto a fixed-size ARGB image from mouse input, shows it scaled by a zoom factor, and logs
 * each change as Transaction entries that can be replayed onto another canvas. The mouse handlers
 * turn screen coordinates into image coordinates by dividing by the zoom, let the Pen draw, and
 * append a mask-state entry followed by the stroke entry to a synchronized list. Previews are not
 * drawn into the image: the handlers set clipflg and repaint small regions, and paint asks the Pen
 * to overlay the preview. A caller takes a snapshot of the log with getTransaction, then drops
 * exactly that many leading entries with initTransaction, while readTransaction replays an entry
 * array with its own Pen.
 */
package lannotia.display;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.TextField;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lannotia.PictChat;
import lannotia.data.Transaction;

public class PictCanvas extends Canvas
{
	private static final long serialVersionUID = 1L;
	/**
	 * Owner window; it supplies the ID stamped on every logged entry and, when labels are on, the
	 * member name positions.
	 */
	private PictChat		Parent = null;
	/**
	 * Text field whose contents the TEXT style stamps onto the image; the field is emptied after
	 * each stamp.
	 */
	private TextField		txtPaint = null;
	
	/**
	 * Drawing surface in image coordinates; paint shows it scaled, and getImage hands out this
	 * same object.
	 */
	private BufferedImage canvasdata = null;
	/**
	 * Pen for the user's own input; readTransaction replays with a separate Pen so this one's
	 * state is not disturbed.
	 */
	private Pen				pen = null;
	
	private int				canvas_width = 640;
	private int				canvas_height = 480;
	/**
	 * Zoom factor, kept between 0.3 and 5.0 by setExtend; a screen coordinate divided by it gives
	 * the image coordinate, e.g. a click at x 301 with zoom 2.0 lands on image column 150.
	 */
	private double			canvas_extended = 1;
	
	/**
	 * XPos/YPos and XPos2/YPos2 hold the start and end of the current gesture in image
	 * coordinates, the values passed to the Pen and logged.
	 */
	private int				XPos = 0;
	private int				YPos = 0;
	private int				XPos2 = 0;
	private int				YPos2 = 0;
	/**
	 * VXPos to VYPos2 keep the same points in screen coordinates, for previews and repaint
	 * regions.
	 */
	private int				VXPos = 0;			//	再描画用引数
	private int				VYPos = 0;			//		・
	private int				VXPos2 = 0;			//		・
	private int				VYPos2 = 0;			//		・
	/**
	 * PXPos to PYPos2 hold the last repainted region as x, y, width and height, so the next
	 * repaint also clears the preview left there.
	 */
	private int				PXPos = 0;			//		・
	private int				PYPos = 0;			//		・
	private int				PXPos2 = 0;			//		・
	private int				PYPos2 = 0;			//		・
	
	/**
	 * Last drag position in screen coordinates while a Bezier control point is placed; paint
	 * passes it to drawClip.
	 */
	private int				tempX = 0;			//	再描画用引数(ベジェ線用)
	private int				tempY = 0;			//		・
		
	/**
	 * When set, paint asks the Pen to overlay the current preview; committing a shape clears it.
	 */
	private boolean			clipflg = false;
	/**
	 * Toggles the member name labels drawn over the image.
	 */
	private boolean			nameflg = false;
	
	/**
	 * Change log in drawing order, each entry stamped with the owner ID; mask-state entries come
	 * before the strokes they govern.
	 */
	private List<Transaction>	transaction = Collections.synchronizedList(new ArrayList<Transaction>(0));

	//-- フラグ類 --//
	private volatile boolean	canvas_flg = false;		//	キャンバス更新フラグ
	
	//-- コンストラクタ --//
	public PictCanvas(PictChat parent, int setwidth, int setheight, TextField txtToPaint)
	{
		Parent = parent;
		txtPaint = txtToPaint;
		
		// The image is allocated once at this size and never resized; zoom only changes how it is
		// shown.
		canvas_width = setwidth;
		canvas_height = setheight;
		this.setSize(canvas_width, canvas_height);
		this.setBackground(Color.WHITE);
		
		// The image must exist before initCanvas clears it to white and before any listener can
		// draw into it.
		canvasdata = new BufferedImage(canvas_width, canvas_height, BufferedImage.TYPE_INT_ARGB);
		pen = new Pen(this);
		initCanvas();
				
		// Listeners are attached last, so no event reaches the handlers before the image and pen
		// are set up.
		this.addMouseListener(new CanvasMouseAdapter());
		this.addMouseMotionListener(new CanvasMouseMotionAdapter());
	}
	
	/**
	 * Draws the scaled image, a one-pixel black border just past its lower and right edges, gray
	 * fill beyond it when zoomed out, then the preview and the name labels on top.
	 */
	public void paint(Graphics g)
	{
		((Graphics2D)g).drawImage(canvasdata, 0, 0, (int)(canvas_width*canvas_extended), (int)(canvas_height*canvas_extended), this);
		
		g.setColor(Color.BLACK);
		((Graphics2D)g).setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// The border sits one pixel past the scaled image; 640 by 480 at zoom 1.0 puts the lines
		// at y 481 and x 641.
		g.drawLine(0, (int)(canvas_height*canvas_extended)+1, (int)(canvas_width*canvas_extended)+1, (int)(canvas_height*canvas_extended)+1);
		g.drawLine((int)(canvas_width*canvas_extended)+1, 0, (int)(canvas_width*canvas_extended)+1, (int)(canvas_height*canvas_extended)+1);
		
		if (canvas_extended < 1.0)
		{
			g.setColor(Color.GRAY);
			// getWidth and getHeight are overridden to return the unscaled image size, so the gray
			// runs from the scaled edge out to that size; at zoom 0.5 on 640 by 480 the bottom
			// band starts at y 242 and is 240 high.
			g.fillRect(0, (int)(canvas_height*canvas_extended)+2, this.getWidth(), this.getHeight()-(int)(canvas_height*canvas_extended));
			g.fillRect((int)(canvas_width*canvas_extended)+2, 0, this.getWidth()-(int)(canvas_width*canvas_extended), this.getHeight());
		}
		
		// BEZE_SET1 and BEZE_SET2 draw the preview towards the last drag position (tempX, tempY).
		// All other styles draw it towards the recorded end point.
		if (clipflg) 
			if (pen.getPenStyle() == Pen.BEZE_SET1 || pen.getPenStyle() == Pen.BEZE_SET2)
				pen.drawClip(VXPos, VYPos, tempX, tempY);
			else
				pen.drawClip(VXPos, VYPos, VXPos2, VYPos2);
		
		// Each row of the member list holds a name and an Integer x and y in image coordinates;
		// the position is scaled by the zoom, and a negative coordinate hides that label.
		if (nameflg)
		{	
			//	名前を描画
			Object[][] positions = this.Parent.getMemberList().getMemberPos();
			((Graphics2D)g).setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.setFont(new Font(null, Font.PLAIN, 12));
			
			for (int i = 0; i < positions.length; i++)
			{
				String name = (String)positions[i][0];
				int x = (int)((Integer)positions[i][1] * canvas_extended);
				int y = (int)((Integer)positions[i][2] * canvas_extended);

				if (x >= 0 && y >= 0)
				{
					// The label box is the text width plus two by 14 pixels: a white fill inset by
					// one, a black frame, and the text with its baseline 13 below the top.
					int width = g.getFontMetrics().stringWidth(name) + 2;
					int height = 14;
					
					g.setColor(Color.WHITE);
					g.fillRect(x+1, y+1, width-2, height-2);
					
					g.setColor(Color.BLACK);
					g.drawRect(x, y, width, height);
					g.drawString(name, x+1, y+13);
				}
			}
		}
	}
	
	/**
	 * Returns a snapshot array of the log. The list keeps growing until initTransaction removes
	 * the records that were taken. The mouse handlers add to it on the event thread while the
	 * canvas monitor takes and removes, so the list is synchronized.
	 */
	public Transaction[] getTransaction()
	{
		// toArray on the synchronized list copies under its lock, so entries added later do not
		// appear in the returned array.
		return transaction.toArray(new Transaction[0]);
	}
	
	/**
	 * Replays a transaction list onto the shared image with a fresh Pen, so the user's own pen
	 * style, size, colour and mask are left untouched. Null entries are skipped. Order matters,
	 * because MASK, ANTI_MASK and MASK_RESET entries change the mask used by every later stroke.
	 */
	public void readTransaction(Transaction[] trn)
	{
		Pen trnpen = new Pen(this);
		for (int i = 0; i < trn.length; i++)
		{
			if (trn[i] != null)
			{
				// Every entry sets style, size and colour before dispatch, so each drawing entry
				// brings all the pen state it needs.
				trnpen.setPenStyle(trn[i].getPenStyle());
				trnpen.setPenSize(trn[i].getPenSize());
				trnpen.setPenColor(trn[i].getPenColor());
				
				// getPos holds two points as x1, y1, x2, y2; TEXT uses only the first point.
				int[] pos = trn[i].getPos();
				if (trn[i].getPenStyle() == Pen.TEXT)
				{
					trnpen.drawText(trn[i].getPenString(), pos[0], pos[1]);
				}
				else if (trn[i].getPenStyle() == Pen.MASK || 
						trn[i].getPenStyle() == Pen.ANTI_MASK)
				{
					// The entry's colour is set as the mask before deleteMask runs, then each
					// recorded colour is added back paired with white, rebuilding the mask the
					// drawing pen had.
					trnpen.setMask(trn[i].getPenColor());
					trnpen.deleteMask();
					if (trn[i].getPenMasks() != null)
					{
						int[] masks = trn[i].getPenMasks();
						for (int j = 0; j < masks.length; j++)
							trnpen.setMask(Color.white.getRGB(), new Color(masks[j]));
					}
					// MASK turns the mask on as a normal mask, ANTI_MASK as a reversed one.
					trnpen.setMaskActivate(trn[i].getPenStyle() == Pen.ANTI_MASK);
				}
				else if (trn[i].getPenStyle() == Pen.MASK_RESET)
				{
					// Masking is turned off and the mask state dropped, matching the entry logged
					// when no mask was active.
					trnpen.setMaskDeactivate();
					trnpen.deleteMask();
				}
				else
					trnpen.draw(pos[0], pos[1], pos[2], pos[3]);
			}
		}
	}
	
	public void initTransaction(int count)
	{
		// Removes the first count entries, the ones an earlier getTransaction returned, and keeps
		// any added since; count above the list size makes subList throw
		// IndexOutOfBoundsException. The sublist of a synchronized list locks on the same list.
		this.transaction.subList(0, count).clear();
	}
	
	/*=====================================
	 *	initCanvas
	 *		キャンバスを初期化する
	 */
	public void initCanvas()
	{
		// Clears the whole image to white, marks it unmodified and repaints.
		Graphics2D g = canvasdata.createGraphics();
		g.setBackground(Color.white);
		g.clearRect(0, 0, canvas_width, canvas_height);
		g.dispose();
		
		// A blank image has nothing to report, so the modified flag goes back to false.
		canvas_flg = false;
		
		this.repaint();
	}
	
	/*=====================================
	 *	getWidth
	 */
	public int getWidth() { return canvas_width; }
	
	/*=====================================
	 *	getHeight
	 */
	public int getHeight() { return canvas_height; }
	
	/*=====================================
	 *	Modified
	 */
	public boolean Modified() { return canvas_flg; }
	
	/*=====================================
	 * refreshModified
	 */
	public void refreshModified() { canvas_flg = false; }
	
	public double getExtend() { return this.canvas_extended; }

	/*=====================================
	 *	setExtend
	 *		キャンバスの拡大・縮小を行なう
	 */
	public void setExtend(double extend)
	{
		// A value outside 0.3 to 5.0 leaves the zoom unchanged, but the resize and repaint below
		// still run with the old factor.
		if (extend < 0.3 ||
			extend > 5.0)
			;
		else
			canvas_extended = extend;
		
		// The component is sized to the scaled image, truncated to whole pixels; 640 by 480 at 1.5
		// gives 960 by 720.
		this.setSize((int)(canvas_width*canvas_extended), (int)(canvas_height*canvas_extended)); 
		this.repaint();
	}
	
	/*=====================================
	 *	setUpload
	 */
	public void setUpload(BufferedImage image)
	{
		// The Pen keeps the image; clipflg lets paint show it as a preview until an UPLOAD release
		// draws and logs it.
		pen.setUpload(image);
		clipflg = true;
	}
	
	/*=====================================
	 *	changeNameFlg
	 */
	public void changeNameFlg()
	{
		// Repaints at once so the labels appear or vanish with the toggle.
		nameflg = !nameflg;
		repaint();
	}
	
	public boolean getNameFlg()
	{
		return nameflg;
	}
	
	/*=====================================
	 *	getImage
	 */
	public BufferedImage getImage() { return this.canvasdata; }
	
	/*=====================================
	 *	getPen
	 */
	public Pen getPen() { return pen; }
	
	//--- イベント受信用アダプタ ---//
	private class CanvasMouseAdapter extends MouseAdapter
	{
		/**
		 * Dispatches on the pen style: strokes and single-click styles draw and log at once, shape
		 * and selection styles only store the start for the release handler, and a right click or
		 * SPOIT picks a colour.
		 */
		public void mousePressed(MouseEvent e)
		{
			// With any style, a right click copies the image pixel under the cursor into the pen
			// colour; Color(int) discards the alpha byte, so the picked colour is opaque.
			if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)
			{
				//	右クリックの場合は->
				int setX = (int)(e.getX()/canvas_extended);
				int setY = (int)(e.getY()/canvas_extended);
				pen.setPenColor(new Color(canvasdata.getRGB(setX, setY)));
			}
			else
			{
				/*---- 描画モード別処理 ----*/
				if ((pen.getPenStyle() >= Pen.PEN_FAMILY_START &&	
					pen.getPenStyle() <= Pen.PEN_FAMILY_END)		||
					pen.getPenStyle() == Pen.ERASER)
				{
					//	フリー線
					VXPos = e.getX();
					VYPos = e.getY();
					int setX = (int)(e.getX()/canvas_extended);
					int setY = (int)(e.getY()/canvas_extended);
					// Press draws a zero-length segment, so a click without dragging still leaves
					// a dot, and this point becomes the origin of the first drag segment.
					XPos = setX;
					YPos = setY;
					
					pen.draw(XPos, YPos, setX, setY);
					
					if (pen.getMaskActivate())
					{
						// The mask colours are copied into a new array, left null when there are
						// none, so the logged entry keeps the mask as it is now.
						int[] mask = null;
						if (pen.getMaskCount() > 0)
						{
							mask = new int[pen.getMaskCount()];
							for (int i = 0; i < mask.length; i++)
								mask[i] = pen.getMask(i);
						}
						
						// Before each recorded stroke, the current mask state goes into the log:
						// the mask type with its colour and mask list when a mask is active,
						// otherwise a MASK_RESET entry. readTransaction replays these in order, so
						// a stroke is always drawn under the mask that was in force when it was
						// made.
						transaction.add(new Transaction(Parent.getID(),
													pen.getMaskType(),
													0,
													new Color(pen.getMask()),
													mask,
													0,
													0,
													0,
													0,
													null));
					}
					else
						transaction.add(new Transaction(Parent.getID(), 
													Pen.MASK_RESET,
													0,
													Color.WHITE,
													null,
													0,
													0,
													0,
													0,
													null));
					
					// The stroke entry follows its mask entry; on press both of its points are the
					// same.
					transaction.add(new Transaction(Parent.getID(), 
													pen.getPenStyle(), 
													pen.getPenSize(), 
													pen.getPenColor(), 
													null,
													XPos, 
													YPos, 
													setX, 
													setY, 
													null));
					
					canvas_flg = true;
					// The cursor preview is turned off while drawing; release turns it back on.
					clipflg = false;
				}
				else if ((pen.getPenStyle() >= Pen.RECT_FAMILY_START &&	
						pen.getPenStyle() <= Pen.RECT_FAMILY_END)		||
						pen.getPenStyle() == Pen.ERASE_RECT)
				{
					//	始点を記録
					VXPos = e.getX();
					VYPos = e.getY();
					VXPos2 = e.getX();
					VYPos2 = e.getY();
					// Start and end both begin at the press point; drags move only the end, and
					// release draws from XPos, YPos.
					int setX = (int)(e.getX()/canvas_extended);
					int setY = (int)(e.getY()/canvas_extended);
					XPos = setX;
					YPos = setY;
					XPos2 = setX;
					YPos2 = setY;
				
					clipflg = true;
				}
				else if (pen.getPenStyle() != Pen.FILL &&
						pen.getPenStyle() != Pen.ERASE_CANVAS)
				{
					if (pen.getPenStyle() == Pen.TEXT)
					{
						//	テキスト
						VXPos = e.getX();
						VYPos = e.getY();
						int setX = (int)(e.getX()/canvas_extended);
						int setY = (int)(e.getY()/canvas_extended);
						XPos = setX;
						YPos = setY;
						
						// With an empty field nothing is stamped or logged, though the press
						// position is still stored.
						if (!txtPaint.getText().equals(""))
						{
							if (pen.getMaskActivate())
							{
								int[] mask = null;
								if (pen.getMaskCount() > 0)
								{
									mask = new int[pen.getMaskCount()];
									for (int i = 0; i < mask.length; i++)
										mask[i] = pen.getMask(i);
								}
								
								// Before text, a mask entry is logged only while a mask is active;
								// no MASK_RESET entry is written in this branch.
								transaction.add(new Transaction(Parent.getID(),
														pen.getMaskType(),
														0,
														new Color(pen.getMask()),
														mask,
														0,
														0,
														0,
														0,
														null));
							}
						
							pen.drawText(txtPaint.getText(), XPos, YPos);
							transaction.add(new Transaction(Parent.getID(), 
													pen.getPenStyle(), 
													pen.getPenSize(), 
													pen.getPenColor(), 
													null,
													XPos,
													YPos,
													0,
													0,
													txtPaint.getText()));
							// Clearing the field means the next click stamps nothing until new
							// text is typed.
							txtPaint.setText(null);
							
							canvas_flg = true;
						}
					}
					else if (pen.getPenStyle() == Pen.COPY_SET ||
							pen.getPenStyle() == Pen.MOVE_SET ||
							pen.getPenStyle() == Pen.CLIPBOARD)
					{
						//	範囲選択の開始
						VXPos = e.getX();
						VYPos = e.getY();
						VXPos2 = e.getX();
						VYPos2 = e.getY();
						int setX = (int)(e.getX()/canvas_extended);
						int setY = (int)(e.getY()/canvas_extended);
						XPos = setX;
						YPos = setY;
						XPos2 = setX;
						YPos2 = setY;
					
						// The selection box starts as a single point; drags grow it and paint
						// shows it as a preview.
						clipflg = true;
					}
					else if (pen.getPenStyle() == Pen.COPY ||
							pen.getPenStyle() == Pen.MOVE ||
							pen.getPenStyle() == Pen.BEZE ||
							pen.getPenStyle() == Pen.UPLOAD)
					{
						//	始点のみ記録
						VXPos = e.getX();
						// Only the start is stored; the drag offset is measured from it, and
						// release draws from it.
						VYPos = e.getY();
						int setX = (int)(e.getX()/canvas_extended);
						int setY = (int)(e.getY()/canvas_extended);
						XPos = setX;
						YPos = setY;
				
						clipflg = true;
					}
					else if (pen.getPenStyle() == Pen.SPOIT)
					{
						//	カラー選択
						int setX = (int)(e.getX()/canvas_extended);
						int setY = (int)(e.getY()/canvas_extended);
						// SPOIT picks a colour on a left click the same way a right click does,
						// and logs nothing.
						pen.setPenColor(new Color(canvasdata.getRGB(setX, setY)));
					}
				}
				else
				{
					//	クリック位置に描画
					int setX = (int)(e.getX()/canvas_extended);
					int setY = (int)(e.getY()/canvas_extended);
					pen.draw(setX, setY, 0, 0);
					
					if (pen.getMaskActivate())
					{
						int[] mask = null;
						if (pen.getMaskCount() > 0)
						{
							mask = new int[pen.getMaskCount()];
							for (int i = 0; i < mask.length; i++)
								mask[i] = pen.getMask(i);
						}
						
						transaction.add(new Transaction(Parent.getID(),
													pen.getMaskType(),
													0,
													new Color(pen.getMask()),
													mask,
													0,
													0,
													0,
													0,
													null));
					}
					else
						transaction.add(new Transaction(Parent.getID(), 
													Pen.MASK_RESET,
													0,
													Color.WHITE,
													null,
													0,
													0,
													0,
													0,
													null));
					
					transaction.add(new Transaction(Parent.getID(), 
												pen.getPenStyle(), 
												pen.getPenSize(), 
												pen.getPenColor(), 
												null,
												setX,
												setY,
												0,
												0,
												null));
					
					canvas_flg = true;
				}
			}
		}
		
		/**
		 * Completes the gesture begun on press: shapes, moves, Bezier curves and uploads are drawn
		 * and logged here, while free strokes were already drawn during the drag.
		 */
		public void mouseReleased(MouseEvent e)
		{
			/*---- 描画モード別処理 ----*/
			if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)
			{
				// A right click only picks the colour, so its release draws and records nothing.
			}
			else if ((pen.getPenStyle() >= Pen.PEN_FAMILY_START &&	
				pen.getPenStyle() <= Pen.PEN_FAMILY_END)		||
				pen.getPenStyle() == Pen.ERASER)
			{
				//	フリー線
				//	描画済
				clipflg = true;
			}
			else if ((pen.getPenStyle() >= Pen.RECT_FAMILY_START &&	
					pen.getPenStyle() <= Pen.RECT_FAMILY_END)		||
					pen.getPenStyle() == Pen.ERASE_RECT)
			{
				// The release point is the end in image coordinates; the start is still the one
				// stored on press.
				int setX = (int)(e.getX()/canvas_extended);
				int setY = (int)(e.getY()/canvas_extended);

				// Lines and shapes (the RECT family and ERASE_RECT) are drawn and recorded only on
				// release, from the press point to the release point.
				pen.draw(XPos, YPos, setX, setY);

				if (pen.getMaskActivate())
				{
					int[] mask = null;
					if (pen.getMaskCount() > 0)
					{
						mask = new int[pen.getMaskCount()];
						for (int i = 0; i < mask.length; i++)
							mask[i] = pen.getMask(i);
					}
					
					transaction.add(new Transaction(Parent.getID(),
												pen.getMaskType(),
												0,
												new Color(pen.getMask()),
												mask,
												0,
												0,
												0,
												0,
												null));
				}
				else
					transaction.add(new Transaction(Parent.getID(), 
												Pen.MASK_RESET,
												0,
												Color.WHITE,
												null,
												0,
												0,
												0,
												0,
												null));
				
				transaction.add(new Transaction(Parent.getID(), 
												pen.getPenStyle(), 
												pen.getPenSize(), 
												pen.getPenColor(), 
												null,
												XPos, 
												YPos, 
												setX, 
												setY, 
												null));
				
				canvas_flg = true;
				
				clipflg = false;
			}
			else if (pen.getPenStyle() == Pen.COPY_SET ||
					pen.getPenStyle() == Pen.MOVE_SET ||
					pen.getPenStyle() == Pen.BEZE ||
					pen.getPenStyle() == Pen.BEZE_SET1)
			{
				// These styles store the end point and hand the gesture to the Pen, but log
				// nothing here; Bezier entries are logged on the BEZE_SET2 release.
				VXPos2 = e.getX();
				VYPos2 = e.getY();
				int setX = (int)(e.getX()/canvas_extended);
				int setY = (int)(e.getY()/canvas_extended);
				XPos2 = setX;
				YPos2 = setY;
				
				pen.draw(XPos, YPos, XPos2, YPos2);
			}
			else if (pen.getPenStyle() == Pen.COPY ||
					pen.getPenStyle() == Pen.MOVE)
			{
				//	移動
				VXPos2 = e.getX();
				VYPos2 = e.getY();
				int setX = (int)(e.getX()/canvas_extended);
				int setY = (int)(e.getY()/canvas_extended);
				XPos2 = setX;
				YPos2 = setY;
				
				pen.draw(XPos, YPos, XPos2, YPos2);
				
				// getMoveLayerPos gives x, y, width and height in image coordinates; the entry
				// stores it as two corners, e.g. 10, 20, 30, 40 is logged as 10, 20 to 40, 60.
				int[] MovePos = pen.getMoveLayerPos();
				transaction.add(new Transaction(Parent.getID(), 
											pen.getPenStyle(), 
											pen.getPenSize(), 
											pen.getPenColor(), 
											null,
											MovePos[0], 
											MovePos[1], 
											MovePos[0] + MovePos[2], 
											MovePos[1] + MovePos[3], 
											null));
				if (pen.getPenStyle() == Pen.COPY_SET)
					transaction.add(new Transaction(Parent.getID(), 
											Pen.COPY, 
											pen.getPenSize(), 
											pen.getPenColor(), 
											null,
											XPos, 
											YPos, 
											XPos2, 
											YPos2, 
											null));
				else if (pen.getPenStyle() == Pen.MOVE_SET)
					transaction.add(new Transaction(Parent.getID(), 
											Pen.MOVE, 
											pen.getPenSize(), 
											pen.getPenColor(), 
											null,
											XPos, 
											YPos, 
											XPos2, 
											YPos2, 
											null));

				canvas_flg = true;
				clipflg = false;

				// Repaints the layer's old place and the same box shifted by the screen-space drag
				// offset, each one pixel larger to cover the edge.
				repaint((int)(MovePos[0]*canvas_extended), (int)(MovePos[1]*canvas_extended), 
							(int)(MovePos[2]*canvas_extended)+1, (int)(MovePos[3]*canvas_extended)+1);
				repaint((int)(MovePos[0]*canvas_extended)+VXPos2-VXPos, (int)(MovePos[1]*canvas_extended)+VYPos2-VYPos, 
							(int)(MovePos[2]*canvas_extended)+1, (int)(MovePos[3]*canvas_extended)+1);
			}
			else if (pen.getPenStyle() == Pen.BEZE_SET2)
			{
				//	ベジェ終点
				VXPos2 = e.getX();
				VYPos2 = e.getY();
				int setX = (int)(e.getX()/canvas_extended);
				int setY = (int)(e.getY()/canvas_extended);
				XPos2 = setX;
				YPos2 = setY;
				
				// The curve is drawn with the end point taken now, and the parameters logged below
				// are read from the pen after this call.
				pen.draw(XPos, YPos, XPos2, YPos2);

				int[] BezeParam = pen.getBezeParam();
				if (pen.getMaskActivate())
				{
					int[] mask = null;
					if (pen.getMaskCount() > 0)
					{
						mask = new int[pen.getMaskCount()];
						for (int i = 0; i < mask.length; i++)
							mask[i] = pen.getMask(i);
					}
					
					transaction.add(new Transaction(Parent.getID(),
												pen.getMaskType(),
												0,
												new Color(pen.getMask()),
												mask,
												0,
												0,
												0,
												0,
												null));
				}
				else
					transaction.add(new Transaction(Parent.getID(), 
												Pen.MASK_RESET,
												0,
												Color.WHITE,
												null,
												0,
												0,
												0,
												0,
												null));
				// A Bezier curve is recorded as three consecutive entries, BEZE, BEZE_SET1 and
				// BEZE_SET2, carrying BezeParam pairs 0-3, 4-5 and 6-7. They have to stay together
				// and in this order.
				transaction.add(new Transaction(Parent.getID(), 
												Pen.BEZE, 
												pen.getPenSize(), 
												pen.getPenColor(), 
												null,
												BezeParam[0],
												BezeParam[1],
												BezeParam[2],
												BezeParam[3],
												""));
				transaction.add(new Transaction(Parent.getID(), 
												Pen.BEZE_SET1, 
												pen.getPenSize(), 
												pen.getPenColor(), 
												null,
												0,
												0,
												BezeParam[4],
												BezeParam[5],
												""));
				transaction.add(new Transaction(Parent.getID(), 
												Pen.BEZE_SET2, 
												pen.getPenSize(), 
												pen.getPenColor(), 
												null,
												0,
												0,
												BezeParam[6],
												BezeParam[7],
												""));
				canvas_flg = true;
				clipflg = false;
				
				repaint();
			}
			else if (pen.getPenStyle() == Pen.UPLOAD)
			{
				// UPLOAD release takes only image coordinates; the screen end point from the last
				// drag stays as it was.
				int setX = (int)(e.getX()/canvas_extended);
				int setY = (int)(e.getY()/canvas_extended);
				XPos2 = setX;
				YPos2 = setY;
				
				pen.draw(XPos, YPos, XPos2, YPos2);
				// UPLOAD is recorded without a colour; only the start and end image points are
				// kept.
				transaction.add(new Transaction(Parent.getID(), 
											Pen.UPLOAD, 
											0, 
											null, 
											null,
											XPos, 
											YPos, 
											XPos2, 
											YPos2, 
											""));
				canvas_flg = true;
				clipflg = false;
				repaint();
			}
			else if (pen.getPenStyle() == Pen.CLIPBOARD)
			{
				VXPos2 = e.getX();
				VYPos2 = e.getY();
				int setX = (int)(e.getX()/canvas_extended);
				int setY = (int)(e.getY()/canvas_extended);
				XPos2 = setX;
				YPos2 = setY;
				
				pen.draw(XPos, YPos, XPos2, YPos2);
				clipflg = false;
				// Repaints the selection box in screen coordinates, grown by one pixel on each
				// side; a start at 50 and an end at 20 give x 19 and width 32.
				repaint(((VXPos > VXPos2)?VXPos2:VXPos)-1, ((VYPos > VYPos2)?VYPos2:VYPos)-1, ((VXPos > VXPos2)?(VXPos - VXPos2):(VXPos2 - VXPos))+2, ((VYPos > VYPos2)?(VYPos - VYPos2):(VYPos2 - VYPos))+2);
			}
		}
	}
	
	private class CanvasMouseMotionAdapter extends MouseMotionAdapter
	{
		/**
		 * Outside a drag only the stroke styles react: the cursor becomes both start and end, so
		 * paint can show the pen footprint there.
		 */
		public void mouseMoved(MouseEvent e)
		{
			/*---- 描画モード別処理 ----*/
			if ((pen.getPenStyle() >= Pen.PEN_FAMILY_START &&	
				pen.getPenStyle() <= Pen.PEN_FAMILY_END)	||
				pen.getPenStyle() == Pen.ERASER)
			{
				//	フリー線
				VXPos = e.getX();
				VYPos = e.getY();
				VXPos2 = e.getX();
				VYPos2 = e.getY();
				int setX = (int)(e.getX()/canvas_extended);
				int setY = (int)(e.getY()/canvas_extended);
				XPos = setX;
				YPos = setY;
				XPos2 = setX;
				YPos2 = setY;
				// Repaint box around the cursor, pen size plus two wide; getPenSize yields an int,
				// so the halving truncates before ceil, e.g. size 5 at x 100 gives x 97 and width
				// 7.
				setX = VXPos - (int)Math.ceil(pen.getPenSize()/2) - 1;
				setY = VYPos - (int)Math.ceil(pen.getPenSize()/2) - 1;
				int setwidth = pen.getPenSize() + 2;
				int setheight = pen.getPenSize() + 2;
				clipflg = true;
				repaint(setX, setY, setwidth, setheight);
				// Repainting the previous box as well erases the footprint left at the last cursor
				// position; the new box is then remembered.
				repaint(PXPos, PYPos, PXPos2, PYPos2);
				PXPos = setX;
				PYPos = setY;
				PXPos2 = setwidth;
				PYPos2 = setheight;
			}
		}
		
		/**
		 * Free strokes draw and log each segment as the pointer moves; the other styles only
		 * repaint preview regions and leave drawing to release.
		 */
		public void mouseDragged(MouseEvent e)
		{
			/*---- 描画モード別処理 ----*/
			if ((pen.getPenStyle() >= Pen.PEN_FAMILY_START &&	
				pen.getPenStyle() <= Pen.PEN_FAMILY_END)	||
				pen.getPenStyle() == Pen.ERASER)
			{
				//	フリー線
				VXPos = e.getX();
				VYPos = e.getY();
				int setX = (int)(e.getX()/canvas_extended);
				int setY = (int)(e.getY()/canvas_extended);

				// Each segment runs from the last logged point to the current one, then XPos and
				// YPos advance, so consecutive entries chain into one continuous line.
				pen.draw(XPos, YPos, setX, setY);
				
				if (pen.getMaskActivate())
				{
					int[] mask = null;
					if (pen.getMaskCount() > 0)
					{
						mask = new int[pen.getMaskCount()];
						for (int i = 0; i < mask.length; i++)
							mask[i] = pen.getMask(i);
					}
					
					transaction.add(new Transaction(Parent.getID(),
												pen.getMaskType(),
												0,
												new Color(pen.getMask()),
												mask,
												0,
												0,
												0,
												0,
												null));
				}
				else
					transaction.add(new Transaction(Parent.getID(), 
												Pen.MASK_RESET,
												0,
												Color.WHITE,
												null,
												0,
												0,
												0,
												0,
												null));
				
				transaction.add(new Transaction(Parent.getID(), 
												pen.getPenStyle(), 
												pen.getPenSize(), 
												pen.getPenColor(), 
												null,
												XPos, 
												YPos, 
												setX, 
												setY, 
												null));
				XPos = setX;
				YPos = setY;
				
				canvas_flg = true;
			}
			else if ((pen.getPenStyle() >= Pen.RECT_FAMILY_START &&	
					pen.getPenStyle() <= Pen.RECT_FAMILY_END)	||
					pen.getPenStyle() == Pen.ERASE_RECT			||
					pen.getPenStyle() == Pen.BEZE)
			{
				//	始点と現在位置を囲む範囲を再描画
				VXPos2 = e.getX();
				VYPos2 = e.getY();
				int setX = (int)(e.getX()/canvas_extended);
				int setY = (int)(e.getY()/canvas_extended);
				XPos2 = setX;
				YPos2 = setY;
				
				// Turns start and current point into a box with a one-pixel margin; a start at 100
				// and a current x of 60 give x 59 and width 42.
				int setwidth;
				if (VXPos > VXPos2)
				{
					setX = VXPos2-1;
					setwidth = VXPos-VXPos2+2;
				}
				else
				{
					setX = VXPos-1;
					setwidth = VXPos2-VXPos+2;
				}
			
				int setheight;
				if (VYPos > VYPos2)
				{
					setY = VYPos2-1;
					setheight = VYPos-VYPos2+2;
				}
				else
				{
					setY = VYPos-1;
					setheight = VYPos2-VYPos+2;
				}
				
				repaint(setX, setY, setwidth, setheight);
				repaint(PXPos, PYPos, PXPos2, PYPos2);
				PXPos = setX;
				PYPos = setY;
				PXPos2 = setwidth;
				PYPos2 = setheight;
			}
			else if (pen.getPenStyle() == Pen.BEZE_SET1 ||
					pen.getPenStyle() == Pen.BEZE_SET2)
			{
				//	ベジェ：制御点
				tempX = e.getX();
				// Only the preview moves while a control point is dragged; the old Bezier box is
				// repainted, then the Pen's new box, given as x, y, width and height, is grown by
				// one pixel on each side and repainted.
				tempY = e.getY();
				
				repaint(PXPos, PYPos, PXPos2, PYPos2);
				
				int[] pos = pen.getBezeRect();
				PXPos = pos[0] - 1;
				PYPos = pos[1] - 1;
				PXPos2 = pos[2] + 2;
				PYPos2 = pos[3] + 2;
				repaint(PXPos, PYPos, PXPos2, PYPos2);
			}
			else if (pen.getPenStyle() == Pen.MOVE_SET ||
					pen.getPenStyle() == Pen.COPY_SET ||
					pen.getPenStyle() == Pen.CLIPBOARD)
			{
				//	範囲選択
				VXPos2 = e.getX();
				VYPos2 = e.getY();
				int setX = (int)(e.getX()/canvas_extended);
				int setY = (int)(e.getY()/canvas_extended);
				XPos2 = setX;
				YPos2 = setY;
				
				// Same box normalisation as for shapes, applied to the selection rectangle.
				int setwidth;
				if (VXPos > VXPos2)
				{
					setX = VXPos2-1;
					setwidth = VXPos-VXPos2+2;
				}
				else
				{
					setX = VXPos-1;
					setwidth = VXPos2-VXPos+2;
				}
			
				int setheight;
				if (VYPos > VYPos2)
				{
					setY = VYPos2-1;
					setheight = VYPos-VYPos2+2;
				}
				else
				{
					setY = VYPos-1;
					setheight = VYPos2-VYPos+2;
				}

				repaint(setX, setY, setwidth, setheight);
				repaint(PXPos, PYPos, PXPos2, PYPos2);
				PXPos = setX;
				PYPos = setY;
				PXPos2 = setwidth;
				PYPos2 = setheight;
			}
			else if (pen.getPenStyle() == Pen.MOVE ||
					pen.getPenStyle() == Pen.COPY ||
					pen.getPenStyle() == Pen.UPLOAD)
			{
				//	移動
				VXPos2 = e.getX();
				VYPos2 = e.getY();
				int setX = (int)(e.getX()/canvas_extended);
				int setY = (int)(e.getY()/canvas_extended);
				XPos2 = setX;
				YPos2 = setY;
				
				// Repaints the layer's box shifted by the drag offset, with 50 screen pixels of
				// margin on every side: a layer at 10, 10 sized 100 by 50 at zoom 1, dragged by
				// 20, 0, gives x -20, y -40 and a 200 by 150 box.
				setX = (int)(pen.getMoveLayerPos()[0]*canvas_extended)+VXPos2-VXPos-50;
				int setwidth = (int)(pen.getMoveLayerPos()[2]*canvas_extended)+100;
				setY = (int)(pen.getMoveLayerPos()[1]*canvas_extended)+VYPos2-VYPos-50;
				int setheight = (int)(pen.getMoveLayerPos()[3]*canvas_extended)+100;
				repaint(setX, setY, setwidth, setheight);
				repaint(PXPos, PYPos, PXPos2, PYPos2);
				PXPos = setX;
				PYPos = setY;
				PXPos2 = setwidth;
				PYPos2 = setheight;
			}
		}
	}
}
