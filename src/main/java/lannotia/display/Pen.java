/*
 * Draws with one current tool on the image held by a PictCanvas, then repaints the matching part
 * of that component at its zoom factor. The caller passes the ends of a drag to draw, which
 * chooses the work by PenStyle. Several styles run as two- or three-step sequences: select then
 * place, or set the curve ends and then two control points. draw advances PenStyle itself, so each
 * call relies on fields the previous call left. drawClip paints a guide for the same style
 * straight onto the component's graphics and never touches the image. When masking is on, the
 * drawing cases record protected pixels around the stroke before drawing and write them back
 * afterwards.
 */
package lannotia.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import lannotia.data.ImageSelection;

/**
* 絵をかくペンです。
*/
public class Pen
{
    /**
     * Codes PEN_FAMILY_START to PEN_FAMILY_END (0 to 49) form the freehand block, and 50 to 99 the
     * block of shapes drawn between two corners. Each block's START value equals its first member,
     * so it is not a separate style.
     */
    public static final int PEN_FAMILY_START = 0;
    public static final int PEN              = 0;
    public static final int BRUSH            = 1;
    public static final int PASTEL           = 2;
    public static final int PEN_FAMILY_END   = 49;
    
    public static final int RECT_FAMILY_START = 50;
    public static final int SQUARE            = 50;
    public static final int SQUARE_FILL       = 51;
    public static final int CIRCLE            = 52;
    public static final int CIRCLE_FILL       = 53;
    public static final int LINE              = 54;
    public static final int RECT_FAMILY_END   = 99;
    
    /**
     * MOVE_SET and COPY_SET choose a region, and MOVE and COPY place it. draw switches between the
     * two styles of each pair after every call.
     */
    public static final int TEXT      = 100;
    public static final int MOVE_SET  = 101;
    public static final int MOVE      = 102;
    public static final int COPY_SET  = 103;
    public static final int COPY      = 104;
    
    /**
     * BEZE, BEZE_SET1 and BEZE_SET2 are the three steps of one curve, taken in that order by three
     * successive draw calls.
     */
    public static final int BEZE      = 105;
    public static final int BEZE_SET1 = 106;
    public static final int BEZE_SET2 = 107;
    
    /**
     * setUpload enters UPLOAD directly. Nothing here switches to UPLOAD_SET, and draw does nothing
     * in it.
     */
    public static final int UPLOAD_SET= 108;
    public static final int UPLOAD    = 109;
    
    /**
     * MASK and ANTI_MASK are values of masktype, not pen styles. setPenStyle refuses them, and
     * MASK_RESET and GET_CANVAS too, while it accepts CLIPBOARD.
     */
    public static final int MASK      = 500;
    public static final int ANTI_MASK = 501;
    public static final int MASK_RESET= 502;
    public static final int CLIPBOARD = 503;
    
    public static final int FILL      = 999;
    
    public static final int GET_CANVAS= 1000;
    
    /**
     * Erasing styles have negative codes. ERASER and ERASE_RECT paint with the component's
     * background colour, and ERASE_CANVAS does nothing in draw.
     */
    public static final int ERASER      = -1;
    public static final int ERASE_RECT  = -2;
    public static final int ERASE_CANVAS= -3;
    
    public static final int SPOIT       = 10000;
    
    /**
     * Component whose image is drawn on. It also supplies the width and height used for clipping,
     * the zoom factor from getExtend and the on-screen graphics.
     */
    private PictCanvas Parent = null;
    /**
     * Current tool and, for the multi-step tools, the current step. draw and setUpload change it
     * without going through setPenStyle.
     */
    private int PenStyle = PEN;
    /**
     * Style to return to once an uploaded image is placed. Only setUpload sets it.
     */
    private int PriviousPenStyle = PEN;
    private int PenSize = 1;
    private Color PenColor = Color.BLACK;
    /**
     * Separate copy of the selected region. getMoveLayer fills it, and setMoveLayer clears it to
     * null after placing it.
     */
    private BufferedImage MoveLayer = null;
    private BufferedImage UploadLayer = null;
    /**
     * Selection rectangle, or the uploaded image's origin and size, in unscaled image pixels.
     * drawClip multiplies these values by the zoom factor before drawing guides.
     */
    private int MoveX = 0;
    private int MoveY = 0;
    private int MoveWidth = 0;
    private int MoveHeight = 0;
    /**
     * Curve end points and the two control points, filled step by step as draw passes through the
     * BEZE states.
     */
    private int BezeStartX = 0;
    private int BezeStartY = 0;
    private int BezeEndX = 0;
    private int BezeEndY = 0;
    private int BezeX1 = 0;
    private int BezeY1 = 0;
    private int BezeX2 = 0;
    private int BezeY2 = 0;
    /**
     * Bounding box of the last curve guide, in scaled component coordinates, returned by
     * getBezeRect.
     */
    private int BezeRectX = 0;
    private int BezeRectY = 0;
    private int BezeRectWidth = 0;
    private int BezeRectHeight = 0;
    
    /**
     * masking turns protection on. masked is the main protected colour and masks holds extra ones,
     * all kept as 24-bit RGB values without alpha.
     */
    private boolean masking = false;
    private int masked = 0xffffff;
    private List<Integer> masks = new ArrayList<Integer>();
    /**
     * With MASK the listed colours are protected from strokes. With ANTI_MASK every other colour
     * is protected instead, so a stroke only changes pixels that have a listed colour.
     */
    private int masktype = MASK;
    /**
     * onMask fills these parallel arrays with positions and the 24-bit colours to write back,
     * ending the list with an entry of -1, -1 and -1. offMask reads them up to that entry.
     */
    private int[][] maskpos = null;
    private int[] rgbs = null;

    /**
     * コンストラクタです。
     * @param PObject 描画する親
     */
    public Pen(PictCanvas PObject)
    {
        // draw, drawClip and every helper read the canvas's image, size, graphics or zoom, so a
        // null canvas fails on the first drawing call.
        Parent = PObject;
    }

    /**
     * ペンのスタイルを返します。
     * @return ペンのスタイル
     */
    public int getPenStyle()
    {
        return PenStyle;
    }

    /**
     * ペンのスタイルを設定します。
     * @param style ペンのスタイル
     */
    public void setPenStyle(int style)
    {
        // Only the listed codes are taken. Any other value, for example MASK, GET_CANVAS or 49, is
        // ignored and the current style stays.
        if (style == PEN ||
            style == BRUSH ||
            style == PASTEL ||
            style == SQUARE ||
            style == SQUARE_FILL ||
            style == CIRCLE ||
            style == CIRCLE_FILL ||
            style == LINE ||
            style == FILL ||
            style == TEXT ||
            style == ERASER ||
            style == ERASE_RECT ||
            style == ERASE_CANVAS ||
            style == MOVE ||
            style == MOVE_SET ||
            style == COPY ||
            style == COPY_SET ||
            style == BEZE ||
            style == BEZE_SET1 ||
            style == BEZE_SET2 ||
            style == SPOIT ||
            style == UPLOAD ||
            style == UPLOAD_SET ||
            style == CLIPBOARD)
        {
            PenStyle = style;
        }
        return;
    }

    /**
     * ペンの大きさを返します。
     * @return ペンの大きさ
     */
    public int getPenSize()
    {
        return PenSize;
    }

    /**
     * ペンの大きさを設定します。
     * 0や負の値は設定できません。
     * @param size ペンの大きさ
     */
    public void setPenSize(int size)
    {
        // Zero and negative sizes are ignored, so PenSize is always at least 1, starting from its
        // initial 1.
        if (size <=0)
        {
            return;
        }
        PenSize = size;
        return;
    }

    /**
     * ペンの色を返します。
     * @return ペンの色
     */
    public Color getPenColor()
    {
        return PenColor;
    }

    /**
     * ペンの色を設定します。
     * @param col ペンの色
     */
    public void setPenColor(Color col)
    {
        PenColor = col;
        return;
    }
    
    /**
     * ペンの透過色をRGBで設定します。
     * @param col 透過色
     */
    public void setMask(Color col)
    {
        // Alpha is dropped so the value can be compared with getRGB results masked the same way in
        // onMask; for example 0x80FF0000 is stored as 0xFF0000.
        masked = (col.getRGB() & 0xffffff);
    }
    
    /**
     * Returns the main protected colour as a 24-bit RGB value.
     */
    public int getMask()
    {
        return masked;
    }
    
    /**
     * 指定したペンの追加マスクをRGBで設定します。
     * @param i 設定するマスクの配列番号
     * @param col マスク色
     */
    public void setMask(int i, Color col)
    {
        // An index inside the list replaces that entry. Any other index, negative or at or past
        // the end, appends the colour at the end rather than at i.
        int color = (col.getRGB() & 0xffffff);
        if (i >= 0 && i < masks.size())
        {
            masks.set(i, color);
        }
        else
        {
            masks.add(color);
        }
    }
    
    /**
     * An index outside the list falls back to the main mask colour instead of failing.
     */
    public int getMask(int i)
    {
        if (i >= 0 && i < masks.size())
        {
            return masks.get(i);
        }
        return masked;
    }
    
    /**
     * Counts only the extra colours; the main mask colour is not included.
     */
    public int getMaskCount()
    {
        return masks.size();
    }
    
    public void deleteMask(int i)
    {
        // Removing an entry shifts later entries down by one index. An index outside the list is
        // ignored.
        if (i >= 0 && i < masks.size())
        {
            masks.remove(i);
        }
    }
    
    /**
     * Clears only the extra colours; the main mask colour set by setMask(Color) stays.
     */
    public void deleteMask()
    {
        masks.clear();
    }
    
    /**
     * マスクを有効にします。
     * @param Anti 反転マスクとして使用する
     */
    public void setMaskActivate(boolean Anti)
    {
        // Each activation sets the type afresh. setMaskDeactivate leaves masktype as it was, so
        // getMaskType still reports the last chosen type.
        masking = true;
        if (Anti)
        {
            masktype = ANTI_MASK;
        }
        else
        {
            masktype = MASK;
        }
    }
    
    public boolean getMaskActivate()
    {
        return masking;
    }
    
    public int getMaskType()
    {
        return masktype;
    }
    
    public void setMaskDeactivate()
    {
        masking = false;
    }
    
    public void setUpload(BufferedImage img)
    {
        // The image starts at the canvas origin with its own width and height, which the UPLOAD
        // guide in drawClip shows. The current style is saved so draw can return to it after
        // placing. img is read at once, so it must not be null.
        UploadLayer = img;
        MoveX = 0;
        MoveY = 0;
        MoveWidth = img.getWidth();
        MoveHeight = img.getHeight();
        
        PriviousPenStyle = PenStyle;
        PenStyle = UPLOAD;
    }
    
    /**
     * Scans every pixel of the rectangle and stores those to write back later, together with their
     * 24-bit colour. Both arrays get (width+1)*(height+1) slots, at least one more than the
     * width*height pixels scanned, so the end entry always fits; a 10 by 5 area gets 66 slots for
     * at most 50 pixels and the end entry. The rectangle must lie inside the image, because each
     * pixel is read with getRGB.
     */
    private void onMask(int x, int y, int width, int height)
    {
        //maskposをつかって透過色指定
        int cnt = 0;
        maskpos = new int[(width+1)*(height+1)][2];
        rgbs = new int[(width+1)*(height+1)];
        // In MASK mode a pixel is stored when it equals the main colour or any extra colour, and
        // the matching colour is saved so offMask restores exactly that value.
        if (masktype == MASK)
        {
            for (int i=y; i<y + height; i++)
            {
                for (int j=x; j<x + width; j++)
                {
                    if ((Parent.getImage().getRGB(j, i) & 0xffffff) != masked)
                    {
                        // The first extra colour that matches ends the search, so a colour listed
                        // twice is stored only once.
                        for (int k=0; k < masks.size(); k++)
                        {
                            if ((Parent.getImage().getRGB(j, i) & 0xffffff) == masks.get(k))
                            {
                                maskpos[cnt][0] = j;
                                maskpos[cnt][1] = i;
                                rgbs[cnt] = masks.get(k);
                                cnt++;
                                break;
                            }
                        }
                    }
                    else
                    {
                        maskpos[cnt][0] = j;
                        maskpos[cnt][1] = i;
                        rgbs[cnt] = masked;
                        cnt++;
                    }
                }
            }
            // The end entry follows the last stored pixel. A real entry can never have rgbs equal
            // to -1, since every stored colour has its alpha bits cleared.
            maskpos[cnt][0] = -1;
            maskpos[cnt][1] = -1;
            rgbs[cnt] = -1;
        }
        else if (masktype == ANTI_MASK)
        {
            // In ANTI_MASK mode the test is reversed: a pixel is stored, with its own current
            // colour, only when it matches neither the main colour nor any extra one.
            for (int i=y; i<y + height; i++)
            {
                for (int j=x; j<x + width; j++)
                {
                    boolean checked = true;
                    if ((Parent.getImage().getRGB(j, i) & 0xffffff) != masked)
                    {
                        for (int k=0; k < masks.size(); k++)
                        {
                            if ((Parent.getImage().getRGB(j, i) & 0xffffff) == masks.get(k))
                            {
                                checked = false;
                                break;
                            }
                        }
                    }
                    else
                    {
                        checked = false;
                    }
                    if (checked)
                    {
                        maskpos[cnt][0] = j;
                        maskpos[cnt][1] = i;
                        rgbs[cnt] = Parent.getImage().getRGB(j, i) & 0xffffff;
                        cnt++;
                    }
                }
            }
            maskpos[cnt][0] = -1;
            maskpos[cnt][1] = -1;
            rgbs[cnt] = -1;
        }
    }
    
    /**
     * Writes each stored colour back until the end entry, then repaints the area. Subtracting
     * 0x1000000 from a 24-bit value sets the top eight bits and so gives an opaque colour:
     * 0x00FF00 becomes 0xFF00FF00 as an int. This must run after the stroke and with the same
     * rectangle as onMask, since it reads the arrays that call built.
     */
    private void offMask(int x, int y, int width, int height)
    {
        //maskposをつかって透過色を無効化
        for (int i=0; i<maskpos.length; i++)
        {
            if (maskpos[i][0] == -1 && maskpos[i][1] == -1 && rgbs[i] == -1)
            {
                break;
            }
            Parent.getImage().setRGB(maskpos[i][0], maskpos[i][1], rgbs[i]-0x1000000);
        }
        
        // The repaint covers the mask rectangle, which holds the stroke as well, so the stroke and
        // the restored pixels appear together.
        this.repaint(x, y, width, height);
        //再描画
    }

    /**
     * 指定の位置に描画します。
     * startとendで示される範囲に、ペンのスタイルとペンの大きさ、ペンの色で描画します。
     * @param startX x軸始点
     * @param startY y軸始点
     * @param endX x軸終点
     * @param endY y軸終点
     */
    public void draw(int startX, int startY, int endX, int endY)
    {
        // For masking, the drag's bounding box is widened by PenSize on every side and by 10 more
        // on the left and top. With PenSize 3, startX 20 and endX 50, maskx becomes 7 and
        // maskwidth 46, so onMask checks columns 7 to 52.
        int maskx = 0;
        int masky = 0;
        int maskwidth = 0;
        int maskheight = 0;
        if (masking)
        {
            if (startX > endX){
                maskx = endX - PenSize - 10;
                maskwidth = startX - endX + PenSize*2 + 10;
            }
            else
            {
                maskx = startX - PenSize - 10;
                maskwidth = endX - startX + PenSize*2 + 10;
            }
            // The rectangle is clipped to 0 and to the canvas's width and height before onMask
            // reads pixels in it.
            if (maskx < 0)
            {
                maskx = 0;
            }
            if (maskx + maskwidth > Parent.getWidth())
            {
                maskwidth = Parent.getWidth() - maskx;
            }
            
            if (startY > endY){
                masky = endY - PenSize - 10;
                maskheight = startY - endY + PenSize*2 + 10;
            }
            else
            {
                masky = startY - PenSize - 10;
                maskheight = endY - startY + PenSize*2 + 10;
            }
            if (masky < 0)
            {
                masky = 0;
            }
            if (masky + maskheight > Parent.getHeight())
            {
                maskheight = Parent.getHeight() - masky;
            }
        }
        // Each drawing case wraps its helper in onMask and offMask. The protected pixels are
        // therefore read before the stroke and restored after it.
        switch (PenStyle)
        {
            case PEN:
                if (masking)
                {
                    onMask(maskx, masky, maskwidth, maskheight);
                    //透過色を有効化
                }
                drawPen(startX, startY, endX, endY);
                if (masking)
                {
                    offMask(maskx, masky, maskwidth, maskheight);
                    //透過色を無効化
                }
                break;
            // BRUSH, ERASE_CANVAS, TEXT, GET_CANVAS, SPOIT and UPLOAD_SET change nothing here.
            // Text is drawn separately by drawText.
            case BRUSH:
                break;
            case PASTEL:
                if (masking)
                {
                    onMask(maskx, masky, maskwidth, maskheight);
                    //透過色を有効化
                }
                drawPenPastel(startX, startY, endX, endY);
                if (masking)
                {
                    offMask(maskx, masky, maskwidth, maskheight);
                    //透過色を無効化
                }
                break;
            case ERASER:
                if (masking)
                {
                    onMask(maskx, masky, maskwidth, maskheight);
                    //透過色を有効化
                }
                eraser(startX, startY, endX, endY);
                if (masking)
                {
                    offMask(maskx, masky, maskwidth, maskheight);
                    //透過色を無効化
                }
                break;
            case ERASE_RECT:
                // The rectangle helpers need the top-left corner first, so a drag up or to the
                // left is swapped: (50, 30) to (10, 60) becomes (10, 30) to (50, 60).
                if (startX > endX)
                {
                    int temp = startX;
                    startX = endX;
                    endX = temp;
                }
                if (startY > endY)
                {
                    int temp = startY;
                    startY = endY;
                    endY = temp;
                }
                if (masking)
                {
                    onMask(maskx, masky, maskwidth, maskheight);
                    //透過色を有効化
                }
                eraseRect(startX, startY, endX, endY);
                if (masking)
                {
                    offMask(maskx, masky, maskwidth, maskheight);
                    //透過色を無効化
                }
                break;
            case ERASE_CANVAS:
                break;
            case TEXT:
                break;
            case SQUARE:
                if (startX > endX)
                {
                    int temp = startX;
                    startX = endX;
                    endX = temp;
                }
                if (startY > endY)
                {
                    int temp = startY;
                    startY = endY;
                    endY = temp;
                }
                if (masking)
                {
                    onMask(maskx, masky, maskwidth, maskheight);
                    //透過色を有効化
                }
                drawRect(startX, startY, endX, endY, false);
                if (masking)
                {
                    offMask(maskx, masky, maskwidth, maskheight);
                    //透過色を無効化
                }
                break;
            case SQUARE_FILL:
                if (startX > endX)
                {
                    int temp = startX;
                    startX = endX;
                    endX = temp;
                }
                if (startY > endY)
                {
                    int temp = startY;
                    startY = endY;
                    endY = temp;
                }
                if (masking)
                {
                    onMask(maskx, masky, maskwidth, maskheight);
                    //透過色を有効化
                }
                drawRect(startX, startY, endX, endY, true);
                if (masking)
                {
                    offMask(maskx, masky, maskwidth, maskheight);
                    //透過色を無効化
                }
                break;
            case CIRCLE:
                if (startX > endX)
                {
                    int temp = startX;
                    startX = endX;
                    endX = temp;
                }
                if (startY > endY)
                {
                    int temp = startY;
                    startY = endY;
                    endY = temp;
                }
                if (masking)
                {
                    onMask(maskx, masky, maskwidth, maskheight);
                    //透過色を有効化
                }
                drawCircle(startX, startY, endX, endY, false);
                if (masking)
                {
                    offMask(maskx, masky, maskwidth, maskheight);
                    //透過色を無効化
                }
                break;
            case CIRCLE_FILL:
                if (startX > endX)
                {
                    int temp = startX;
                    startX = endX;
                    endX = temp;
                }
                if (startY > endY)
                {
                    int temp = startY;
                    startY = endY;
                    endY = temp;
                }
                if (masking)
                {
                    onMask(maskx, masky, maskwidth, maskheight);
                    //透過色を有効化
                }
                drawCircle(startX, startY, endX, endY, true);
                if (masking)
                {
                    offMask(maskx, masky, maskwidth, maskheight);
                    //透過色を無効化
                }
                break;
            // Turns the two corners into left, top, width and height, after which endX and endY
            // hold the size. startX 30 with endX 10 gives startX 10 and width 20, the same as
            // startX 10 with endX 30. The size is then cut so the region ends at the canvas edge.
            case MOVE_SET:
                if (startX > endX)
                {
                    int temp = startX - endX;
                    startX = endX;
                    endX = temp;
                }
                else
                {
                    endX -= startX;
                }
                if (startX < 0)
                {
                    startX = 0;
                }
                if (startX + endX > Parent.getWidth())
                {
                    endX = Parent.getWidth() - startX;
                }
                if (startY > endY)
                {
                    int temp = startY - endY;
                    startY = endY;
                    endY = temp;
                }
                else
                {
                    endY -= startY;
                }
                if (startY < 0)
                {
                    startY = 0;
                }
                if (startY + endY > Parent.getHeight())
                {
                    endY = Parent.getHeight() - startY;
                }
                // A click without a drag selects nothing, and the style stays.
                if (endX <= 0 || endY <= 0)
                {
                    break;
                }
                // Only a non-empty selection moves on to MOVE, where the next drag places the
                // copied region.
                getMoveLayer(startX, startY, endX, endY);
                PenStyle = MOVE;
                break;
            case MOVE:
                // In this step the drag's start and end give only the offset. The style returns to
                // MOVE_SET, so the next drag makes a new selection.
                setMoveLayer(startX, startY, endX, endY, false);
                PenStyle = MOVE_SET;
                break;
            // Same steps as MOVE_SET, but the source area is left in place when the copy is
            // placed.
            case COPY_SET:
                if (startX > endX)
                {
                    int temp = startX - endX;
                    startX = endX;
                    endX = temp;
                }
                else
                {
                    endX -= startX;
                }
                if (startX < 0)
                {
                    startX = 0;
                }
                if (startX + endX > Parent.getWidth())
                {
                    endX = Parent.getWidth() - startX;
                }
                if (startY > endY)
                {
                    int temp = startY - endY;
                    startY = endY;
                    endY = temp;
                }
                else
                {
                    endY -= startY;
                }
                if (startY < 0)
                {
                    startY = 0;
                }
                if (startY + endY > Parent.getHeight())
                {
                    endY = Parent.getHeight() - startY;
                }
                // A click without a drag selects nothing, and the style stays.
                if (endX <= 0 || endY <= 0)
                {
                    break;
                }
                getMoveLayer(startX, startY, endX, endY);
                PenStyle = COPY;
                break;
            case COPY:
                setMoveLayer(startX, startY, endX, endY, true);
                PenStyle = COPY_SET;
                break;
            // In the first step the drag's ends become the curve's ends. The next two draw calls
            // use only their end point, as first and then second control point.
            case BEZE:
                setBezeLine(startX, startY, endX, endY);
                PenStyle = BEZE_SET1;
                break;
            case BEZE_SET1:
                setBezeLinePos1(endX, endY);
                PenStyle = BEZE_SET2;
                break;
            // The mask rectangle here was computed from this call's drag points.
            case BEZE_SET2:
                setBezeLinePos2(endX, endY);
                if (masking)
                {
                    onMask(maskx, masky, maskwidth, maskheight);
                    //透過色を有効化
                }
                drawBezeLine();
                if (masking)
                {
                    offMask(maskx, masky, maskwidth, maskheight);
                    //透過色を無効化
                }
                // Back to BEZE, so the next drag starts a new curve.
                PenStyle = BEZE;
                break;
            case LINE:
                if (masking)
                {
                    onMask(maskx, masky, maskwidth, maskheight);
                    //透過色を有効化
                }
                drawLine(startX, startY, endX, endY);
                if (masking)
                {
                    offMask(maskx, masky, maskwidth, maskheight);
                    //透過色を無効化
                }
                break;
            // Only the start point is used, as the seed of the fill; the end point is ignored.
            case FILL:
                if (masking)
                {
                    onMask(maskx, masky, maskwidth, maskheight);
                    //透過色を有効化
                }
                fill(startX, startY);
                if (masking)
                {
                    offMask(maskx, masky, maskwidth, maskheight);
                    //透過色を無効化
                }
                break;
            case GET_CANVAS:
                break;
            case SPOIT:
                break;
            // Places the uploaded image at its origin moved by the drag, then restores the style
            // saved by setUpload.
            case UPLOAD:
                setUploadLayer(startX, startY, endX, endY);
                PenStyle = PriviousPenStyle;
                break;
            case UPLOAD_SET:
                break;
            case CLIPBOARD:
                // Same corner-to-width conversion, clamping and empty selection as MOVE_SET.
                if (startX > endX)
                {
                    int temp = startX - endX;
                    startX = endX;
                    endX = temp;
                }
                else
                {
                    endX -= startX;
                }
                if (startX < 0)
                {
                    startX = 0;
                }
                if (startX + endX > Parent.getWidth())
                {
                    endX = Parent.getWidth() - startX;
                }
                if (startY > endY)
                {
                    int temp = startY - endY;
                    startY = endY;
                    endY = temp;
                }
                else
                {
                    endY -= startY;
                }
                if (startY < 0)
                {
                    startY = 0;
                }
                if (startY + endY > Parent.getHeight())
                {
                    endY = Parent.getHeight() - startY;
                }
                // A click without a drag selects nothing, and the style stays.
                if (endX <= 0 || endY <= 0)
                {
                    break;
                }
                // At this point endX and endY hold the width and height, as getSubimage expects.
                // The style stays CLIPBOARD, so several regions can be copied one after another.
                getRect(startX, startY, endX, endY);
                break;
            default:
                break;
        }
    }
    /**
     * Draws one segment with round caps and repaints its bounding box widened by PenSize on each
     * side. (10, 40) to (30, 20) with PenSize 4 repaints from (6, 16) with width and height 28.
     */
    private void drawPen(int startX, int startY, int endX, int endY)
    {
        Graphics2D g2 = Parent.getImage().createGraphics();
        g2.setStroke(new BasicStroke(PenSize,
            BasicStroke.CAP_ROUND, //線端の形状
            BasicStroke.JOIN_ROUND));    //交差部の形状

        g2.setColor(PenColor);
        g2.drawLine(startX, startY, endX, endY);
        repaint(((startX > endX)?endX:startX) - PenSize, ((startY > endY)?endY:startY) - PenSize, ((startX > endX)?(startX - endX):(endX - startX)) + PenSize*2, ((startY > endY)?(startY - endY):(endY - startY)) + PenSize*2);
    }

    /**
     * Same as drawPen except for the miter join setting.
     */
    private void drawPenPastel(int startX, int startY, int endX, int endY)
    {
        Graphics2D g2 = Parent.getImage().createGraphics();
        g2.setStroke(new BasicStroke(PenSize,
            BasicStroke.CAP_ROUND, //線端の形状
            BasicStroke.JOIN_MITER));    //交差部の形状

        g2.setColor(PenColor);
        g2.drawLine(startX, startY, endX, endY);
        repaint(((startX > endX)?endX:startX) - PenSize, ((startY > endY)?endY:startY) - PenSize, ((startX > endX)?(startX - endX):(endX - startX)) + PenSize*2, ((startY > endY)?(startY - endY):(endY - startY)) + PenSize*2);
    }
    
    /**
     * Expects start to be the top-left corner. The area outlined or filled is (endX - startX) by
     * (endY - startY), and the extra 1 in the repaint covers the outline, which drawRect extends
     * one pixel past the given width and height.
     */
    private void drawRect(int startX, int startY, int endX, int endY, boolean fl)
    {
        Graphics2D g2 = Parent.getImage().createGraphics();
        g2.setStroke(new BasicStroke(PenSize,
            BasicStroke.CAP_SQUARE, //線端の形状
            BasicStroke.JOIN_MITER));    //交差部の形状
        g2.setColor(PenColor);
        if (fl)
        {
            g2.fillRect(startX, startY, endX - startX, endY - startY);
        }
        else
        {
            g2.drawRect(startX, startY, endX - startX, endY - startY);
        }
        // With (10, 10) to (30, 20) and PenSize 2, the repaint starts at (8, 8) and is 25 wide and
        // 15 high.
        repaint(startX - PenSize, startY - PenSize, (endX - startX) + PenSize*2 + 1, (endY - startY) + PenSize*2 + 1);
    }
    
    /**
     * The oval fits the box from the top-left to the bottom-right corner, so the caller must order
     * the corners first, as draw does.
     */
    private void drawCircle(int startX, int startY, int endX, int endY, boolean fl)
    {
        Graphics2D g2 = Parent.getImage().createGraphics();
        g2.setStroke(new BasicStroke(PenSize,
            BasicStroke.CAP_SQUARE, //線端の形状
            BasicStroke.JOIN_ROUND));    //交差部の形状
        g2.setColor(PenColor);
        if (fl)
        {
            g2.fillOval(startX, startY, endX - startX, endY - startY);
        }
        else
        {
            g2.drawOval(startX, startY, endX - startX, endY - startY);
        }
        repaint(startX - PenSize, startY - PenSize, (endX - startX) + PenSize*2 + 1, (endY - startY) + PenSize*2 + 1);
    }
    
    /**
     * Square caps extend each end by half of PenSize past the point, and the PenSize margin in the
     * repaint covers that.
     */
    private void drawLine(int startX, int startY, int endX, int endY)
    {
        Graphics2D g2 = Parent.getImage().createGraphics();
        g2.setStroke(new BasicStroke(PenSize,
            BasicStroke.CAP_SQUARE, //線端の形状
            BasicStroke.JOIN_MITER));    //交差部の形状
        g2.setColor(PenColor);
        g2.drawLine(startX, startY, endX, endY);
        repaint(((startX > endX)?endX:startX) - PenSize, ((startY > endY)?endY:startY) - PenSize, ((startX > endX)?(startX - endX):(endX - startX)) + PenSize*2 + 1, ((startY > endY)?(startY - endY):(endY - startY)) + PenSize*2 + 1);
    }

    /**
     * Copies the region at (startX, startY) with width endX and height endY to the system
     * clipboard, wrapped in an ImageSelection.
     */
    private void getRect(int startX, int startY, int endX, int endY)
    {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        ImageSelection selection = new ImageSelection(Parent.getImage().getSubimage(startX, startY, endX, endY));
        clipboard.setContents(selection, null);
    }

    /**
     * The fill colour is the pen colour without its alpha. If the start pixel already has that
     * colour, nothing happens. Otherwise each painted pixel would still match target and would be
     * pushed again, so the loop in filling would never end.
     */
    private void fill(int x, int y)
    {
        Color c = new Color(PenColor.getRed(), PenColor.getGreen(), PenColor.getBlue());
        if (Parent.getImage().getRGB(x, y) == c.getRGB())
        {
            return;
        }
        // Pixels are drawn both on the component and into the image, so no repaint call follows
        // the fill.
        Graphics2D g = (Graphics2D)Parent.getGraphics();
        Graphics2D g2 = Parent.getImage().createGraphics();
        g.setColor(c);
        g2.setColor(c);
        filling(g, g2, x, y, Parent.getImage().getRGB(x, y));
    }
    
    /**
     * Ending depends on each painted pixel changing colour in the image, so that it no longer
     * equals target. The neighbours are only the four at left, top, right and bottom, so a gap
     * between diagonal pixels stops the fill.
     */
    private void filling(Graphics2D g, Graphics2D g2, int scanX, int scanY, int target)
    {
        // The pixels still to visit wait on a list of their own, as a call for each pixel would
        // overflow the thread's stack on a large area. Each one that still has the start pixel's
        // colour target is painted on the component's graphics g and into the image through g2,
        // and its neighbours of that colour are visited next.
        ArrayDeque<int[]> rest = new ArrayDeque<int[]>();
        rest.push(new int[]{scanX, scanY});
        while (!rest.isEmpty())
        {
            int[] pos = rest.pop();
            scanX = pos[0];
            scanY = pos[1];
            // One pixel can be pushed by two neighbours before it is painted. The second time it
            // comes off the list it no longer matches and is skipped.
            if (Parent.getImage().getRGB(scanX, scanY) != target)
            {
                continue;
            }
            g.drawLine(scanX, scanY, scanX, scanY);
            g2.drawLine(scanX, scanY, scanX, scanY);
            // The bounds checks use the canvas's width and height, so no neighbour outside them is
            // pushed.
            if (scanX > 0)
            {
                if (Parent.getImage().getRGB(scanX-1, scanY) == target)
                {
                    rest.push(new int[]{scanX-1, scanY});
                }
            }
            if (scanY > 0)
            {
                if (Parent.getImage().getRGB(scanX, scanY-1) == target)
                {
                    rest.push(new int[]{scanX, scanY-1});
                }
            }
            if (scanX < Parent.getWidth() - 1)
            {
                if (Parent.getImage().getRGB(scanX+1, scanY) == target)
                {
                    rest.push(new int[]{scanX+1, scanY});
                }
            }
            if (scanY < Parent.getHeight() - 1)
            {
                if (Parent.getImage().getRGB(scanX, scanY+1) == target)
                {
                    rest.push(new int[]{scanX, scanY+1});
                }
            }
        }
    }
    
    /**
     * 指定の位置に文字列を描画します。
     * 文字の大きさはペンの大きさ、色はペンの色を使います。
     * @param str 表示する文字列
     * @param x x軸始点
     * @param y y軸始点
     */
    public void drawText(String str, int x, int y)
    {
        // The font size is 15 plus PenSize, for example 20 for a pen of size 5. A null family name
        // gives the default logical font.
        Graphics2D g2 = Parent.getImage().createGraphics();
        g2.setFont(new Font(null, Font.PLAIN, 15+PenSize));
        g2.setColor(PenColor);
        g2.drawString(str, x, y);
        // drawString places x at the text's left and y at the baseline, so the refreshed area
        // starts at x, 15+PenSize above the baseline, and reaches the descent below it.
        repaint(x, y - 15 - PenSize, g2.getFontMetrics().stringWidth(str), 15+PenSize+g2.getFontMetrics().getDescent());
    }
    
    /**
     * Erases by drawing a round-capped line in the background colour of the component's graphics,
     * so the erased colour follows that background.
     */
    private void eraser(int startX, int startY, int endX, int endY)
    {
        Graphics2D g = (Graphics2D)Parent.getGraphics();
        Graphics2D g2 = Parent.getImage().createGraphics();
        g2.setStroke(new BasicStroke(PenSize,
            BasicStroke.CAP_ROUND, //線端の形状
            BasicStroke.JOIN_ROUND));    //交差部の形状
        g2.setColor(g.getBackground());
        g2.drawLine(startX, startY, endX, endY);
        repaint(((startX > endX)?endX:startX) - PenSize, ((startY > endY)?endY:startY) - PenSize, ((startX > endX)?(startX - endX):(endX - startX)) + PenSize*2 + 1, ((startY > endY)?(startY - endY):(endY - startY)) + PenSize*2 + 1);
    }
    
    /**
     * Fills from the top-left to the bottom-right corner with the component's background colour,
     * so the caller must order the corners first. setMoveLayer also uses it to clear a source
     * region.
     */
    private void eraseRect(int startX, int startY, int endX, int endY)
    {
        Graphics2D g = (Graphics2D)Parent.getGraphics();
        Graphics2D g2 = Parent.getImage().createGraphics();
        g2.setStroke(new BasicStroke(PenSize,
            BasicStroke.CAP_ROUND, //線端の形状
            BasicStroke.JOIN_ROUND));    //交差部の形状
        g2.setColor(g.getBackground());
        g2.fillRect(startX, startY, endX - startX, endY - startY);
        repaint(startX - PenSize, startY - PenSize, (endX - startX) + PenSize*2 + 1, (endY - startY) + PenSize*2 + 1);
    }
    
    /**
     * MOVEのレイヤーを保存します。
     * @param x 保存するImageのX座標初期位置
     * @param y 保存するImageのY座標初期位置
     * @param width 保存するImageの幅
     * @param height 保存するImageの高さ
     */
    public void getMoveLayer(int x, int y, int width, int height)
    {
        // A new image of the selection's size; the BufferedImage constructor throws for a zero or
        // negative size, and draw passes only non-empty selections. TYPE_INT_BGR has no alpha
        // channel, so the copy is opaque.
        MoveLayer = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
        Graphics2D g = MoveLayer.createGraphics();
        // Drawing into the new image copies the pixels, whereas getSubimage alone shares the
        // canvas's data, so erasing the source later leaves the copy intact.
        g.drawImage(Parent.getImage().getSubimage(x,y,width,height), 0, 0, Parent);
        MoveX = x;
        MoveY = y;
        MoveWidth = width;
        MoveHeight = height;
    }
    
    /**
     * MOVEのレイヤーを編集します。
     * @param x1 ドラッグ開始x
     * @param y1 ドラッグ開始y
     * @param x2 ドラッグ終了x
     * @param y2 ドラッグ終了y
     * @param copy コピー処理
     */
    private void setMoveLayer(int x1, int y1, int x2, int y2, boolean copy)
    {
        // The placed copy keeps the drag's offset from the source: MoveX 40 with a drag from x 100
        // to x 130 puts its left edge at 70.
        int MoveLeft = MoveX + x2 - x1;
        int MoveTop = MoveY + y2 - y1;

        if (!copy)
        {
            // For a move the source is erased before drawing, so where the copy overlaps its old
            // place it still shows in full.
            eraseRect(MoveX, MoveY, MoveX + MoveWidth, MoveY + MoveHeight);
        }
        // Drawing both on screen and into the image makes the change visible without a repaint.
        Graphics2D g = (Graphics2D)Parent.getGraphics();
        g.drawImage(MoveLayer, MoveLeft, MoveTop, Parent);
        Graphics2D g2 = Parent.getImage().createGraphics();
        g2.drawImage(MoveLayer, MoveLeft, MoveTop, Parent);
        // Cleared after placing. draw always switches back to MOVE_SET or COPY_SET here, so a new
        // selection fills it before the next placement.
        MoveLayer = null;
        //moveだけここでレイヤー編集
    }
    
    /**
     * Uses the same offset rule as setMoveLayer, but draws only into the image and erases nothing
     * at the source.
     */
    private void setUploadLayer(int x1, int y1, int x2, int y2)
    {
        int MoveLeft = MoveX + x2 - x1;
        int MoveTop = MoveY + y2 - y1;
        Graphics2D g2 = Parent.getImage().createGraphics();
        g2.drawImage(UploadLayer, MoveLeft, MoveTop, Parent);
        UploadLayer = null;
    }
    
    /**
     * Returns left, top, width and height of the selection or upload, in image pixels.
     */
    public int[] getMoveLayerPos()
    {
        int[] result = {MoveX, MoveY, MoveWidth, MoveHeight};
        return result;
    }
    
    /**
     * Stores the curve's end points. The control points keep their old values until the next two
     * steps replace them.
     */
    public void setBezeLine(int startX, int startY, int endX, int endY)
    {
        BezeStartX = startX;
        BezeStartY = startY;
        BezeEndX = endX;
        BezeEndY = endY;
    }
    
    public void setBezeLinePos1(int x, int y)
    {
        BezeX1 = x;
        BezeY1 = y;
    }
    
    public void setBezeLinePos2(int x, int y)
    {
        BezeX2 = x;
        BezeY2 = y;
    }
    
    /**
     * Samples the cubic Bézier form from start, through the two control points, to end at t = 0,
     * 0.05, ... 1. That gives 21 points joined by 20 straight segments, drawn on screen and into
     * the image. At t = 0.5 the x value is (start + 3*x1 + 3*x2 + end) / 8, so 0, 40, 80 and 120
     * give 60. The array has room for 100 points, more than the 21 used.
     */
    public void drawBezeLine()
    {
        //t=0～1の間でN分割して描画
        int[][] BezePos = new int[100][2];
        int tc = 0;
        
        // The limit 1.001 lets t reach 1 even though repeated additions of 0.05 gather rounding
        // error.
        for (double t=0; t<=1.001; t+=0.05)
        {
            //x成分
            BezePos[tc][0] = (int)(BezeStartX*(1-t)*(1-t)*(1-t)+3*BezeX1*t*(1-t)*(1-t)+3*BezeX2*t*t*(1-t)+BezeEndX*t*t*t);
            //y成分
            BezePos[tc][1] = (int)(BezeStartY*(1-t)*(1-t)*(1-t)+3*BezeY1*t*(1-t)*(1-t)+3*BezeY2*t*t*(1-t)+BezeEndY*t*t*t);
            tc++;
        }
        
        Graphics2D g = (Graphics2D)Parent.getGraphics();
        g.setStroke(new BasicStroke(PenSize,
            BasicStroke.CAP_SQUARE, //線端の形状
            BasicStroke.JOIN_MITER));    //交差部の形状
        g.setColor(PenColor);
        Graphics2D g2 = Parent.getImage().createGraphics();
        g2.setStroke(new BasicStroke(PenSize,
            BasicStroke.CAP_SQUARE, //線端の形状
            BasicStroke.JOIN_MITER));    //交差部の形状
        g2.setColor(PenColor);
        for (int i=0; i<tc-1; i++)
        {
            // When a sample has negative x, its segment starts from the mirrored x. When only the
            // next sample is negative, a single point is drawn instead of the segment.
            if (BezePos[i][0] < 0)
            {
                g.drawLine(-BezePos[i][0], BezePos[i][1], BezePos[i+1][0], BezePos[i+1][1]);
                g2.drawLine(-BezePos[i][0], BezePos[i][1], BezePos[i+1][0], BezePos[i+1][1]);
            }
            else if (BezePos[i + 1][0] < 0)
            {
                g.drawLine(BezePos[i][0], BezePos[i][1], BezePos[i][0], BezePos[i][1]);
                g2.drawLine(BezePos[i][0], BezePos[i][1], BezePos[i][0], BezePos[i][1]);
            }
            else
            {
                g.drawLine(BezePos[i][0], BezePos[i][1], BezePos[i+1][0], BezePos[i+1][1]);
                g2.drawLine(BezePos[i][0], BezePos[i][1], BezePos[i+1][0], BezePos[i+1][1]);
            }
        }
    }
    
    /**
     * The order is start x and y, end x and y, first control x and y, then second control x and y.
     */
    public int[] getBezeParam()
    {
        int[] result = new int[8];
        result[0] = BezeStartX;
        result[1] = BezeStartY;
        result[2] = BezeEndX;
        result[3] = BezeEndY;
        result[4] = BezeX1;
        result[5] = BezeY1;
        result[6] = BezeX2;
        result[7] = BezeY2;
        return result;
    }
    
    /**
     * ペンのガイド表示をします。<br />
     * ペンごとに表示を変え、ペンの大きさも考慮します。
     * @param startX x軸始点
     * @param startY y軸始点
     * @param endX x軸終点
     * @param endY y軸終点
     */
    public void drawClip(int startX, int startY, int endX, int endY)
    {
        // Arguments here are in the component's scaled coordinates, which is why stored Move and
        // Beze values are multiplied by getExtend before use.
        switch(PenStyle)
        {
            case PEN:
                // PenSize / 2 is integer division, so ceil and floor leave it as it is. With
                // PenSize 5 the guide grows by 2 on each side, a circle 4 pixels across when start
                // and end are the same point.
                drawCircleClip(startX - (int)Math.ceil(PenSize / 2),
                            startY - (int)Math.ceil(PenSize / 2),
                            endX + (int)Math.floor(PenSize / 2),
                            endY + (int)Math.floor(PenSize / 2), true);
                break;
            case BRUSH:
                break;
            case PASTEL:
                drawCircleClip(startX - (int)Math.ceil(PenSize / 2),
                            startY - (int)Math.ceil(PenSize / 2),
                            endX + (int)Math.floor(PenSize / 2),
                            endY + (int)Math.floor(PenSize / 2), true);
                break;
            case ERASER:
                drawCircleClip(startX - (int)Math.ceil(PenSize / 2),
                            startY - (int)Math.ceil(PenSize / 2),
                            endX + (int)Math.floor(PenSize / 2),
                            endY + (int)Math.floor(PenSize / 2), true);
                break;
            case TEXT:
                break;
            // Rectangle and oval guides swap corners as draw does, so a drag up or to the left
            // still shows a guide.
            case SQUARE:
                if (startX > endX)
                {
                    int temp = startX;
                    startX = endX;
                    endX = temp;
                }
                if (startY > endY)
                {
                    int temp = startY;
                    startY = endY;
                    endY = temp;
                }
                drawRectClip(startX, startY, endX, endY, false);
                break;
            case SQUARE_FILL:
                if (startX > endX)
                {
                    int temp = startX;
                    startX = endX;
                    endX = temp;
                }
                if (startY > endY)
                {
                    int temp = startY;
                    startY = endY;
                    endY = temp;
                }
                drawRectClip(startX, startY, endX, endY, true);
                break;
            case CIRCLE:
                if (startX > endX)
                {
                    int temp = startX;
                    startX = endX;
                    endX = temp;
                }
                if (startY > endY)
                {
                    int temp = startY;
                    startY = endY;
                    endY = temp;
                }
                drawCircleClip(startX, startY, endX, endY, false);
                break;
            case CIRCLE_FILL:
                if (startX > endX)
                {
                    int temp = startX;
                    startX = endX;
                    endX = temp;
                }
                if (startY > endY)
                {
                    int temp = startY;
                    startY = endY;
                    endY = temp;
                }
                drawCircleClip(startX, startY, endX, endY, true);
                break;
            case MOVE_SET:
                if (startX > endX)
                {
                    int temp = startX;
                    startX = endX;
                    endX = temp;
                }
                if (startY > endY)
                {
                    int temp = startY;
                    startY = endY;
                    endY = temp;
                }
                drawRectClip(startX, startY, endX, endY, false);
                break;
            case MOVE:
                // Two outlines: the selection where it is now, and the same size moved by the
                // drag. With extend 2 and MoveX 10, extX is 20, and a drag from x 100 to x 130
                // draws the second outline from 50.
                double extend = Parent.getExtend();
                int extX = (int)(MoveX * extend);
                int extY = (int)(MoveY * extend);
                int extWidth = (int)(MoveWidth * extend);
                int extHeight = (int)(MoveHeight * extend);
                drawRectClip(extX, extY, extX + extWidth, extY + extHeight, false);
                drawRectClip(extX + endX - startX, extY + endY - startY, extX + endX - startX + extWidth, extY + endY - startY + extHeight, false);
                break;
            case COPY_SET:
                if (startX > endX)
                {
                    int temp = startX;
                    startX = endX;
                    endX = temp;
                }
                if (startY > endY)
                {
                    int temp = startY;
                    startY = endY;
                    endY = temp;
                }
                drawRectClip(startX, startY, endX, endY, false);
                break;
            case COPY:
                double extend2 = Parent.getExtend();
                int extX2 = (int)(MoveX * extend2);
                int extY2 = (int)(MoveY * extend2);
                int extWidth2 = (int)(MoveWidth * extend2);
                int extHeight2 = (int)(MoveHeight * extend2);
                drawRectClip(extX2, extY2, extX2 + extWidth2, extY2 + extHeight2, false);
                drawRectClip(extX2 + endX - startX, extY2 + endY - startY, extX2 + endX - startX + extWidth2, extY2 + endY - startY + extHeight2, false);
                break;
            case ERASE_RECT:
                if (startX > endX)
                {
                    int temp = startX;
                    startX = endX;
                    endX = temp;
                }
                if (startY > endY)
                {
                    int temp = startY;
                    startY = endY;
                    endY = temp;
                }
                // The erase guide is filled, so it shows the whole area that will be cleared.
                drawRectClip(startX, startY, endX, endY, true);
                break;
            case BEZE:
                // Each curve step has its own preview: first the straight drag line, then the
                // curve with the mouse as the control point being chosen.
                drawBezeClip(startX, startY, endX, endY, BEZE);
                break;
            case BEZE_SET1:
                drawBezeClip(startX, startY, endX, endY, BEZE_SET1);
                break;
            case BEZE_SET2:
                drawBezeClip(startX, startY, endX, endY, BEZE_SET2);
                break;
            case LINE:
                drawLineClip(startX, startY, endX, endY);
                break;
            case FILL:
                break;
            case GET_CANVAS:
                break;
            case SPOIT:
                break;
            case UPLOAD:
                // Shows the upload's outline and the image itself at the stored origin, then a
                // second outline at the drag's offset.
                double extend3 = Parent.getExtend();
                int extX3 = (int)(MoveX * extend3);
                int extY3 = (int)(MoveY * extend3);
                int extWidth3 = (int)(MoveWidth * extend3);
                int extHeight3 = (int)(MoveHeight * extend3);
                drawRectClip(extX3, extY3, extX3 + extWidth3, extY3 + extHeight3, false);
                drawUpldClip(extX3, extY3, extWidth3, extHeight3);
                drawRectClip(extX3 + endX - startX, extY3 + endY - startY, extX3 + endX - startX + extWidth3, extY3 + endY - startY + extHeight3, false);
                break;
            case UPLOAD_SET:
                break;
            case CLIPBOARD:
                if (startX > endX)
                {
                    int temp = startX;
                    startX = endX;
                    endX = temp;
                }
                if (startY > endY)
                {
                    int temp = startY;
                    startY = endY;
                    endY = temp;
                }
                drawRectClip(startX, startY, endX, endY, false);
                break;
            
            default:
                break;
        }
    }
    
    /**
     * Guides go only onto the component's graphics, in the pen colour at alpha 64 of 255. The
     * image stays unchanged, and the next repaint of the area removes the guide.
     */
    public void drawRectClip(int startX, int startY, int endX, int endY, boolean fl)
    {
        Graphics2D g = (Graphics2D)Parent.getGraphics();
        g.setStroke(new BasicStroke(1,
            BasicStroke.CAP_SQUARE, //線端の形状
            BasicStroke.JOIN_MITER));    //交差部の形状
        g.setColor(new Color(PenColor.getRed(), PenColor.getGreen(), PenColor.getBlue(), 64));
        if (fl)
        {
            g.fillRect(startX, startY, endX - startX, endY - startY);
        }
        else
        {
            g.drawRect(startX, startY, endX - startX, endY - startY);
        }
    }
    
    /**
     * Like drawRectClip, with an oval fitted to the corners.
     */
    public void drawCircleClip(int startX, int startY, int endX, int endY, boolean fl)
    {
        Graphics2D g = (Graphics2D)Parent.getGraphics();
        g.setStroke(new BasicStroke(1,
            BasicStroke.CAP_ROUND, //線端の形状
            BasicStroke.JOIN_ROUND));    //交差部の形状
        g.setColor(new Color(PenColor.getRed(), PenColor.getGreen(), PenColor.getBlue(), 64));
        if (fl)
        {
            g.fillOval(startX, startY, endX - startX, endY - startY);
        }
        else
        {
            g.drawOval(startX, startY, endX - startX, endY - startY);
        }
    }
    
    /**
     * Unlike the rectangle and oval guides, the line guide is drawn in the opaque pen colour.
     */
    public void drawLineClip(int startX, int startY, int endX, int endY)
    {
        Graphics2D g = (Graphics2D)Parent.getGraphics();
        g.setStroke(new BasicStroke(1,
            BasicStroke.CAP_ROUND, //線端の形状
            BasicStroke.JOIN_ROUND));    //交差部の形状
        g.setColor(new Color(PenColor.getRed(), PenColor.getGreen(), PenColor.getBlue()));
            g.drawLine(startX, startY, endX, endY);
    }
    
    /**
     * For BEZE this draws the straight drag line. For BEZE_SET1 the mouse point (endX, endY) acts
     * as the first control point and the end point as the second. For BEZE_SET2 the stored first
     * control point and the mouse point are used.
     */
    public void drawBezeClip(int startX, int startY, int endX, int endY, int type)
    {
        Graphics2D g = (Graphics2D)Parent.getGraphics();
        g.setStroke(new BasicStroke(1,
            BasicStroke.CAP_ROUND, //線端の形状
            BasicStroke.JOIN_ROUND));    //交差部の形状
        g.setColor(new Color(PenColor.getRed(), PenColor.getGreen(), PenColor.getBlue()));

        if (type == BEZE)
        {
            g.drawLine(startX, startY, endX, endY);
        }
        else
        {
            //t=0～1の間でN分割して描画
            int[][] BezePos = new int[100][2];
            int tc = 0;
            
            // Stored points are in image pixels, and multiplying by getExtend converts them to the
            // mouse's coordinates; BezeStartX 50 with extend 1.5 gives 75.
            int setStartX = (int)(BezeStartX * Parent.getExtend());
            int setStartY = (int)(BezeStartY * Parent.getExtend());
            int setEndX = (int)(BezeEndX * Parent.getExtend());
            int setEndY = (int)(BezeEndY * Parent.getExtend());
            
            int setBezeX1 = (int)(BezeX1 * Parent.getExtend());
            int setBezeY1 = (int)(BezeY1 * Parent.getExtend());
            
            
            // No second control point has been chosen at this step, so the curve's end point is
            // used as the second control point.
            if (type == BEZE_SET1)
            {
                for (double t=0; t<=1.001; t+=0.05)
                {
                    //x成分
                    BezePos[tc][0] = (int)(setStartX * (1-t) * (1-t) * (1-t) + 
                                        3 * endX * t * (1-t) * (1-t) +
                                        3 * setEndX * t * t * (1-t) +
                                        setEndX * t * t * t);
                    //y成分
                    BezePos[tc][1] = (int)(setStartY * (1-t) * (1-t) * (1-t) +
                                        3 * endY * t * (1-t) * (1-t) +
                                        3 * setEndY * t * t * (1-t) +
                                        setEndY * t * t * t);
                    tc++;
                }
            }
            else if  (type == BEZE_SET2)
            {
                for (double t=0; t<=1.001; t+=0.05)
                {
                    //x成分
                    BezePos[tc][0] = (int)(setStartX * (1-t) * (1-t) * (1-t) + 
                                        3 * setBezeX1 * t * (1-t) * (1-t) +
                                        3 * endX * t * t * (1-t) +
                                        setEndX * t * t * t);
                    //y成分
                    BezePos[tc][1] = (int)(setStartY * (1-t) * (1-t) * (1-t) +
                                        3 * setBezeY1 * t * (1-t) * (1-t) +
                                        3 * endY * t * t * (1-t) +
                                        setEndY * t * t * t);
                    tc++;
                }
            }
            
            // The bounds start at 0 and only widen with each sample, so the stored rectangle
            // always includes 0 on both axes.
            int minX = 0;
            int minY = 0;
            int maxX = 0;
            int maxY = 0;
            
            for (int i=0; i<tc-1; i++)
            {
                if (BezePos[i][0] < 0)
                {
                    g.drawLine(-BezePos[i][0], BezePos[i][1], BezePos[i+1][0], BezePos[i+1][1]);
                }
                else if (BezePos[i + 1][0] < 0)
                {
                    g.drawLine(BezePos[i][0], BezePos[i][1], BezePos[i][0], BezePos[i][1]);
                }
                else
                {
                    g.drawLine(BezePos[i][0], BezePos[i][1], BezePos[i+1][0], BezePos[i+1][1]);
                }
                
                // The else branch is enough, because minX never exceeds maxX: a value below the
                // minimum cannot also be above the maximum.
                if (BezePos[i][0] < minX)
                {
                    minX = BezePos[i][0];
                }
                else if (BezePos[i][0] > maxX)
                {
                    maxX = BezePos[i][0];
                }
                if (BezePos[i+1][0] < minX)
                {
                    minX = BezePos[i+1][0];
                }
                else if (BezePos[i+1][0] > maxX)
                {
                    maxX = BezePos[i+1][0];
                }
                
                if (BezePos[i][1] < minY)
                {
                    minY = BezePos[i][1];
                }
                else if (BezePos[i][1] > maxY)
                {
                    maxY = BezePos[i][1];
                }
                if (BezePos[i+1][1] < minY)
                {
                    minY = BezePos[i+1][1];
                }
                else if (BezePos[i+1][1] > maxY)
                {
                    maxY = BezePos[i+1][1];
                }
            }
            
            // Kept for getBezeRect. The values are in scaled coordinates, like the samples they
            // come from.
            BezeRectX = minX;
            BezeRectY = minY;
            BezeRectWidth = maxX - minX;
            BezeRectHeight = maxY - minY;
        }
        
        
    }
    /**
     * Draws the uploaded image scaled to the given size, on the component only. UploadLayer must
     * be set, as setUpload does.
     */
    public void drawUpldClip(int startX, int startY, int setWidth, int setHeight)
    {
        Graphics2D g = (Graphics2D)Parent.getGraphics();
        g.drawImage(UploadLayer, startX, startY, setWidth, setHeight, Parent);
        
    }
    
    /**
     * canvas上の指定位置にある色をペンの色に設定します。
     * @param x x座標
     * @param y y座標
     */
    public void getRGBPos(int x, int y)
    {
        // Takes the pixel's RGB as the new pen colour and keeps the pen's alpha.
        PenColor = new Color((Parent.getImage().getRGB(x, y) & 0xffffff) + (PenColor.getAlpha() << 24 & 0xff000000), true);
    }
    
    /**
     * Values from the last BEZE_SET1 or BEZE_SET2 guide. Before any such guide they are all 0.
     */
    public int[] getBezeRect()
    {
        int[] result = new int[4];
        result[0] = BezeRectX;
        result[1] = BezeRectY;
        result[2] = BezeRectWidth;
        result[3] = BezeRectHeight;
        return result;
    }
    
    /**
     * Converts an image rectangle to the component's scale and pads it by one pixel on every side
     * against rounding. With extend 2, (10, 5, 20, 8) becomes (19, 9, 42, 18).
     */
    private void repaint(int x, int y, int width, int height)
    {
        double extend = Parent.getExtend();
        Parent.repaint((int)(x * extend) - 1, (int)(y * extend) - 1, (int)(width * extend) + 2, (int)(height * extend) + 2);
    }
}
