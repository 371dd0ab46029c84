/*
 * A fixed-capacity keypad text box: each entry of slots holds one multi-tap table entry, handleKey
 * turns key presses into insertions, deletions, cursor moves or focus requests, and updateView
 * rebuilds text from slots, picks the visible window around the cursor and hands it to the
 * TextPager that paint draws. init must run before setText, handleKey or paint, because it
 * allocates slots and computes innerWidth. Key timing, the previous key and the active table are
 * static, so all instances share them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PanelView {

   
    public RichTextRenderer font;
    public TextPager textRenderer;
    public static int screenWidth, screenHeight;
    public boolean showCursor;

    /**
     * all raw text.
     */
    public String text;
    /**
     * text visible inside the panel.
     */
    public String visibleText;
    public int visibleStart;
    /**
     * Index into multiTapTable: 0 lower case, 1 upper case, 2 numbers.
     */
    public static byte tableIndex;
    /**
     * Set from init's language; while it is 2 the pound key cannot leave number mode.
     */
    public static byte inputMode;
    /**
     * Indexed as [table][digit][tap]; a row's position equals its keypad digit, and repeated taps
     * walk along the row, wrapping to 0.
     */
    public final static String[][][] multiTapTable =
    {
    
/** lower case    */
        {
            {" ", "0"},
            {".", ",", "¿", "?", "¡", "!", "@", "//", ":", "'", "1", "-", "_", "(", ")", "*", "#"},
            {"a", "b", "c", "2", "/aa", "/ea", "/ia", "/oa", "/ua", "ª"},
            {"d", "e", "f", "3", "/ae", "/ee", "/ie", "/oe", "/ue"},
            {"g", "h", "i", "4", "/ai", "/ei", "/ii", "/oi", "/ui"},
            {"j", "k", "l", "5"},
            {"m", "n", "/nn", "o", "6", "/ao", "/eo", "/io", "/oo", "/uo", "º"},
            {"p", "q", "r", "s", "7"},
            {"t", "u", "v", "8", "/au", "/eu", "/iu", "/ou", "/uu"},
            {"w", "x", "y", "z", "9"}
        },
        /** upper case    */
        {
            {" ", "0"},
            {".", ",", "¿", "?", "¡", "!", "@", "//", ":", "'", "1", "-", "_", "(", ")", "*", "#"},
            {"A", "B", "C", "2", "/AA", "/EA", "/IA", "/OA", "/UA", "ª"},
            {"D", "E", "F", "3", "/AE", "/EE", "/IE", "/OE", "/UE"},
            {"G", "H", "I", "4", "/AI", "/EI", "/II", "/OI", "/UI"},
            {"J", "K", "L", "5"},
            {"M", "N", "/NN", "O", "6", "/AO", "/EO", "/IO", "/OO", "/UO", "º"},
            {"P", "Q", "R", "S", "7"},
            {"T", "U", "V", "8", "/AU", "/EU", "/IU", "/OU", "/UU"},
            {"W", "X", "Y", "Z", "9"}
        },
       
        /** Number mode    */
        {
            {"0"},
            {"1"},
            {"2"},
            {"3"},
            {"4"},
            {"5"},
            {"6"},
            {"7"},
            {"8"},
            {"9"}
        }
    };

    /**
     * One entry per character position, length maxLength; "" marks an empty slot, and text is
     * always rebuilt as their concatenation.
     */
    public String[] slots;
    /**
     * x,y,width
     */
    public short x, y, width;
    /** inner width available for the text **/
    public int innerWidth;
    /** height of the rendered text block */
    public short renderedHeight;
    public short padding, verticalPadding, arcWidth, arcHeight;
    /**
     * 0 means one scrolling line that keeps the cursor in view; any other value shows the whole
     * text and no cursor.
     */
    public int scrollMode;
    /** 0 = round rect, 1 = rect */
    public int backgroundShape;
    public boolean hasBackground;
    public int backgroundColor;
    public int cursorColor;
    public int maxLength;
    public static int lastGameAction,  lastKeyCode,  previousKey;
    public static long lastKeyTime;
    /**
     * Position within the current digit's row of the active table.
     */
    public int multiTapIndex;
    /**
     * Slot index where the next character goes, kept between 0 and filledCount.
     */
    public int cursorPos;
    /**
     * Number of leading slots in use; equals slots.length when the box is full.
     */
    public int filledCount;
    public boolean canInsert = true;
    
    /**
     * Loaded once and shared; if loading fails it stays null and a 1-pixel bar is drawn instead.
     */
    public static Image markerImage;

    public PanelView(RichTextRenderer font, int w, int h) {
        this.font = font;
        textRenderer = new TextPager(this.font, 2);        
        screenWidth = w;
        screenHeight = h;
        lastKeyTime = 0;
        showCursor = false;
        try{
        	if(markerImage==null)
        		markerImage = Image.createImage("/marcador.img");
        }catch(Exception e){
        	//ignore
        }
    }

    /**
     * Resets content as well as geometry: slots is allocated before layout because
     * measureCharWidth reads its length, and clearSlots runs before updateView so that fresh null
     * entries are not joined into text as "null".
     */
    public final void init(short x, short y, short padding, short verticalPadding, short width, short arcWidth, short arcHeight,
            int scrollMode, int backgroundShape, boolean hasBackground, int backgroundColor, int cursorColor, int maxChars, byte language) {
        this.x = x;
        this.y = y;
        this.padding = padding;
        this.verticalPadding = verticalPadding;
        this.width = width;
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
        this.scrollMode = scrollMode;
        this.backgroundShape = backgroundShape;
        this.hasBackground = hasBackground;
        this.backgroundColor = backgroundColor;
        this.cursorColor = cursorColor;
        
        // Passing 2 starts in number mode and also locks it there.
        tableIndex=language;
        inputMode= language;        
        text = "";
        visibleStart = 0;
        maxLength = maxChars;
        slots = new String[maxLength];
        multiTapIndex = 0;
        cursorPos = 0;
        filledCount = 0;
        canInsert = true;
        layout();
        clearSlots();
        updateView();
    }

    /**
     * When GameCanvas.isEmpty reports the input empty, nothing changes; otherwise text is replaced
     * later by updateView's join of the filled slots.
     */
    public final void setText(String rawText) {
    	if(!GameCanvas.isEmpty(rawText)){
    		text = rawText;
    		// Slots past the new text are emptied. Cursor goes to the end of the loaded text.
    		clearSlots();
    		cursorPos = fillSlots(text);
    		visibleStart = 0;
    		filledCount =cursorPos;
    		updateView();
    	}
    }

    /**
     * A width of -1 sizes the box to fit maxLength wide characters; e.g. innerWidth 60 and padding
     * 4 give width 68.
     */
    private void layout() {
        if (width == -1) {
            /** Width defined to fits text*/
            innerWidth = measureCharWidth();
            width = (short) (innerWidth + (padding << 1));
        } else {
            innerWidth = (width - (padding << 1) );
        }
    }

    public final void centerHorizontally() {
        // E.g. screen width 176 and box width 68 give x = 54.
        x = (short) ((screenWidth - width) >> 1);
    }

    private void updateView() {
        text = joinSlots(slots);
        visibleText = "";

        if (scrollMode == 0) {
                // Moves the window start left while the filled text from it still fits, or while
                // the cursor lies before it, stopping at 0.
                while (font.measureFirstWords(text, visibleStart, filledCount - visibleStart + 1) < innerWidth || cursorPos < visibleStart) {
                	
                	visibleStart--;
            		if(visibleStart<0){
            			visibleStart=0;
            			break;
            		}            	
                }

                // Then moves the start right until the part from the start through the cursor fits
                // in innerWidth, never past filledCount.
                while (font.measureFirstWords(text, visibleStart, (cursorPos - visibleStart + 1)) > innerWidth) {
                    visibleStart++;
                    if( visibleStart> filledCount){
                    	visibleStart=filledCount;
                    	break;
                    }
                }
               
                visibleText = font.clipToWidth(text, visibleStart,innerWidth);
        } else {
                visibleText = text;
        }
        // Each line is given the font height plus vertical padding on both sides.
        textRenderer.setText(visibleText,((short)( x + padding)), y, (short) (font.getLineHeight() + (verticalPadding << 1)), (short) innerWidth,(short)-1);
        // paint uses this as the background height.
        renderedHeight = textRenderer.height;
    }

    /**
     * Concatenates all slots
     */
    private static String joinSlots(String[] slots) {
        String text = "";
        for (int i = 0; i < slots.length; i++) {
            text += slots[i];
        }
        return text;
    }

    /**
     * The clip is reset to the whole screen before filling, and the background starts
     * verticalPadding above y; the cursor needs both the showCursor argument and the field to be
     * true.
     */
    public final void paint(Graphics g, byte textAlign, boolean showCursor) {
    	if(hasBackground){
			g.setColor(backgroundColor);
			g.setClip(0,0,screenWidth,screenHeight);
			if (this.backgroundShape == 0) {
				g.fillRoundRect(x, (y - verticalPadding)
						, width, renderedHeight, arcWidth, arcHeight);
			} else if (this.backgroundShape == 1) {
				g.fillRect(x, (y - verticalPadding)
						, width, renderedHeight);
			}
		}
    	
        textRenderer.drawLines(g, textAlign);
        if (showCursor&& this.showCursor)
            paintCursor(g, textAlign);
    }

    private void paintCursor(Graphics g, byte textAlign) {
        //draw cursor
        int cursorX = 0;
        int cursorWidth = 0;

        if (scrollMode == 0) {
                switch (textAlign) {
                    case 0:
                        // Centred text adds half the spare width; e.g. innerWidth 100 with 40
                        // pixels visible adds 30 before the text up to the cursor.
                        cursorX = x + padding + ((innerWidth - font.measureWidth(visibleText)) >> 1) + font.measureFirstWords(text, visibleStart, (cursorPos - visibleStart));
                        break;
                    case 1:
                        // Right-aligned text adds all of the spare width.
                        cursorX = x + padding + (innerWidth - font.measureWidth(visibleText)) + font.measureFirstWords(text, visibleStart, (cursorPos - visibleStart));
                        break;
                    case 2:
                         cursorX =  x + padding + font.measureFirstWords(text, visibleStart, (cursorPos - visibleStart));
                        break;
                }

                cursorWidth = 1;
                if(markerImage==null){
	                GameCanvas.clipScreen();
	                g.setColor(cursorColor);
	                g.fillRect(cursorX, y - verticalPadding, cursorWidth, font.getLineHeight() + (verticalPadding << 1));
                }else{
	                // The clip keeps only a 3-pixel column starting one pixel left of cursorX.
	                g.setClip(cursorX - 1, y - verticalPadding, 3, font.getLineHeight() +
	                		(verticalPadding << 1));
	                g.drawImage(markerImage, cursorX - 1, y
	                		 - verticalPadding, Graphics.LEFT | Graphics.TOP);
                }
        }
    }

    /**
     * Handles a key press.
     * @return -1 to move backward, 1 to move forward, 0 otherwise
     */
    public final int handleKey(int keyCode, int gameAction) {
    	// -1 and 1 ask the caller to move focus.
    	int focusMove =0;
        lastKeyCode = keyCode;
        lastGameAction = gameAction;
        int digit = -1;
        // Non-digit keys leave digit at -1, which skips both the multi-tap and insertion paths.
        switch (lastKeyCode) {
            case Canvas.KEY_NUM0:
                digit = 0;
                break;
            case Canvas.KEY_NUM1:
                digit = 1;
                break;
            case Canvas.KEY_NUM2:
                digit = 2;
                break;
            case Canvas.KEY_NUM3:
                digit = 3;
                break;
            case Canvas.KEY_NUM4:
                digit = 4;
                break;
            case Canvas.KEY_NUM5:
                digit = 5;
                break;
            case Canvas.KEY_NUM6:
                digit = 6;
                break;
            case Canvas.KEY_NUM7:
                digit = 7;
                break;
            case Canvas.KEY_NUM8:
                digit = 8;
                break;
            case Canvas.KEY_NUM9:
                digit = 9;
                break;
        }


        /**next char in multi-tap*/
        if ((System.currentTimeMillis() - lastKeyTime) < 2000 && previousKey == lastKeyCode && tableIndex != 2 && digit != -1) {
            // Reached when the same digit key is pressed again within 2000 ms outside number mode;
            // e.g. lower-case key 5 has four entries, so the fifth press wraps back to the first.
            ++multiTapIndex;
            if (multiTapIndex >= multiTapTable[tableIndex][digit].length) {
                multiTapIndex = 0;
            }
        } else {
            multiTapIndex = 0;
            // A new key or a timeout overwrites previousKey, so insertChar appends instead of
            // replacing unless the key code equals this value.
            previousKey = 0xffffffbc;
            // A full box blocks new characters; only the delete key or init sets canInsert back
            // to true.
            if(filledCount == slots.length)
            	canInsert = false;
        }

        // A digit pressed while canInsert is false falls through to the game-action tests with the
        // caller's gameAction.
        if (digit != -1 && canInsert) {
            insertChar(multiTapTable[tableIndex][digit][multiTapIndex]);
            lastKeyTime = System.currentTimeMillis();//anotar tiempo para aumento automatico
            previousKey = lastKeyCode;//anotar tecla para aumento automatico
        } else if (lastGameAction == Canvas.UP ) {
            focusMove = -1;
        } else if (lastGameAction == Canvas.LEFT) {
            // Moving left past the first slot keeps the cursor at 0 and asks for the previous
            // field.
            cursorPos = cursorPos - 1;
            if (cursorPos < 0) {
                cursorPos = 0;
                focusMove = -1;
            }
        }else if (lastGameAction == Canvas.DOWN) {
             focusMove = 1;
        } else if (lastGameAction == Canvas.RIGHT) {
           
            // Moving right past the last filled slot clamps the cursor and asks for the next
            // field.
            ++cursorPos;
            if (cursorPos > this.filledCount)
            {
            	cursorPos = this.filledCount;
                focusMove = 1;
            }
        } else if (lastKeyCode== Canvas.KEY_STAR) {
            // Deletes the slot before the cursor; e.g. a,b,c with cursor 2 shifts c into slot 1,
            // clears slot 2 and leaves "ac" with cursor 1.
            if(cursorPos>0){
                //shift characters left over the deleted one
                for(int i=cursorPos-1;i<this.filledCount-1;i++){
                    if(slots[i]!=null&&i+1<slots.length&&slots[i+1]!=null)
                        slots[i]=slots[i+1];
                }
                cursorPos--;
                slots[--this.filledCount] = "";
                canInsert = true;
            }
        } else if (lastKeyCode== Canvas.KEY_POUND) {
            // Cycles 0, 1, 2, 0 and restarts multi-tap in the new table.
            if (inputMode != 2) {
                ++tableIndex;
                if (tableIndex >= 3) {
                    tableIndex = 0;
                }
            }
            multiTapIndex = 0;
        }                

        // The view is refreshed after every key, handled or not.
        updateView();
        return focusMove;
    }

    private void insertChar(String textToInsert) {
        // A repeat tap overwrites the slot just filled, before the cursor, instead of adding a
        // character.
        if ( multiTapIndex > 0 || (multiTapIndex == 0&& lastKeyCode== previousKey)) {
            slots[cursorPos - 1] = textToInsert;//replace selected letter
        } else if (multiTapIndex == 0){
            // handleKey clears canInsert once filledCount reaches slots.length, so this index
            // stays in range.
            if (cursorPos == this.filledCount) {
                slots[cursorPos] = textToInsert;
                cursorPos++;
                ++this.filledCount;
            } else if (cursorPos < this.filledCount) {
                 //shift characters right to make room
                for(int i=this.filledCount;i>cursorPos;i--){
                    if(slots[i]!=null&&i<slots.length&&slots[i]!=null)
                        slots[i]=slots[i-1];
                }
                slots[cursorPos] = textToInsert;
                cursorPos++;
                if(this.filledCount<slots.length)
                    ++this.filledCount;
            }
        }
    }

    /**
     * Entries are set to "" rather than null so that joins and the null checks in the shift loops
     * see them as empty text.
     */
    private void clearSlots() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = "";
        }
    }

    private int fillSlots(String textWithChars) {
        String textTemp ;
        int count = 0;
        for (int i = 0; i < slots.length; i++) {
            try {
                // Takes the i-th piece via clipToWordCount; the first exception ends the scan, and
                // empty pieces leave their slot as it is.
                textTemp = font.clipToWordCount(textWithChars, i, 1);
                if (!GameCanvas.isEmpty(textTemp)) {
                    slots[i] = textTemp;
                    count++;
                }
            } catch (Exception ex) {
                break;
            }
        }
        // setText uses this count as both cursorPos and filledCount.
        return count;
    }

    /**
     * Measures one "W" per slot as a wide sample; e.g. maxLength 10 measures ten of them.
     */
    private  short measureCharWidth() {
        String patron="";
        for (int i = 0; i < slots.length; i++) {
            patron +="W";
        }
        int w = font.measureWidth(patron);
        System.gc();
        return (short)w;
    }
}
