/*
 * Draws and measures strings with bitmap glyph pages, where a '/' makes the next character a
 * modifier that switches page, toggles a styled line or adds a combining glyph. Every walker
 * (drawing, measuring, clipping, skipping) decodes characters the same way through
 * decodeCharIndex, isStyleCode and getCharClass against the current page, jumping over the six hex
 * digits after each style code. Page and style flags are per instance while the three style
 * colours are static and shared. measureWidth, clipToWidth and measureFirstWords restore the page
 * they started on; drawTextAligned and parseStyleCodes leave page and styles changed for later
 * calls.
 */
import javax.microedition.lcdui.Graphics;

/**
 * RichTextRenderer - bitmap-font text renderer with inline style codes.
 *
 * A '/' introduces a modifier character: a digit selects the glyph page,
 * 'x', 'y' and 'z' followed by six hex digits toggle highlight, underline
 * and strikeout with the given colour.
 */
public final class RichTextRenderer
{
	static final byte ALIGN_CENTER 			= 0;
	static final byte ALIGN_RIGHT  			= 1;
	static final byte ALIGN_LEFT   			= 2;
	
	static final byte BASELINE_TOP    		= 0;
	static final byte BASELINE_VCENTER 		= 1;
	static final byte BASELINE_BOTTOM   	= 2;
	
	/**
	 * These match what decodeCharIndex returns for the modifiers 'x', 'y' and 'z'; they lie below
	 * -10, so no page selector (-10..-1) collides with them.
	 */
	static final int CHAR_HIGHLIGHT			= -100;
	static final int CHAR_UNDERLINE			= -101;
	static final int CHAR_STRIKEOUT			= -102;
	
	/**
	 * Static, so a colour set by one renderer's text, or cleared by any constructor, applies to
	 * every renderer.
	 */
	public static int highlightColor;
	public static int underlineColor;
	public static int strikeoutColor;
	
	/**
	 * Index into pages; a modifier '/0'..'/9' sets it to 0..9 through pc+10.
	 */
	public int currentPage;
	
	public SpriteSheet pages[];
	
	public boolean highlight;
	public boolean underline;
	public boolean strikeout;

	public int capacity;
	public int pageCount;

	public RichTextRenderer (final int capacity)
	{
		currentPage = 0;
		this.capacity = capacity;
		pageCount = 0;
		// Slots fill in order through addPage, and pageCount counts the filled ones.
		pages = new SpriteSheet[capacity];
		resetStyles ();
	}

	/**
	 * Add a new sprite sheet.
	 * @param path sprite sheet source.
	 * @return true if the sheet was added, otherwise false
	 **/
	public boolean addPage (final String path)
	{
		if (pageCount < capacity)
		{
			pages[pageCount++] = new SpriteSheet (path);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean isComplete ()
	{
		boolean complete = true;

		// Calls loadImage on every slot up to capacity, stopping at the first that reports false,
		// so every slot must have been filled by addPage before this is called.
		for (int i = 0; i < capacity; ++i)
		{
			if (!pages[i].loadImage ())
			{
				complete = false;
				break;
			}
		}

		return complete;
	}
	
	public final int getLineHeight()
	{
		return pages[currentPage].height;
	}
	private int getSpaceWidth()
	{
		return pages[currentPage].spaceWidth;
	}
	private int getBaseline()
	{
		return pages[currentPage].baseline;
	}
	private int getCharSpacing()
	{
		return pages[currentPage].charSpacing;
	}
	
	private void toggleHighlight()
	{
		highlight = !highlight;
	}
	private void toggleUnderline()
	{
		underline = !underline;
	}
	private void toggleStrikeout()
	{
		strikeout = !strikeout;
	}
	/**
	 * Also clears the static colours, so constructing any renderer resets the colours every other
	 * renderer draws with.
	 */
	private void resetStyles()
	{
	    highlight=false;
		highlightColor=0x0;
		underline=false;
		underlineColor=0x0;
		strikeout=false;
		strikeoutColor=0x0;
	}
	
	public final void drawText(final Graphics graphics, final int x, final int y, final String text)
	{
		drawTextAligned(graphics, x, y, text, ALIGN_LEFT, BASELINE_TOP);
	}
	
	public final void drawTextAligned(final Graphics graphics, int x, final int y,
			final String text, final byte textAlign, final byte baseline)
	{
		int prevc=0;
		int lift=0;
		boolean isStyle = false;
		final int tlen = text.length();
		char c;
		// Centering shifts left by half the measured width: text 12 wide drawn at x 40 starts at
		// 34. measureWidth restores currentPage, so the loop starts on the same page.
		if (textAlign == ALIGN_CENTER) 			x -= measureWidth (text) >> 1;
		else if (textAlign == ALIGN_RIGHT)      x -= measureWidth (text);
		int pc = 0, lastc=0, dx=0, dy=0;
		boolean space=false;
		for ( int i=0; i<tlen; i++)
		{
			space=false;
			lastc=0;
			pc=0;
			isStyle=false;
			if((c=text.charAt(i))==' ') space=true;
			else{ if((pc=decodeCharIndex(c,false,pages[currentPage].invB))==-1){
				// A '/' decodes to -1; the character after it is decoded again as a modifier and i
				// now points at it, so the loop increment moves past both.
				c=text.charAt(++i);
				pc=decodeCharIndex(c,true,pages[currentPage].invB);
				// A nonzero class marks a combining glyph, which is drawn over the following
				// character and adds no advance of its own.
				lastc=getCharClass(c);
				isStyle=isStyleCode(c);
			}}
			
			// The block after each catch runs either way, so a short or non-hex colour still
			// toggles the style and keeps the previous colour.
			if(isStyle)
			{
				// style code: six hex digits of colour follow
				if(pc==CHAR_HIGHLIGHT){try{ highlightColor=Integer.parseInt(text.substring(i+1,i+7),16);}catch(Exception e){}{toggleHighlight();}}
					else  if(pc==CHAR_UNDERLINE){try{ underlineColor=Integer.parseInt(text.substring(i+1,i+7),16);}catch(Exception e){}{toggleUnderline();}}
					else  if(pc==CHAR_STRIKEOUT){try{ strikeoutColor=Integer.parseInt(text.substring(i+1,i+7),16);}catch(Exception e){}{toggleStrikeout();}}
					
				// The digits sit at i+1..i+6, so adding 6 plus the loop increment lands just past
				// them.
				i+=6;
			}
			else if(pc<0){ currentPage=(pc+10); }
			else{
			// Lift raises the glyph: 0 for BASELINE_TOP, the page baseline for VCENTER and the
			// whole line height for BOTTOM, so y names the top, baseline or bottom edge.
			if(baseline==BASELINE_VCENTER)lift=getBaseline();
			else if(baseline==BASELINE_BOTTOM)lift=getLineHeight();
			// The box is drawn before the glyph so the glyph lands on top; after a combining glyph
			// none is drawn, and a combining glyph takes the width of the character after it, so
			// the pair gets one box.
			if(highlight && prevc==0)
			{ dx=space?getSpaceWidth():(lastc>0?pages[currentPage].getFrameWidth(decodeCharIndex(text.charAt(i+1),false,pages[currentPage].invB)):pages[currentPage].getFrameWidth(pc));
			  fillHighlight(graphics,x-1,y-2,dx+2,getLineHeight()+2);
			}
			
			if(!space)
				{
				if(lastc==0)
					pages[currentPage].draw(graphics,x,y-lift,pc);
				else
					pages[currentPage].drawCentered(graphics,x,y-lift,pc,lastc,decodeCharIndex(text.charAt(i+1),false,pages[currentPage].invB));
				}
			// Lines skip combining glyphs, since the partner character draws its own; the
			// underline sits 2 pixels below the baseline: y 10 with baseline 8 gives row 20.
			if(underline&&lastc==0)
			{ dx=space?getSpaceWidth():pages[currentPage].getFrameWidth(pc);
			  dy=(y+getBaseline())+2;
			  drawUnderline(graphics,x-1,y,dx+2,getLineHeight(),dy);
			}
			if(strikeout&&lastc==0){dx=space?getSpaceWidth():pages[currentPage].getFrameWidth(pc);
			  // The strikeout runs near half the baseline height: y 10 with baseline 8 gives row
			  // 15.
			  dy=y+(getBaseline()/2)+1;
			  drawStrikeout(graphics,x-1,y,dx+2,getLineHeight(),dy);
			}
			if(!space) { if(lastc==0) x+=pages[currentPage].getFrameWidth(pc)+getCharSpacing(); }
			else x+=getSpaceWidth()+getCharSpacing();
			} prevc=lastc;
		}
	}
	
	/**
	 * Each of these helpers leaves the Graphics clip set to its own rectangle, so later drawing on
	 * the same Graphics is clipped to it until the clip is set again.
	 */
	private static void fillHighlight(Graphics g,int x,int y,int w,int h)
	{
		g.setColor(highlightColor);
		g.setClip(x,y,w,h);
		g.drawRect(x,y,w,h);
		g.fillRect(x,y,w,h);
	}
	
	private static void drawUnderline(Graphics g,int x,int y,int w,int h,int line)
	{
		g.setColor(underlineColor);
		g.setClip(x,y,w,h);
		g.drawLine(x,line,x+w,line);
	}
	
	private static void drawStrikeout(Graphics g,int x,int y,int w,int h,int line)
	{
		g.setColor(strikeoutColor);
		g.setClip(x,y,w,h);
		g.drawLine(x,line,x+w,line);
	}

	
	/**
	 * Walks text as drawTextAligned does, switching pages so each glyph is measured on its own
	 * page, but ignores style colours and adds nothing for combining glyphs.
	 */
	public final int measureWidth(final String text)
	{
		final int lastpage=currentPage;
		int w=0;
		char c;
		boolean space=false,isStyle=false;
		int pc=0, lastc=0;
		int tlen=text.length();
		for ( int i=0; i<tlen; i++)
		{
			space=false;
			lastc=0;
			pc=0;
			isStyle=false;
			if((c=text.charAt(i))==' ') space=true;
			else{ if((pc=decodeCharIndex(c,false,pages[currentPage].invB))==-1){
				c=text.charAt(++i);
				pc=decodeCharIndex(c,true,pages[currentPage].invB);
				lastc=getCharClass(c);
				isStyle=isStyleCode(c);
			}}
			
			if(isStyle) i+=6;
			else if(pc<0)
			 currentPage=(pc+10);
			else{
				if(!space)
					{
					if(lastc==0)
						w+=pages[currentPage].getFrameWidth(pc)+pages[currentPage].charSpacing;
					}
				else
					w+=pages[currentPage].spaceWidth+pages[currentPage].charSpacing;
			}
		}
		// The page is restored before the final subtraction, so the trailing spacing removed is
		// that of the starting page, not of the last page used.
		currentPage=lastpage;
		// The spacing after the last glyph is not part of the width: glyphs 5 and 6 wide with
		// charSpacing 1 give 5+1+6+1-1 = 12. Empty text gives -charSpacing.
		return w-pages[currentPage].charSpacing;
	}

	/**
	 * Returns the text from the unit after the first aSkippedFirstWords units, where a unit is a
	 * glyph or a space and combining glyphs, page switches and style codes don't count: "ab c"
	 * with 2 skipped gives " c". Too few units give "". Page switches are not applied, so decoding
	 * uses the current page throughout.
	 */
	private String skipWords(final String aValue, final int aSkippedFirstWords) {
	    if (aSkippedFirstWords == 0) return aValue;

	    int offset = 0;
	    final int len = aValue.length();
	    char c;
		boolean isStyle=false;
		int pc=0, lastc=0, i;

	    for (i = 0; i < len; ++i) {
			lastc=0;
			pc=0;
			isStyle=false;
			// A space leaves pc and lastc at 0, so it counts as a unit below.
			if((c=aValue.charAt(i))==' ');
			else{ if((pc=decodeCharIndex(c,false,pages[currentPage].invB))==-1){
				c=aValue.charAt(++i);
				pc=decodeCharIndex(c,true,pages[currentPage].invB);
				lastc=getCharClass(c);
				isStyle=isStyleCode(c);
			}}

			if(isStyle) i+=6;
	        else if (pc >= 0 && (lastc==0)) {
	            if ((++offset)==(aSkippedFirstWords+1)) return aValue.substring(i);
	        }
	    }
	    return "";
	}

	/**
	 * Returns the longest prefix whose units fit in aWidth. It always keeps at least the first
	 * character, so a unit wider than aWidth still comes back; with nothing left after the skip
	 * it returns an empty string.
	 */
	public final String clipToWidth (String aValue, final int aSkippedFirstWords, final int aWidth) {
	    if (GameCanvas.isEmpty(aValue)) return aValue;
	    
	    aValue = skipWords(aValue,aSkippedFirstWords);
	    if (aValue.length() == 0) return aValue;

	    int w = 0;
	    char c;
		boolean space=false,isStyle=false;
	    final int len=aValue.length();
	    int pc=0, lastc=0, j=0;
	    final int lastpage=currentPage;
	    boolean isSkip=false;
	    
	    for (int i=0; i<len; i++)
		{
			space=false;
			lastc=0;
			pc=0;
			isStyle=false;
			isSkip=false;
			if((c=aValue.charAt(i))==' ') space=true;
			else{ if((pc=decodeCharIndex(c,false,pages[currentPage].invB))==-1){
				c=aValue.charAt(++i);
				pc=decodeCharIndex(c,true,pages[currentPage].invB);
				lastc=getCharClass(c);
				isStyle=isStyleCode(c);
			}}

			if(isStyle) i+=6;
			else if(pc<0){ currentPage=(pc+10); continue; }
			else{
			if(!space)
			{ if(lastc==0)
				{	w += pages[currentPage].getFrameWidth(pc)+pages[currentPage].charSpacing;
					isSkip=true;
				}	
			}
			else{
				w+=pages[currentPage].spaceWidth+pages[currentPage].charSpacing;
				isSkip=true;
			}
			
			}
			
	        if (isSkip) {
	            // w includes the spacing after each unit, so this test is stricter than
	            // measureWidth: glyphs 5 wide, spacing 1 and aWidth 11 give w 12 at the second
	            // glyph, and only the first is kept.
	            if (w > aWidth) break;
	            // j marks the last character of the last fitting unit; it starts at 0, which is
	            // why at least one character comes back.
	            j=i;
	        }
	    }
	    currentPage=lastpage;
	    return aValue.substring (0, j + 1);
	}
	


	/**
	 * Returns the prefix ending at the aWords-th unit after the skip, counting units as skipWords
	 * does with spaces included, or "" when there are fewer; aWords 0 never matches and also gives
	 * "".
	 */
	public final String clipToWordCount(String aValue, final int aSkippedFirstWords, final int aWords) {
	    if (GameCanvas.isEmpty(aValue)) return aValue;

	    char c;
		boolean isStyle=false;
	    int pc=0, lastc=0;
	    
	    aValue= skipWords(aValue,aSkippedFirstWords);

	    final int len=aValue.length();
	    int offset = 0;

	    for (int i = 0; i < len; ++i) {
	    	c=aValue.charAt(i);
	    	pc = 0;
            lastc = 0;
            isStyle = false;
            
	    	if(c!=' ')
            {
				pc=decodeCharIndex(c,false,pages[currentPage].invB);
	        	if(pc==-1){
	        		c=aValue.charAt(++i);
	        		pc=decodeCharIndex(c,true,pages[currentPage].invB);
	        		lastc=getCharClass(c);
	        		isStyle=isStyleCode(c);
		        }
			}

	        if (isStyle) i+=6;
	        else if (pc >= 0 && lastc==0) {
	            if (++offset==aWords)return aValue.substring(0, i + 1);
	        }
	    }

	    return "";
	}

	/**
	 * Sums the widths of the first aWords units after the skip, each with its trailing spacing,
	 * switching pages on the way and restoring the page after: glyphs 5 and 6 with spacing 1 give
	 * 13. Fewer units than aWords give the width of them all.
	 */
	public final int measureFirstWords(String aString, int aSkippedFirstWords,final int aWords)
	{
	    if (aWords == 0) return 0;

	    final int lastpage = currentPage;

	    aString = skipWords(aString,aSkippedFirstWords);

	    int w = 0;
	    char c;
		boolean space=false,isStyle=false;
	    final int len=aString.length();
	    int offset=0;
	    int pc=0, lastc=0;
	    boolean isSkip=false;
	    for (int i=0; i<len; i++){
			space=false;
			lastc=0;
			pc=0;
			isStyle=false;
			isSkip=false;

			if((c=aString.charAt(i))==' ')
			{
				space=true;
			}
			else{ if((pc=decodeCharIndex(c,false,pages[currentPage].invB))==-1){
				c=aString.charAt(++i);
				pc=decodeCharIndex(c,true,pages[currentPage].invB);
				lastc=getCharClass(c);
				isStyle=isStyleCode(c);
			}}
			
			if(isStyle)i+=6;
			else if(pc<0)currentPage=(pc+10);
			else{
				if(!space)
					{
					if(lastc==0)
						{w+=pages[currentPage].getFrameWidth(pc)+pages[currentPage].charSpacing;
					  	isSkip=true;}
					}
				else{
					w+=pages[currentPage].spaceWidth+pages[currentPage].charSpacing;
					isSkip=true;
				}
			}
			
	        if (isSkip && ++offset == aWords) break;
	    }
	    currentPage=lastpage;
	    return w;
	}

	/**
	 * Applies the style toggles, colours and page switches in text to this renderer's state by the
	 * rules drawTextAligned uses, without drawing anything.
	 */
	public final void parseStyleCodes(final String text)
	{
	    char c;
		boolean isStyle=false;
	    final int len=text.length();
	    int pc=0;
	    for (int i=0; i<len; i++){
			isStyle=false;
			pc=0;
			if((c=text.charAt(i))==' ')
			{
			}
			else{ if((pc=decodeCharIndex(c,false,pages[currentPage].invB))==-1){
				c=text.charAt(++i);
				pc=decodeCharIndex(c,true,pages[currentPage].invB);
				isStyle=isStyleCode(c);
			}}
			

			if(isStyle){
				if(pc==CHAR_HIGHLIGHT){try{ highlightColor=Integer.parseInt(text.substring(i+1,i+7),16);}catch(Exception e){}{toggleHighlight();}}
				else  if(pc==CHAR_UNDERLINE){try{ underlineColor=Integer.parseInt(text.substring(i+1,i+7),16);}catch(Exception e){}{toggleUnderline();}}
				else  if(pc==CHAR_STRIKEOUT){try{ strikeoutColor=Integer.parseInt(text.substring(i+1,i+7),16);}catch(Exception e){}{toggleStrikeout();}}
				i+=6;
			}
			else if(pc<0)currentPage=(pc+10);

	    }
	}
	
	/**
	 * Maps a character to a glyph frame index. Without the modifier flag, '/'
	 * yields -1 to mark that the next character is a modifier; with it, digits
	 * give page selectors (-10..-1) and 'x', 'y', 'z' give style codes.
	 */
	private static int decodeCharIndex(int i, final boolean modifier,final boolean rotate) {
	    // 'A'..'Z' map to 0..25, 'a'..'z' to 26..51, digits to 52..61 and the listed punctuation
	    // to fixed frames; a character not listed comes back as its own code.
	    if (!modifier) {
	    	if (i >= 65 && i <= 90) i -= 65;
	    	else if (i >= 97 && i <= 122) i -= 97 - 26;
	    	else if (i >= 48 && i <= 57) i += 52 - 48;
	    	else if (i == 47) i = -1;
	    	else if (i == 0xA1) i = 62;
	    	else if (i == 0x21) i = 63;
	    	else if (i == 0xBF) i = 64;
	    	else if (i == 0x3F) i = 65;
	    	else if (i == 0x2E) i = 66;
	    	else if (i == 0x2C) i = 67;
	    	else if (i == 0x27) i = 97;
	    	else if (i == 0x3A) i = 69;
	    	else if (i == 0x3B) i = 68;
	    	else if (i == 0x3D) i = 70;
	    	else if (i == 0x2B) i = 71;
	    	else if (i == 0x2D) i = 72;
	    	else if (i == 0x5F) i = 73;
	    	else if (i == 0x28) i = 75;
	    	else if (i == 0x29) i = 76;
	    	else if (i == 0x5B) i = 77;
	    	else if (i == 0x5D) i = 78;
	    	else if (i == 0x7B) i = 79;
	    	else if (i == 0x7D) i = 80;
	    	else if (i == 0x2A) i = 81;
	    	else if (i == 0x23) i = 82;
	    	else if (i == 0x25) i = 90;
	    	else if (i == 0x40) i = 84;
	    	else if (i == 0xBA) i = 99;
	    	else if (i == 0xAA) i = 100;
	    	else if (i == 0x3C) i = 91;
	    	else if (i == 0x3E) i = 92;
	    	else if (i == 0xC7) i = 83;
	    	else if (i == 0x24) i = 88;
	    	else if (i == 0xA9) i = 85;
	    	else if (i == 0xAE) i = 86;
	        // With rotate set, every glyph result outside 65..90 drops by 26, so 'b' gives 27 and
	        // then 1. The -1 of '/' is kept.
	        if (i >= 0 && (i < 65 || i > 90) && rotate) {
	            i -= 26;
	        }
	    }
	    else {
	        // Digits map to -10..-1: '3' gives -7, which callers turn into page 3 by adding 10.
	        if (i >= 48 && i <= 57) i -= 58;
	        else if (i == 47) i = 74;
	        else if (i == 39) i = 98;
	        else if (i == 36) i = 89;
	        else if (i == 42) i = 87;
	        else if (i == 112) i = 95;
	        else if (i == 100) i = 96;
	        else if (i == 108) i = 93;
	        else if (i == 114) i = 94;
	        else if (i == 120) i = -100;
	        else if (i == 121) i = -101;
	        else if (i == 122) i = -102;
	        else if (i == 65 || i == 97) i = 101;
	        else if (i == 69 || i == 101) i = 102;
	        else if (i == 73 || i == 105) i = 107;
	        else if (i == 79 || i == 111) i = 106;
	        else if (i == 85 || i == 117) i = 103;
	        else if (i == 78 || i == 110) i = 104;
	        else if (i == 86 || i == 118) i = 105;
	        // Only glyph indices rotate; page switches and style codes keep their values.
	        if (i >= 0 && rotate) {
	            i -= 26;
	        }
	    }
	    return i;
	}
	
	/**
	 * True for 'x', 'y' and 'z', the modifiers followed by six hex colour digits.
	 */
	private static boolean isStyleCode(final int c)
	{
		switch (c)
		{
		case 120:
		case 121:
		case 122:
			
			return true;
		    
		default:
			return false;
		}
	}
	/**
	 * Class 1 for the lowercase modifiers a, e, i, n, o, u, v, class 2 for their uppercase forms
	 * and 0 otherwise; callers treat nonzero as a combining glyph and pass the class to
	 * drawCentered.
	 */
	private static int getCharClass(final int c)
	{
		switch(c)
		{
		    case 97:
		    case 101:
		    case 105:
		    case 110:
		    case 111:
		    case 117:
		    case 118:
		        
		         return 1;
		         
		    case 65:
		    case 69:
		    case 73:
		    case 78:
		    case 79:
		    case 85:
		    case 86:
	        
		         return 2;
		}
		
		return 0;
	}
}
