import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
    private static boolean started;
    private static boolean loaded;
    private static boolean gameActive;
    public static boolean running;
    private static long startTime;
    private ImageArchive resources;
    private static int bgIndex;
    private static boolean active;
    private static int slideSpeed;
    private static int currentLevel;
    private static int frame;
    private static int[] colorTable;
    private static boolean hidden;
    private static int hintsLeft;
    private static byte[] backgroundBytes;
    private static String cachedText;
    private static int lastTouchX;
    private static int lastTouchY;
    private static int firstWeekday;
    private static int daysInMonth;
    private static int headerId;
    private static int[] levelData2;
    private static byte[] charMap;
    private static int charIndex;
    private static int selectedColumn;
    private static int levelIndex;
    private static int progress;
    private static String charPrefix;
    private static int[][] menuItems;
    private static int[] cursorSeq;
    private static Image[] itemImages;
    private static int titleId;
    private static int bottomMargin;
    private static int lineSpacing;
    private static int cornerRadius;
    private static int menuCursor;
    private static int targetRow;
    private static int scrollOffset2;
    private static int cellWidth;
    private static int cellHeight;
    private static int altFrameHeight;
    private static int altFrameWidth;
    private static int cursorInset;
    private static int altOffsetX;
    private static int iconOffset;
    private static int cellGap;
    private static boolean faceOnly;
    private static int[] gradient;
    private static final int imageIndices[];
    private static short cellSpans[];
    private static final short keyCodes[];
    private static Graphics graphics;
    private static Image imageCache[];
    private static int itemHeight;
    private static int screenWidth;
    private static int screenHeight;
    private static int gradientStrip[];

    // Integrity check values, compared against SplashScreen.keys before each routine runs.
    public static int keyCheck0 = 58589;
    public static int keyCheck1 = 46405;
    public static int keyCheck3 = 31363;
    public static int keyCheck4 = 51964;
    public static int keyCheck5 = 64198;
    public static int keyCheck6 = 18077;
    public static int keyCheck7 = 26539;


    private void drawListPanel(int mode)
    {
        if(keyCheck5 != SplashScreen.keys[5])
            return;
        // The panel is wide enough for three cells and four margins. For example, cellWidth 40 and
        // margin 4 give 136.
        int panelW = cellWidth * 3 + bottomMargin * 4;
        if(mode == 0 || mode == 10)
            panelW = getTextWidth(getString(39)) + lineSpacing * 2;
        int panelH = itemHeight + bottomMargin * 2;
        if(mode == 1)
            panelH += cellHeight + bottomMargin;
        // menuCursor is the panel's visible height. It grows by slideSpeed up to panelH while the
        // panel is active, and shrinks while inactive. Once it reaches 0 nothing is drawn.
        if(active)
        {
            if(menuCursor < panelH)
                menuCursor += slideSpeed;
            if(menuCursor > panelH)
                menuCursor = panelH;
        } else
        if(menuCursor > 0)
            menuCursor -= slideSpeed;
        else
            return;
        int panelX = screenWidth - panelW >> 1;
        // The panel rests on the bottom edge. With screenHeight 320, menuCursor 100 and margin 4,
        // it starts at y 212.
        int panelY = screenHeight - menuCursor - bottomMargin * 2;
        int rowStep = cellHeight + bottomMargin * 2 + itemHeight;
        int colStep = cellWidth + bottomMargin;
        graphics.setColor(0xffffff);
        // The white rectangle, 2 px larger on each side, forms the border. The dark fill is then
        // clipped to the panel.
        graphics.fillRoundRect(panelX - 2, panelY - 2, panelW + 4, menuCursor + 4, cornerRadius, cornerRadius);
        graphics.setClip(panelX, panelY, panelW, menuCursor);
        graphics.setColor(0x313131);
        graphics.fillRoundRect(panelX, panelY, panelW, menuCursor, cornerRadius, cornerRadius);
        switch(mode)
        {
        case 0:
            drawTile2(39, screenWidth >> 1, panelY + bottomMargin, 17);
            break;

        case 1:
            // The vertical scroll moves bottomMargin pixels per frame toward levelIndex * rowStep
            // and is clamped so it never overshoots. targetRow only catches up once the scroll has
            // arrived.
            if(levelIndex > targetRow && levelIndex * rowStep > scrollOffset2)
            {
                scrollOffset2 += bottomMargin;
                if(scrollOffset2 > levelIndex * rowStep)
                    scrollOffset2 = levelIndex * rowStep;
            } else
            if(levelIndex < targetRow && levelIndex * rowStep < scrollOffset2)
            {
                scrollOffset2 -= bottomMargin;
                if(scrollOffset2 < levelIndex * rowStep)
                    scrollOffset2 = levelIndex * rowStep;
            } else
            {
                targetRow = levelIndex;
            }
            int row = 0;
            int rowY = panelY + bottomMargin - scrollOffset2;
            while(row < menuItems.length)
            {
                // Only rows that overlap the visible part of the panel are drawn.
                if(rowY + itemHeight > panelY && rowY < panelY + menuCursor)
                    drawTile2(menuItems[row][0], screenWidth >> 1, rowY, 17);
                if(levelIndex == row)
                    if(menuItems[row][1] > 3)
                    {
                        // A long row scrolls so that the selected cell becomes the third visible
                        // column. It moves bottomMargin pixels per frame and snaps exactly when it
                        // reaches the target.
                        int firstColumn = selectedColumn - 2;
                        if(firstColumn < 0)
                            firstColumn = 0;
                        if(firstColumn > menuItems[row][2] && firstColumn * colStep > menuItems[row][3])
                        {
                            menuItems[row][3] += bottomMargin;
                            if(firstColumn * colStep <= menuItems[row][3])
                            {
                                menuItems[row][2] = firstColumn;
                                menuItems[row][3] = firstColumn * colStep;
                            }
                        } else
                        if(selectedColumn < menuItems[row][2] && selectedColumn * colStep < menuItems[row][3])
                        {
                            menuItems[row][3] -= bottomMargin;
                            if(selectedColumn * colStep >= menuItems[row][3])
                            {
                                menuItems[row][2] = selectedColumn;
                                menuItems[row][3] = selectedColumn * colStep;
                            }
                        }
                    } else
                    {
                        menuItems[row][2] = selectedColumn;
                        // With three cells or fewer the offset is negative, which centres the
                        // cells in the three-cell panel. With one cell and colStep 44 the offset
                        // is -44, so the cell moves one step right.
                        menuItems[row][3] = -((3 - menuItems[row][1]) * colStep / 2);
                    }
                if(rowY + bottomMargin + itemHeight + cellHeight > panelY && rowY + bottomMargin + itemHeight < panelY + menuCursor)
                {
                    // Cell frames for this row are read from cursorSeq one after another, starting
                    // after the cell counts of rows 1 to row-1. For example, if rows 1 and 2 hold
                    // 4 and 2 cells, row 3 starts at index 7. A value of -2 in cursorSeq[row]
                    // marks a row that shows itemImages instead.
                    int seqIndex = 1;
                    if(cursorSeq[row] != -2)
                        for(int prev = 1; prev < row; prev++)
                            seqIndex += menuItems[prev][1];

                    for(int col = 0; col < menuItems[row][1]; col++)
                    {
                        int cellX = panelX + bottomMargin - menuItems[row][3] + colStep * col;
                        if(cellX + cellWidth > panelX && cellX < panelX + panelW)
                        {
                            if(cursorSeq[row] == -2)
                                if(itemImages != null && itemImages[col] != null)
                                {
                                    graphics.drawImage(itemImages[col], cellX + 2 + iconOffset, rowY + bottomMargin + itemHeight + 2 + iconOffset, 20);
                                    graphics.drawImage(imageCache[8], cellX + iconOffset, rowY + bottomMargin + itemHeight + iconOffset, 20);
                                } else
                                {
                                    // Placeholder animation while the item image is not available
                                    int animFrame = 0 + ((int)(System.currentTimeMillis() / 100L) & 3);
                                    drawSprite(animFrame, 2, cellX, rowY + bottomMargin + itemHeight, 20);
                                }
                            else
                                drawSprite(cursorSeq[seqIndex++], 0, cellX, rowY + bottomMargin + itemHeight, 20);
                            if(row == levelIndex && col == selectedColumn)
                                graphics.drawImage(imageCache[7], cellX + cursorInset, rowY + bottomMargin + itemHeight + cursorInset, 20);
                        }
                    }

                }
                rowY += rowStep;
                row++;
            }
            break;

        case 10:
            drawTile2(headerId, screenWidth >> 1, panelY + bottomMargin, 17);
            break;
        }
    }

    private void drawOptionPanel(int mode)
    {
        if(keyCheck7 != SplashScreen.keys[7])
            return;
        int rowH = itemHeight + lineSpacing;
        // The panel takes two thirds of the screen width, so 240 px gives 160.
        int panelW = (screenWidth / 3) * 2;
        int panelH = itemHeight + bottomMargin * 3;
        if(mode == 2)
            panelH += lineSpacing + rowH * menuItems.length;
        else
        if(mode == 9)
            panelH += lineSpacing + rowH * 2;
        else
        if(mode == 7)
            panelH += 120 - bottomMargin;
        else
            panelH += lineSpacing * 2 + itemHeight;
        if(active)
        {
            if(menuCursor < panelH)
                menuCursor += slideSpeed;
            if(menuCursor > panelH)
                menuCursor = panelH;
        } else
        if(menuCursor > 0)
            menuCursor -= slideSpeed;
        else
            return;
        int panelX = (screenWidth - panelW) >> 1;
        int panelY = screenHeight - menuCursor - bottomMargin * 2;
        graphics.setColor(0xffffff);
        graphics.fillRoundRect(panelX - 2, panelY - 2, panelW + 4, menuCursor + 4, cornerRadius, cornerRadius);
        graphics.setClip(panelX, panelY, panelW, menuCursor);
        graphics.setColor(0x313131);
        graphics.fillRoundRect(panelX, panelY, panelW, menuCursor, cornerRadius, cornerRadius);
        int y = panelY + bottomMargin;
        if(mode == 6)
            drawTextAligned((new StringBuffer()).append(getString(titleId)).append(" (").append(progress).append(")").toString(), screenWidth >> 1, y, 17);
        else
            drawTile2(titleId, screenWidth >> 1, y, 17);
        if(mode != 7)
        {
            y += itemHeight + bottomMargin;
            graphics.setColor(0);
            graphics.fillRoundRect(panelX + bottomMargin, y, panelW - (bottomMargin << 1), menuCursor - (bottomMargin * 3 + itemHeight), cornerRadius, cornerRadius);
        }
        // This returns while the panel is still too short to show the inner box. It also avoids a
        // clip with zero or negative height.
        if(menuCursor - (bottomMargin * 3 + itemHeight) < 2)
            return;
        graphics.setClip(panelX + bottomMargin, y, panelW - (bottomMargin << 1), menuCursor - (bottomMargin * 3 + itemHeight));
        y += lineSpacing;
        switch(mode)
        {
        case 2:
            int item = 0;
            for(int itemY = y; item < menuItems.length; itemY += rowH)
            {
                if(levelIndex == item)
                {
                    graphics.setColor(0xeead12);
                    graphics.fillRoundRect(panelX + bottomMargin * 2, itemY - 4, panelW - bottomMargin * 4, itemHeight + 8, cornerRadius, cornerRadius);
                    graphics.setColor(0x313131);
                    graphics.fillRoundRect(panelX + bottomMargin * 2 + 2, itemY - 2, panelW - bottomMargin * 4 - 4, itemHeight + 4, cornerRadius, cornerRadius);
                }
                drawTile2(menuItems[item][0], screenWidth >> 1, itemY, 17);
                item++;
            }

            break;

        case 9:
            int option = 0;
            for(int optionY = y; option < 2; optionY += rowH)
            {
                if(levelIndex == option)
                {
                    graphics.setColor(0xeead12);
                    graphics.fillRoundRect(panelX + bottomMargin * 2, optionY - 4, panelW - bottomMargin * 4, itemHeight + 8, cornerRadius, cornerRadius);
                    graphics.setColor(0x313131);
                    graphics.fillRoundRect(panelX + bottomMargin * 2 + 2, optionY - 2, panelW - bottomMargin * 4 - 4, itemHeight + 4, cornerRadius, cornerRadius);
                }
                drawTile2(70 + option, screenWidth >> 1, optionY, 17);
                option++;
            }

            break;

        case 4:
            int colorIndex = 0;
            // Each levelData2 entry becomes one vertical line one pixel wide, so the strip is
            // levelData2.length pixels wide.
            for(int lineX = panelX + bottomMargin * 2; colorIndex < levelData2.length; lineX++)
            {
                graphics.setColor(levelData2[colorIndex]);
                graphics.drawLine(lineX, y, lineX, y + itemHeight);
                colorIndex++;
            }

            // fall through: the slider knob is drawn over the color strip
        case 3:
        case 6:
            graphics.setColor(0xeead12);
            // Progress 0..100 is mapped onto the track minus the knob width. For panelW 160,
            // margin 4, lineSpacing 6 and progress 50, the knob is at (160 - 16 - 6) * 50 / 100 =
            // 69.
            int knobX = (panelW - bottomMargin * 4 - lineSpacing) * progress / 100;
            graphics.fillRect(panelX + bottomMargin * 2 + knobX, y - 4, lineSpacing, itemHeight + 8);
            break;

        case 5:
            // charMap holds characters offset by 33, so a stored 0 shows as '!'.
            String text = (new StringBuffer()).append(charPrefix).append((char)(charMap[charIndex] + 33)).toString();
            int fieldW = panelW - (bottomMargin << 2);
            int fieldX = panelX + (bottomMargin << 1);
            int textW = getTextWidth(text);
            int halfCharW = getTextWidth((new StringBuffer()).append("").append((char)(charMap[charIndex] + 33)).toString()) >> 1;
            graphics.setClip(fieldX, graphics.getClipY(), fieldW, graphics.getClipHeight());
            // When the text is too wide it is right-aligned, so the character being edited stays
            // visible at the end.
            if(textW < fieldW)
                drawTextAligned(text, fieldX, y, 20);
            else
                drawTextAligned(text, fieldX + fieldW, y, 24);
            // Blinking arrows above and below the character being edited
            if(System.currentTimeMillis() % 500L > 250L)
            {
                graphics.setColor(0xeead12);
                // The caret is centred on the last character, at the text end or at the field edge
                // when clipped.
                int caretX = fieldX - halfCharW + (textW < fieldW ? textW : fieldW);
                for(int k = 0; k < lineSpacing - 2; k++)
                {
                    // Each pass widens both triangles by one pixel. The upper one points up and
                    // the lower one points down, away from the text.
                    graphics.drawLine(caretX - k, (y - lineSpacing) + k, caretX + k, (y - lineSpacing) + k);
                    graphics.drawLine(caretX - k, ((y + itemHeight) + lineSpacing) - 1 - k, caretX + k, ((y + itemHeight) + lineSpacing) - 1 - k);
                }

            }
            break;

        case 8:
            drawTextAligned(cachedText, screenWidth >> 1, y, 17);
            break;
        }
    }

    private int drawDialogFrame(int extraHeight)
    {
        if(keyCheck6 != SplashScreen.keys[6])
            return 0;
        // The frame is inset 18 px on each side and centred vertically.
        int frameW = screenWidth - 36;
        int frameH = itemHeight + lineSpacing * 3 + bottomMargin * 2 + extraHeight;
        int frameX = (screenWidth - frameW) >> 1;
        int frameY = (screenHeight - frameH) >> 1;
        graphics.setColor(0xffffff);
        graphics.fillRoundRect(frameX - 2, frameY - 2, frameW + 4, frameH + 4, cornerRadius, cornerRadius);
        graphics.setClip(frameX, frameY, frameW, frameH);
        graphics.setColor(0x313131);
        graphics.fillRoundRect(frameX, frameY, frameW, frameH, cornerRadius, cornerRadius);
        int y = frameY + bottomMargin;
        drawTile2(titleId, screenWidth >> 1, y, 17);
        y += itemHeight + bottomMargin;
        graphics.setColor(0);
        graphics.fillRoundRect(frameX + bottomMargin, y, frameW - (bottomMargin << 1), frameH - (bottomMargin * 3 + itemHeight), cornerRadius, cornerRadius);
        y += lineSpacing;
        // This returns the y of the first content line, or 0 when the frame was not drawn.
        return y;
    }

    private void loadFrameSizes()
    {
        if(keyCheck1 != SplashScreen.keys[1])
            return;
        resources.setCacheRange(11, 15);
        loadImage(4);
        loadImage(5);
        loadImage(6);
        loadImage(7);
        loadImage(8);
        resources.clearCache();
        // Each sheet is a 4 x 4 grid, so one cell is a quarter of the image. Sizes are read only
        // after images 4 to 8 have been loaded.
        cellWidth = imageCache[4].getWidth() / 4;
        altFrameWidth = imageCache[6].getWidth() / 4;
        cellHeight = imageCache[4].getHeight() / 4;
        // Image 5 may be absent, and then sheet 1 frames have zero height.
        if(imageCache[5] != null)
            altFrameHeight = imageCache[5].getHeight() / 4;
        else
            altFrameHeight = 0;
        cursorInset = (cellWidth - imageCache[7].getWidth()) >> 1;
        altOffsetX = (cellWidth - altFrameWidth) >> 1;
        iconOffset = (cellWidth - imageCache[8].getWidth()) >> 1;
        // This is the gap for four cells with five equal spaces. A 240 px screen with 40 px cells
        // gives 80 / 5 = 16.
        cellGap = (screenWidth - cellWidth * 4) / 5;
    }

    private void loadFrameImages()
    {
        if(keyCheck0 != SplashScreen.keys[0])
            return;
        clearImage(4);
        clearImage(5);
        clearImage(6);
        clearImage(7);
        clearImage(8);
    }

    // Draws one frame of a 4x4 sprite sheet, clipped to the current clip rectangle.
    private void drawSprite(int frameIndex, int sheet, int x, int y, int anchor)
    {
        if(keyCheck4 != SplashScreen.keys[4])
            return;
        if(frameIndex < 0 || frameIndex >= 20)
            return;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Sheet 2 uses the alternate width but the normal height, and sheet 1 uses the reverse.
        int width = sheet != 2 ? cellWidth : altFrameWidth;
        int height = sheet != 1 ? cellHeight : altFrameHeight;
        if(sheet == 2)
        {
            x += altOffsetX;
            y += altOffsetX;
        }
        // These bits are the MIDP anchors HCENTER, VCENTER, RIGHT and BOTTOM. LEFT and TOP need no
        // shift.
        if((anchor & 1) == 1)
            x -= width >> 1;
        if((anchor & 2) == 2)
            y -= height >> 1;
        if((anchor & 8) == 8)
            x -= width;
        if((anchor & 0x20) == 32)
            y -= height;
        if(x + width >= clipX && y + height >= clipY && x < clipX + clipWidth && y < clipY + clipHeight)
        {
            int drawX = x;
            int drawY = y;
            if(x < clipX)
            {
                drawX = clipX;
                width -= clipX - x;
            }
            if(y < clipY)
            {
                drawY = clipY;
                height -= clipY - y;
            }
            if(drawX + width > clipX + clipWidth)
                width = (clipX + clipWidth) - drawX;
            if(drawY + height > clipY + clipHeight)
                height = (clipY + clipHeight) - drawY;
            // The caller's clip is intersected with the frame rectangle and then restored
            // afterwards. Callers rely on their panel clip surviving this call.
            graphics.setClip(drawX, drawY, width, height);
            // The whole sheet is drawn shifted so the wanted frame lands at x, y, and the clip
            // exposes only that cell. For example, frame 6 is column 2, row 1, so the sheet is
            // drawn at x - 2 * cellWidth, y - cellHeight.
            graphics.drawImage(imageCache[sheet != 0 ? sheet != 1 ? 6 : 5 : 4], x - (frameIndex % 4) * (sheet != 2 ? cellWidth : altFrameWidth), y - (frameIndex / 4) * (sheet != 1 ? cellHeight : altFrameHeight), 20);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private void drawSpinner()
    {
        if(keyCheck3 != SplashScreen.keys[3])
            return;
        if(faceOnly)
        {
            int size = screenWidth / 8;
            int offsetStep = (int)((System.currentTimeMillis() / 100L) % 12L);
            int ovalX = screenWidth - size - 16;
            int ovalY = screenHeight - size - 16;
            graphics.setColor(0xffffff);
            graphics.fillRoundRect(ovalX - 2, ovalY - 2, size + 4, size + 4, 8, 8);
            graphics.setColor(0x313131);
            graphics.fillRoundRect(ovalX, ovalY, size, size, 8, 8);
            for(int spoke = 0; spoke < 12; spoke++)
            {
                graphics.setColor(gradientStrip[spoke]);
                // There are 12 spokes, 30 degrees apart and 15 degrees wide. The start angle drops
                // by one spoke every 100 ms, so the ring turns clockwise once every 1.2 s.
                // gradientStrip needs 12 entries.
                graphics.fillArc(ovalX + 2, ovalY + 2, size - 4, size - 4, 360 - (spoke + offsetStep) * 30, 15);
            }
            graphics.setColor(0x313131);
            // The centre is filled again to leave only the outer part of the spokes.
            graphics.fillArc(ovalX + (size >> 2), ovalY + (size >> 2), size >> 1, size >> 1, 0, 360);
        }
    }

    // Shuffles the bytes by repeatedly moving a randomly chosen byte to the end.
    private void reverseBytes(byte data[])
    {
        if(keyCheck4 != SplashScreen.keys[4])
            return;
        for(int n = 0; n < data.length; n++)
        {
            // Bytes already moved sit at the end, so each pick comes from the leading data.length
            // - n bytes. An empty array is left unchanged.
            int pick = randomBelow(data.length - n);
            byte picked = data[pick];
            System.arraycopy(data, pick + 1, data, pick, data.length - pick - 1);
            data[data.length - 1] = picked;
        }
    }

    private void drawRadialRings(Graphics g, int total, int centerX, int centerY)
    {
        if(keyCheck1 != SplashScreen.keys[1])
            return;
        int size = total;
        int radius = size / 2;
        int shrink = size / 6;
        // The per-step shrink is in 8.8 fixed point. For total 60 the radius is 30 and shrink is
        // (20 << 8) / 60 = 85, so the corner offset ends near 10 px while the diameter falls to 1.
        // The smaller circles therefore sit up and left of the centre.
        shrink = (radius - shrink << 8) / total;
        // colorPos >> 8 stays below 100 for every step, so gradient needs at least 100 entries.
        int colorStep = 25600 / total;
        // Radius in 8.8 fixed point
        int fixedRadius = radius << 8;
        for(int colorPos = 0; size > 0; colorPos += colorStep)
        {
            int color = gradient[colorPos >> 8];
            g.setColor(color);
            g.fillArc(centerX - (fixedRadius >> 8), centerY - (fixedRadius >> 8), size, size, 0, 360);
            fixedRadius -= shrink;
            size--;
        }

    }

    private Image getSpriteImage(int index)
    {
        if(keyCheck0 != SplashScreen.keys[0])
            return null;
        // index % 3 picks the archive entry and index / 3 picks the frame. For example, index 7
        // gives imageIndices[1], frame 2.
        return resources.getFrame(imageIndices[index % 3], index / 3);
    }

    private static void resetTransform()
    {
        if(keyCheck5 != SplashScreen.keys[5])
            return;
        // All nine values return to 256 except index 3, which is 0.
        cellSpans[8] = 256;
        cellSpans[7] = 256;
        cellSpans[6] = 256;
        cellSpans[3] = 0;
        cellSpans[4] = 256;
        cellSpans[5] = 256;
        cellSpans[0] = 256;
        cellSpans[1] = 256;
        cellSpans[2] = 256;
    }

    private void loadTransform(int index)
    {
        if(keyCheck0 != SplashScreen.keys[0])
            return;
        // A negative index keeps the values already in cellSpans.
        if(index < 0)
            return;
        // Each transform is nine consecutive keyCodes entries, so index 2 reads entries 18 to 26.
        int pos = index * 9;
        cellSpans[0] = keyCodes[pos++];
        cellSpans[1] = keyCodes[pos++];
        cellSpans[2] = keyCodes[pos++];
        cellSpans[3] = keyCodes[pos++];
        cellSpans[4] = keyCodes[pos++];
        cellSpans[5] = keyCodes[pos++];
        cellSpans[6] = keyCodes[pos++];
        cellSpans[7] = keyCodes[pos++];
        cellSpans[8] = keyCodes[pos++];
    }

    private Image getTransformedImage(int imageId, int transform)
    {
        if(keyCheck3 != SplashScreen.keys[3])
            return null;
        // A negative transform leaves cellSpans as last set, and the image is built with those
        // values.
        loadTransform(transform);
        Image image = buildAdjustedImage(imageId);
        return image;
    }
}
