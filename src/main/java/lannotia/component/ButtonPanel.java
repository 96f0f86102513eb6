/*
 * Builds the drawing side panel for the chat canvas: tool buttons, zoom, colour buttons with RGBA
 * fields, palette and backup lists, pen size controls and mask controls. Almost every listener
 * acts on the parent's canvas or its Pen, reached through parent.getCanvas().getPen(), so the
 * parent must already hold a canvas when the constructor runs. selectButton ties the colour
 * buttons, RGBA fields and colour selector together. storeComponent, together with the per-tool
 * size fields, records the highlighted tool so setPenSize can save its width and restore the next
 * tool's width.
 */
package lannotia.component;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import lannotia.PictChat;
import lannotia.data.BackUp;
import lannotia.data.ImageSelection;
import lannotia.data.Pallet;
import lannotia.display.Pen;

/**
 * Uses three BorderLayout regions: the tool grid in the north, the colour area in the centre, and
 * the size and mask controls in the south.
 */
public class ButtonPanel extends Panel{
	private static final long serialVersionUID = 1L;
	private PictChat parent;
	
	/**
	 * One 12-point plain font shared by the buttons, fields and labels so they size alike.
	 */
	private Font fontButton=new Font(null,Font.PLAIN,12);
	
	/**
	 * One listener serves every drawing-tool button and tells them apart by comparing the event
	 * source.
	 */
	private ActionListener penAction=new PenButtonAction();
	private Button btnPen=new Button("ﾍﾟﾝ");
	/**
	 * Each size field holds the last width used with its tool; setPenSize saves the outgoing
	 * tool's width here and reads back the incoming one.
	 */
	private int sizePen=1;
	private Button btnLine=new Button("線");
	private int sizeLine=1;
	private Button btnBeze=new Button("曲線");
	private int sizeBeze=1;
	private Button btnText=new Button("文字");
	private int sizeText=1;
	private Button btnSquare=new Button("四角");
	private int sizeSquare=1;
	private Button btnFillSquare=new Button("塗り四角");
	private Button btnCircle=new Button("円");
	private int sizeCircle=1;
	private Button btnFillCircle=new Button("塗り円");
	private Button btnMove=new Button("移動");
	private Button btnCopy=new Button("ｺﾋﾟｰ");
	private Button btnEraser=new Button("消しｺﾞﾑ");
	/**
	 * The eraser starts at width 5 while the other tools start at 1, so the first switch to an
	 * eraser tool sets the pen to 5.
	 */
	private int sizeEraser=5;
	private Button btnEraseRect=new Button("消し四角");
	private Button btnClipboard=new Button("領域コピー");
	private Button btnClipboardAll=new Button("全体コピー");
	private Button btnName=new Button("名前表示");
	private Button btnWindow=new Button("窓");
	
	/**
	 * Shared by the zoom-in and zoom-out buttons, which are told apart by event source.
	 */
	private ActionListener exAction=new ExtendAction();
	private Button btnExtend=new Button("拡大");
	private Button btnReduce=new Button("縮小");

	public ColorButton[] btnColor;
	public ColorSelector clSelect;
	private KeyListener colorAction=new ColorAction();
	public TextField txtRed,txtGreen,txtBlue,txtAlpha;
	
	public Choice choPallet=new Choice();
	public Button btnPalletGet=new Button("取得"),btnPalletRead=new Button("読込"),btnPalletSave=new Button("保存");
	public Choice choBackUp=new Choice();
	public Button btnBackUpGet=new Button("取得"),btnBackUpRead=new Button("読込"),btnBackUpSave=new Button("保存");

	private PenSizeSelector szSelect;
	public TextField txtSize;
	
	private Panel panelMask=new Panel();
	private ItemListener maskChangeAction=new MaskChangeAction();
	private CheckboxGroup maskgroup=new CheckboxGroup();
	private Checkbox nomask=new Checkbox("無し",true,maskgroup);
	private Checkbox mask=new Checkbox("ﾏｽｸ",false,maskgroup);
	private Checkbox antmask=new Checkbox("逆ﾏｽｸ",false,maskgroup);

	/**
	 * Counts the colour buttons made in the constructor, so it equals cnt; setColor and getColor
	 * use it as the upper bound for button indices.
	 */
	private int btnCount=0;
	/**
	 * Index of the colour button whose colour is the pen colour; the RGBA fields and the colour
	 * selector edit this button.
	 */
	private int selectButton=0;
	
	private Panel panelButton=new Panel();
	private Panel panelColor=new Panel();
	private Panel panelColorSel=new Panel();
	private Panel panelColorText=new Panel();
	private Panel panelClPallet=new Panel();
	private Panel panelPallet=new Panel();
	private Panel panelBackUp=new Panel();
	private Panel panelMisc=new Panel();
	private Panel panelMisc2=new Panel();
	private Panel panelMisc3=new Panel();
	private Panel panelMasks=new Panel();
	
	private Label labelMask=new Label("ﾏｽｸ１");
	/**
	 * Holds the added mask labels in creation order; MultiMaskAction uses a label's position here
	 * as the pen's mask index.
	 */
	private List<Label> labelMultiMask=new ArrayList<Label>();
	private MouseListener multiMaskAction=new MultiMaskAction();

	private Panel panelMaskControl=new Panel();
	private Button btnMaskAdd=new Button("ﾏｽｸ追加"),btnMaskDel=new Button("ﾏｽｸ削除");
	
	/**
	 * The tool button now highlighted, which starts as btnPen to match its dark colours;
	 * setPenSize saves the current width under this tool before switching.
	 */
	private Component storeComponent=btnPen;
	/**
	 * Created on the first window-button click and reused afterwards, so its bounds are set only
	 * once.
	 */
	private WindowDialog childWindow=null;

	/**
	 * cnt is the number of colour buttons and c gives their starting colours. cnt must be at least
	 * 1, because the constructor ends by reading btnColor[0].
	 */
	public ButtonPanel(PictChat PObject,int cnt,Color[] c){
		setLayout(new BorderLayout(5,5));
		parent=PObject;
		btnColor=new ColorButton[cnt];
		clSelect=new ColorSelector(51,40,Color.black);
		txtRed=new TextField(1);
		txtRed.setFont(fontButton);
		txtGreen=new TextField(1);
		txtGreen.setFont(fontButton);
		txtBlue=new TextField(1);
		txtBlue.setFont(fontButton);
		txtAlpha=new TextField(1);
		txtAlpha.setFont(fontButton);
		szSelect=new PenSizeSelector(30,30,true);
		szSelect.setColors(Color.black,Color.white);
		txtSize=new TextField(1);
		txtSize.setFont(fontButton);
		add("North",panelButton);
		add("Center",panelColorSel);
		add("South",panelMisc3);
		// An 8×2 grid that holds exactly the sixteen buttons added below, in reading order.
		panelButton.setLayout(new GridLayout(8,2));
		panelButton.add(btnPen);
		btnPen.setFont(fontButton);
		// The pen button starts dark to match storeComponent, which starts as btnPen.
		btnPen.setBackground(Color.darkGray);
		btnPen.setForeground(Color.white);
		panelButton.add(btnText);
		btnText.setFont(fontButton);
		btnText.setBackground(Color.lightGray);
		panelButton.add(btnLine);
		btnLine.setFont(fontButton);
		btnLine.setBackground(Color.lightGray);
		panelButton.add(btnBeze);
		btnBeze.setFont(fontButton);
		btnBeze.setBackground(Color.lightGray);
		panelButton.add(btnSquare);
		btnSquare.setFont(fontButton);
		btnSquare.setBackground(Color.lightGray);
		panelButton.add(btnFillSquare);
		btnFillSquare.setFont(fontButton);
		btnFillSquare.setBackground(Color.lightGray);
		panelButton.add(btnCircle);
		btnCircle.setFont(fontButton);
		btnCircle.setBackground(Color.lightGray);
		panelButton.add(btnFillCircle);
		btnFillCircle.setFont(fontButton);
		btnFillCircle.setBackground(Color.lightGray);
		panelButton.add(btnMove);
		btnMove.setFont(fontButton);
		btnMove.setBackground(Color.lightGray);
		panelButton.add(btnCopy);
		btnCopy.setFont(fontButton);
		btnCopy.setBackground(Color.lightGray);
		panelButton.add(btnEraser);
		btnEraser.setFont(fontButton);
		btnEraser.setBackground(Color.lightGray);
		panelButton.add(btnEraseRect);
		btnEraseRect.setFont(fontButton);
		btnEraseRect.setBackground(Color.lightGray);
		panelButton.add(btnName);
		btnName.setFont(fontButton);
		btnName.setBackground(Color.lightGray);
		panelButton.add(btnWindow);
		btnWindow.setFont(fontButton);
		btnWindow.setBackground(Color.cyan);
		panelButton.add(btnExtend);
		btnExtend.setFont(fontButton);
		btnExtend.setBackground(Color.blue);
		btnExtend.setForeground(Color.white);
		panelButton.add(btnReduce);
		btnReduce.setFont(fontButton);
		btnReduce.setBackground(Color.red);
		btnReduce.setForeground(Color.white);
		btnPen.addActionListener(penAction);
		btnLine.addActionListener(penAction);
		btnBeze.addActionListener(penAction);
		btnSquare.addActionListener(penAction);
		btnFillSquare.addActionListener(penAction);
		btnCircle.addActionListener(penAction);
		btnFillCircle.addActionListener(penAction);
		btnText.addActionListener(penAction);
		btnMove.addActionListener(penAction);
		btnCopy.addActionListener(penAction);
		btnClipboard.addActionListener(penAction);
		btnClipboardAll.addActionListener(new ActionListener(){
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Puts the whole canvas image on the system clipboard, wrapped in ImageSelection;
				// passing a null owner means no callback runs when the clipboard contents are
				// later replaced.
				Clipboard clipboard=Toolkit.getDefaultToolkit().getSystemClipboard();
				ImageSelection selection=new ImageSelection(parent.getCanvas().getImage());
				clipboard.setContents(selection,null);
			}});
		
		btnName.addActionListener(new ActionListener(){
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Flips the canvas flag first and then reads it back, so the button's dark or
				// light look always follows the canvas state rather than a separate copy.
				parent.getCanvas().changeNameFlg();
				if(parent.getCanvas().getNameFlg()){
					btnName.setBackground(Color.darkGray);
					btnName.setForeground(Color.white);
				}else{
					btnName.setBackground(Color.lightGray);
					btnName.setForeground(Color.black);
				}
			}});
		btnWindow.addActionListener(new ActionListener(){
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// The dialog's owner is the parent's container cast to Frame, so PictChat must sit
				// directly inside a Frame or this cast throws.
				if(childWindow==null){
					childWindow=new WindowDialog((Frame)parent.getParent(),parent.getCanvas());
					childWindow.setBounds(200,150,400,300);
				}
				childWindow.setVisible(true);
				// The timer is stopped before it is started on every click, so reopening the
				// dialog restarts the timer. The reflective exceptions from startTimer are only
				// printed, which leaves the dialog visible without a running timer.
				childWindow.stopTimer();
				try {
					childWindow.startTimer();
				} catch (SecurityException e1) {
					e1.printStackTrace();
				} catch (NoSuchMethodException e1) {
					e1.printStackTrace();
				}
			}});

		btnEraser.addActionListener(penAction);
		btnEraseRect.addActionListener(penAction);
		
		btnExtend.addActionListener(exAction);
		btnReduce.addActionListener(exAction);
		
		panelColorSel.setLayout(new BorderLayout(5,5));
		panelColorSel.add("North",panelColor);
		panelColorSel.add("Center",panelColorText);
		panelColorSel.add("South",panelClPallet);
		panelColorText.setLayout(new FlowLayout(FlowLayout.LEFT,1,1));
		panelColorText.add(txtRed);
		panelColorText.add(txtGreen);
		panelColorText.add(txtBlue);
		panelColorText.add(txtAlpha);
		txtRed.setBackground(Color.red);
		txtGreen.setBackground(Color.green);
		txtBlue.setBackground(Color.blue);
		txtBlue.setForeground(Color.white);
		txtAlpha.setBackground(Color.gray);
		txtRed.addKeyListener(colorAction);
		txtGreen.addKeyListener(colorAction);
		txtBlue.addKeyListener(colorAction);
		txtAlpha.addKeyListener(colorAction);
		
		panelClPallet.setLayout(new BorderLayout(5,5));
		panelClPallet.add("North",clSelect);
		panelClPallet.add("Center",panelPallet);
		panelClPallet.add("South",panelBackUp);
		panelPallet.setLayout(new BorderLayout());
		Panel pnlTemp=new Panel();
		pnlTemp.setLayout(new FlowLayout(FlowLayout.LEFT,1,1));
		panelPallet.add("North",pnlTemp);
		Label lblTemp=new Label("ﾊﾟﾚｯﾄ:");
		lblTemp.setFont(fontButton);
		pnlTemp.add(lblTemp);
		pnlTemp.add(choPallet);
		choPallet.setFont(fontButton);
		pnlTemp=new Panel();
		pnlTemp.setLayout(new FlowLayout(FlowLayout.LEFT,1,1));
		panelPallet.add("Center",pnlTemp);
		pnlTemp.add(btnPalletGet);
		btnPalletGet.setFont(fontButton);
		pnlTemp.add(btnPalletRead);
		btnPalletRead.setFont(fontButton);
		pnlTemp.add(btnPalletSave);
		btnPalletSave.setFont(fontButton);
		btnPalletGet.addActionListener(
				new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						// The list is refilled only when the fetch reports success; on failure the
						// old entries stay.
						if(parent.getPallet()){
							choPallet.removeAll();
							for(int i=0;i<parent.getPalletList().size();i++)
								choPallet.add(parent.getPalletList().get(i).getName());
						}
					}
				});
		btnPalletRead.addActionListener(
				new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						int result;
						result=JOptionPane.showConfirmDialog(
								(Frame)parent.getParent(),
								"選択したパレットを読み込みます。"+"\n"+"現在のパレットは破棄されます。"+"\n"+
								"よろしいですか？","確認",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						// Nothing is loaded while the list is empty.
						if(result==JOptionPane.YES_OPTION && choPallet.getSelectedIndex() >= 0){
							// Copies palette colour i into colour button i through setColor, which
							// skips indices at or beyond btnCount. This changes only the buttons;
							// the pen keeps its colour until a button or the selector is used.
							for(int i=0;i<parent.getPalletList().get(choPallet.getSelectedIndex()).getCount();i++){
								setColor(parent.getPalletList().get(choPallet.getSelectedIndex()).getColor(i),i);
							}
						}
					}
				});
		btnPalletSave.addActionListener(
				new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						int result;
						result=JOptionPane.showConfirmDialog(
								(Frame)parent.getParent(),
								"現在のパレットを保存します"+"\n"+
								"よろしいですか？","確認",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						if(result==JOptionPane.YES_OPTION){
							if(parent.savePallet()){
								choPallet.removeAll();
								for(int i=0;i<parent.getPalletList().size();i++)
									choPallet.add(parent.getPalletList().get(i).getName());
							}
						}
					}
				});
		panelBackUp.setLayout(new BorderLayout());
		pnlTemp=new Panel();
		pnlTemp.setLayout(new FlowLayout(FlowLayout.LEFT,1,1));
		panelBackUp.add("North",pnlTemp);
		lblTemp=new Label("保存:");
		lblTemp.setFont(fontButton);
		pnlTemp.add(lblTemp);
		pnlTemp.add(choBackUp);
		choBackUp.setFont(fontButton);
		pnlTemp=new Panel();
		pnlTemp.setLayout(new FlowLayout(FlowLayout.LEFT,1,1));
		panelBackUp.add("Center",pnlTemp);
		pnlTemp.add(btnBackUpGet);
		btnBackUpGet.setFont(fontButton);
		pnlTemp.add(btnBackUpRead);
		btnBackUpRead.setFont(fontButton);
		pnlTemp.add(btnBackUpSave);
		btnBackUpSave.setFont(fontButton);
		btnBackUpGet.addActionListener(
				new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						if(parent.getBackUp()){
							choBackUp.removeAll();
							for(int i=0;i<parent.getBkupList().size();i++)
								choBackUp.add(parent.getBkupList().get(i).getName());
						}
					}
				});
		btnBackUpRead.addActionListener(
				new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						int result;
						result=JOptionPane.showConfirmDialog(
								(Frame)parent.getParent(),
								"選択したバックアップを復元します。"+"\n"+"現在編集中のキャンバスは破棄されます。"+"\n"+
								"よろしいですか？","確認",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						// Both a Yes answer and a selection are needed; getSelectedIndex returns
						// -1 when the list is empty.
						if(result==JOptionPane.YES_OPTION && choBackUp.getSelectedIndex() >= 0){
							parent.adaptBackUp(choBackUp.getSelectedIndex());
						}
					}
				});
		btnBackUpSave.addActionListener(
				new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						int result;
						result=JOptionPane.showConfirmDialog(
								(Frame)parent.getParent(),
								"現在のキャンバスを保存します"+"\n"+
								"よろしいですか？","確認",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						if(result==JOptionPane.YES_OPTION){
							// After a successful save the list is rebuilt from the parent's backup
							// list, so the new entry appears without pressing the fetch button.
							if(parent.saveBackUp()){
								choBackUp.removeAll();
								for(int i=0;i<parent.getBkupList().size();i++)
									choBackUp.add(parent.getBkupList().get(i).getName());
							}
						}
					}
				});
		// Rows are cnt/2 rounded up; for example cnt = 5 gives 2 + 1 = 3 rows of two.
		int ccnt=c.length;
		panelColor.setLayout(new GridLayout(cnt/2+cnt%2,2));
		for(int i=0;i<cnt;i++){
			// If fewer colours than buttons are given, the extra buttons start black; colours
			// beyond cnt are ignored.
			if(i<ccnt)
				btnColor[i]=new ColorButton(this,i,c[i]);
			else
				btnColor[i]=new ColorButton(this,i,Color.BLACK);
			panelColor.add(btnColor[i]);
			btnCount++;
		}
		panelColor.setSize(80,panelColor.getSize().height);
		clSelect.addMouseListener(
				new MouseAdapter(){
					public void mouseReleased(MouseEvent e){
						// Releasing the mouse on the colour selector applies its colour both to
						// the pen and to the selected button, keeping the two in step.
						setPenColor(clSelect.getColor(),selectButton);
						btnColor[selectButton].setColor(clSelect.getColor());
					}
				});
		// Makes colour button 0 the selected one and sets the pen, the selector and the RGBA
		// fields from its colour.
		setPenColor(btnColor[0].getColor(),0);
		panelMisc3.setLayout(new BorderLayout());
		panelMisc3.add("North",panelMisc);
		panelMisc3.add("South",panelMisc2);
		panelMisc.setLayout(new FlowLayout(FlowLayout.LEFT,1,1));
		panelMisc.add(szSelect);
		lblTemp=new Label("ｻｲｽﾞ:");
		lblTemp.setFont(fontButton);
		panelMisc.add(lblTemp);
		panelMisc.add(txtSize);
		szSelect.addMouseListener(
				new MouseAdapter(){
					public void mouseReleased(MouseEvent e){
						// Dragging the size selector updates the text field and the pen together.
						txtSize.setText(Integer.toString(szSelect.getPenWidth()));
						parent.getCanvas().getPen().setPenSize(szSelect.getPenWidth());
					}
				});
		txtSize.addKeyListener(new KeyAdapter(){
			public void keyReleased(KeyEvent e){
				try{
					// Entries are clamped to 1..30; for example typing 45 rewrites the field to 30
					// and sets width 30.
					int size=Integer.parseInt(txtSize.getText());
					if(size<1){
						size=1;
						txtSize.setText(Integer.toString(1));
					}else if(size>30){
						size=30;
						txtSize.setText(Integer.toString(30));
					}
					szSelect.setPenWidth(size);
					parent.getCanvas().getPen().setPenSize(size);
				}catch(Exception ex){
					ex.printStackTrace();
					parent.getCanvas().getPen().setPenSize(1);
					szSelect.setPenWidth(1);
					txtSize.setText(Integer.toString(1));
				}
			};
		});
		szSelect.setPenWidth(1);
		txtSize.setText(Integer.toString(1));
		panelMisc2.setLayout(new BorderLayout());
		panelMisc2.add("North",panelMask);
		panelMisc2.add("Center",panelMaskControl);
		panelMisc2.add("South",panelMasks);
		panelMasks.setLayout(new FlowLayout(FlowLayout.CENTER,1,1));
		panelMasks.add(nomask);
		nomask.setFont(fontButton);
		panelMasks.add(mask);
		mask.setFont(fontButton);
		panelMasks.add(antmask);
		antmask.setFont(fontButton);
		// Starts as one row of five cells holding the first mask label; the add and delete
		// handlers grow and shrink the row count.
		panelMask.setLayout(new GridLayout(1,5));
		panelMask.add(labelMask);
		labelMask.setFont(fontButton);
		labelMask.setSize(100,30);
		labelMask.setBackground(Color.white);
		labelMask.addMouseListener(
				new MouseAdapter(){
					public void mouseClicked(MouseEvent e){
						// Clicking the first mask label sets the pen's single mask to the current
						// pen colour and repaints the label in that colour.
						parent.getCanvas().getPen().setMask(parent.getCanvas().getPen().getPenColor());
						// Color(int) keeps only the low 24 bits and makes the colour opaque, and
						// subtracting 0x1000000 leaves those bits unchanged, so the label shows
						// the mask's RGB.
						Color color=new Color(parent.getCanvas().getPen().getMask()-0x1000000);
						labelMask.setBackground(color);
						// 0x180 is 384, an average channel of 128; for example (200, 200, 0) sums
						// to 400, which is above 384, so the text turns black for contrast.
						if(color.getRed()+color.getBlue()+color.getGreen()>0x180)
							labelMask.setForeground(Color.black);
						else
							labelMask.setForeground(Color.white);
					}
				});
		nomask.addItemListener(maskChangeAction);
		mask.addItemListener(maskChangeAction);
		antmask.addItemListener(maskChangeAction);
		panelMaskControl.setLayout(new FlowLayout(FlowLayout.CENTER,1,1));
		// FlowLayout ignores the "West" and "East" names, so the two buttons are placed in the
		// order they are added.
		panelMaskControl.add("West",btnMaskAdd);
		btnMaskAdd.setFont(fontButton);
		panelMaskControl.add("East",btnMaskDel);
		btnMaskDel.setFont(fontButton);
		btnMaskAdd.addActionListener(
				new ActionListener(){
					public void actionPerformed(ActionEvent e){
						parent.getCanvas().getPen().setMask(-1, parent.getCanvas().getPen().getPenColor());
						// OR-ing in 0xFF000000 makes the label colour opaque even when the pen
						// colour is translucent.
						Color color=new Color(parent.getCanvas().getPen().getPenColor().getRGB()|0xFF000000);
						// Numbering starts at 2 because the fixed first label is mask 1; for
						// example, with two labels already added, the new one is number 4.
						Label lb=new Label("ﾏｽｸ"+Integer.toString(labelMultiMask.size()+2));
						lb.setFont(fontButton);
						lb.setBackground(color);
						if(color.getRed()+color.getBlue()+color.getGreen()>0x180)
							lb.setForeground(Color.black);
						else
							lb.setForeground(Color.white);
						labelMultiMask.add(lb);
						lb.setSize(100,30);
						panelMask.add(lb);
						// A new row is added when the count reaches 6, 11 and so on; for example 6
						// components give 6/5 + 1 = 2 rows.
						if(panelMask.getComponentCount()%5==1)
							((GridLayout)panelMask.getLayout()).setRows(panelMask.getComponentCount()/5+1);
						validate();
						// The click listener is added last; MultiMaskAction finds this label by
						// its position in labelMultiMask.
						lb.addMouseListener(multiMaskAction);
					}
				});
		btnMaskDel.addActionListener(
				new ActionListener(){
					public void actionPerformed(ActionEvent e){
						// Returning here when the pen has no masks also keeps
						// labelMultiMask.remove from running on an empty list.
						if(parent.getCanvas().getPen()
								.getMaskCount()==0)
							return;
						// Removes the highest-index pen mask together with the newest label, so
						// the two lists shrink together from the end.
						parent.getCanvas().getPen().deleteMask(
								parent.getCanvas().getPen()
								.getMaskCount()-1);
						Label lb=labelMultiMask.remove(
								labelMultiMask.size()-1);
						panelMask.remove(lb);
						// Drops a row when the count falls to a multiple of five; for example 5
						// components give 1 row. The fixed first label keeps the count at 1 or
						// more.
						if(panelMask.getComponentCount()%5==0)
							((GridLayout)panelMask.getLayout()).setRows(panelMask.getComponentCount()/5);
						validate();
					}
				});
	}

	/**
	 * Recolours one colour button and the size preview without changing the pen colour; indices
	 * outside 0..btnCount-1 are ignored.
	 */
	public void setColor(Color c,int btnNo){
		if(btnNo<0||btnNo>=btnCount)
			return;
		// A colour with every channel below 128 is counted as dark and gets a white preview
		// background; any other colour gets black. Alpha is dropped from the preview colour.
		if(c.getRed()<128&&c.getGreen()<128&&c.getBlue()<128)
			szSelect.setColors(new Color(c.getRed(),c.getGreen(),c.getBlue()),Color.white);
		else
			szSelect.setColors(new Color(c.getRed(),c.getGreen(),c.getBlue()),Color.black);
		btnColor[btnNo].setColor(c);
		btnColor[btnNo].repaint();
	}
	
	/**
	 * Out-of-range indices give black instead of throwing.
	 */
	public Color getColor(int btnNo){
		if(btnNo<0||btnNo>=btnCount)
			return Color.BLACK;
		return btnColor[btnNo].getColor();
	}
	
	/**
	 * Makes color the pen colour and the selected button's colour, updating the selector, the size
	 * preview and the four RGBA fields to match.
	 */
	public void setPenColor(Color color,int setid){
		parent.getCanvas().getPen().setPenColor(color);
		clSelect.setColor(color);
		// Here only red and green are tested, so a colour such as (0, 0, 255) also gets a white
		// background.
		if(color.getRed()<128&&color.getGreen()<128)
			szSelect.setColors(new Color(color.getRed(),color.getGreen(),color.getBlue()),Color.white);
		else
			szSelect.setColors(new Color(color.getRed(),color.getGreen(),color.getBlue()),Color.black);
		selectButton=setid;
		txtRed.setText(Integer.toString(color.getRed()));
		txtGreen.setText(Integer.toString(color.getGreen()));
		txtBlue.setText(Integer.toString(color.getBlue()));
		txtAlpha.setText(Integer.toString(color.getAlpha()));
	}
	
	/**
	 * Moves the pen width between tools by saving it for oldComponent and loading it for
	 * newComponent. The square tools share one width, as do the circle tools and the eraser tools.
	 * For example, switching from the pen at width 3 to the eraser stores 3 in sizePen and sets
	 * width 5.
	 */
	private void setPenSize(Component oldComponent,Component newComponent){
		Pen pen=parent.getCanvas().getPen();
		int penSize=parent.getCanvas().getPen().getPenSize();
		// Move, copy and clipboard have no width slot, so leaving them saves nothing.
		if(oldComponent==btnPen)
			sizePen=penSize;
		else if(oldComponent==btnLine)
			sizeLine=penSize;
		else if(oldComponent==btnBeze)
			sizeBeze=penSize;
		else if(oldComponent==btnSquare||oldComponent==btnFillSquare)
			sizeSquare=penSize;
		else if(oldComponent==btnCircle||oldComponent==btnFillCircle)
			sizeCircle=penSize;
		else if(oldComponent==btnText)
			sizeText=penSize;
		else if(oldComponent==btnEraser||oldComponent==btnEraseRect)
			sizeEraser=penSize;
		
		// If the new tool has no width slot, penSize keeps the current width.
		if(newComponent==btnPen)
			penSize=sizePen;
		else if(newComponent==btnLine)
			penSize=sizeLine;
		else if(newComponent==btnBeze)
			penSize=sizeBeze;
		else if(newComponent==btnSquare||newComponent==btnFillSquare)
			penSize=sizeSquare;
		else if(newComponent==btnCircle||newComponent==btnFillCircle)
			penSize=sizeCircle;
		else if(newComponent==btnText)
			penSize=sizeText;
		else if(newComponent==btnEraser||newComponent==btnEraseRect)
			penSize=sizeEraser;

		// The field, the pen and the selector are all set from one value so they show the same
		// width.
		txtSize.setText(Integer.toString(penSize));
		pen.setPenSize(penSize);
		szSelect.setPenWidth(penSize);
	}
	
	public int getSelectButton(){
		return selectButton;
	}

	/**
	 * Switches the pen style for the clicked tool and moves the dark highlight to that button.
	 */
	private class PenButtonAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Tool switching is blocked while an uploaded image waits to be placed (UPLOAD).
			if(parent.getCanvas().getPen().getPenStyle()==Pen.UPLOAD)
				return;

			// Width must be swapped before storeComponent is replaced below, because it still
			// names the outgoing tool.
			setPenSize(storeComponent,(Component)(e.getSource()));
			
			if (e.getSource() == btnPen)
				parent.getCanvas().getPen().setPenStyle(Pen.PEN);
			else if (e.getSource() == btnLine)
				parent.getCanvas().getPen().setPenStyle(Pen.LINE);
			else if (e.getSource() == btnBeze)
				parent.getCanvas().getPen().setPenStyle(Pen.BEZE);
			else if (e.getSource() == btnSquare)
				parent.getCanvas().getPen().setPenStyle(Pen.SQUARE);
			else if (e.getSource() == btnFillSquare)
				parent.getCanvas().getPen().setPenStyle(Pen.SQUARE_FILL);
			else if (e.getSource() == btnCircle)
				parent.getCanvas().getPen().setPenStyle(Pen.CIRCLE);
			else if (e.getSource() == btnFillCircle)
				parent.getCanvas().getPen().setPenStyle(Pen.CIRCLE_FILL);
			else if (e.getSource() == btnText)
				parent.getCanvas().getPen().setPenStyle(Pen.TEXT);
			else if (e.getSource() == btnMove)
				parent.getCanvas().getPen().setPenStyle(Pen.MOVE_SET);
			else if (e.getSource() == btnCopy)
				parent.getCanvas().getPen().setPenStyle(Pen.COPY_SET);
			else if (e.getSource() == btnEraser)
				parent.getCanvas().getPen().setPenStyle(Pen.ERASER);
			else if (e.getSource() == btnEraseRect)
				parent.getCanvas().getPen().setPenStyle(Pen.ERASE_RECT);
			else if (e.getSource() == btnClipboard){
				parent.getCanvas().getPen().setPenStyle(Pen.CLIPBOARD);
			}

			// Only the previous tool's look is reset; the clicked button then becomes
			// storeComponent and takes the dark colours.
			if(storeComponent!=null){
				storeComponent.setBackground(Color.lightGray);
				storeComponent.setForeground(Color.black);
			}
			storeComponent=(Component)(e.getSource());
			((Component)(e.getSource())).setBackground(Color.darkGray);
			((Component)(e.getSource())).setForeground(Color.white);
		}
	}

	/**
	 * Changes the canvas zoom and writes the zoom factor onto the zoom-in or zoom-out button
	 * label, then revalidates the scroll pane so the new canvas size takes effect.
	 */
	private class ExtendAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == btnExtend){
				// Steps are 0.5 at or above 1.0 and 0.1 below it. Zooming in from 1.0 gives 1.5,
				// and zooming out from 1.5 gives 1.0, so the steps undo each other.
				parent.getCanvas().setExtend(parent.getCanvas().getExtend()+(parent.getCanvas().getExtend()>=1.0?0.5:0.1));
			}else if (e.getSource() == btnReduce){
				parent.getCanvas().setExtend(parent.getCanvas().getExtend()-(parent.getCanvas().getExtend()<=1.0?0.1:0.5));
			}
			// Exactly 1.0 restores both plain labels; otherwise only the button on the current
			// side of 1.0 shows a factor.
			if (parent.getCanvas().getExtend() != 1.0) {
				if (parent.getCanvas().getExtend() > 1.0){
					// The label shows the square of extend; for example extend 1.5 gives 2.25
					// shown to one decimal, and extend 0.9 on the reduce side gives 0.81.
					btnExtend.setLabel(String.format("拡大×%.1f",parent.getCanvas().getExtend()*parent.getCanvas().getExtend()));
					btnReduce.setLabel("縮小");
				}
				else {
					btnExtend.setLabel("拡大");
					btnReduce.setLabel(String.format("縮小×%.1f",parent.getCanvas().getExtend()*parent.getCanvas().getExtend()));
				}
			} else {
				btnExtend.setLabel("拡大");
				btnReduce.setLabel("縮小");
			}
			parent.getCanvasScroll().validate();
		}
	}

	/**
	 * Reads all four RGBA fields whenever a key is released in any of them, clamps each to 0..255,
	 * and applies the result to the selected colour button.
	 */
	private class ColorAction extends KeyAdapter {
		public void keyReleased(KeyEvent e) {
			try{
			int r;
			// An empty field counts as 0, so clearing a field to retype it does not throw.
			if(txtRed.getText().equals(""))
				r=0;
			else
				r=Integer.parseInt(txtRed.getText());
			int g;
			if(txtGreen.getText().equals(""))
				g=0;
			else
				g=Integer.parseInt(txtGreen.getText());
			int b;
			if(txtBlue.getText().equals(""))
				b=0;
			else
				b=Integer.parseInt(txtBlue.getText());
			int a;
			if(txtAlpha.getText().equals(""))
				a=0;
			else
				a=Integer.parseInt(txtAlpha.getText());
			// Out-of-range values are clamped and written back; for example typing 300 in red
			// rewrites the field to 255.
			if(r<0){
				r=0;
				txtRed.setText(Integer.toString(r));
			}else if(r>255){
				r=255;
				txtRed.setText(Integer.toString(r));
			}
			if(g<0){
				g=0;
				txtGreen.setText(Integer.toString(g));
			}else if(g>255){
				g=255;
				txtGreen.setText(Integer.toString(g));
			}
			if(b<0){
				b=0;
				txtBlue.setText(Integer.toString(b));
			}else if(b>255){
				b=255;
				txtBlue.setText(Integer.toString(b));
			}
			if(a<0){
				a=0;
				txtAlpha.setText(Integer.toString(a));
			}else if(a>255){
				a=255;
				txtAlpha.setText(Integer.toString(a));
			}
			// setColor recolours the selected button and the size preview; setPenColor is not
			// called here.
			setColor(new Color(r,g,b,a),selectButton);
			}catch(Exception ex){
				ex.printStackTrace();
				// Text that does not parse, such as a lone minus sign, restores all four fields
				// from the selected button's colour.
				int r=getColor(selectButton).getRed();
				int g=getColor(selectButton).getGreen();
				int b=getColor(selectButton).getBlue();
				int a=getColor(selectButton).getAlpha();
				txtRed.setText(Integer.toString(r));
				txtGreen.setText(Integer.toString(g));
				txtBlue.setText(Integer.toString(b));
				txtAlpha.setText(Integer.toString(a));
			}
		}
	}

	/**
	 * Maps the three radio choices to the pen: the first disables masking, the second enables it
	 * with false, and the third enables it with true.
	 */
	private class MaskChangeAction implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if(maskgroup.getSelectedCheckbox()==nomask)
				parent.getCanvas().getPen().setMaskDeactivate();
			else if(maskgroup.getSelectedCheckbox()==mask)
				parent.getCanvas().getPen().setMaskActivate(false);
			else if(maskgroup.getSelectedCheckbox()==antmask)
				parent.getCanvas().getPen().setMaskActivate(true);
		}
	}
	
	/**
	 * Handles clicks on added mask labels, setting that mask to the pen colour and recolouring the
	 * label.
	 */
	private class MultiMaskAction extends MouseAdapter{
		public void mouseClicked(MouseEvent e){
			Label label=(Label)e.getSource();
			// The label's position in labelMultiMask is the mask index passed to setMask and
			// getMask.
			int i=labelMultiMask.indexOf(label);
			parent.getCanvas().getPen().setMask(i,parent.getCanvas().getPen().getPenColor());
			// As with the first label, Color(int) keeps only the low 24 bits, so the label shows
			// the mask's RGB as an opaque colour.
			Color color=new Color(parent.getCanvas().getPen().getMask(i)-0x1000000);
			label.setBackground(color);
			if(color.getRed()+color.getBlue()+color.getGreen()>0x180)
				label.setForeground(Color.black);
			else
				label.setForeground(Color.white);
		}
	}
}
