/*
 * Lays out and draws a vertical list of rounded text boxes from a static table of localized
 * strings, with optional scrolling. layout works out how many rows fit, centres them and sets up a
 * ScrollBar. navigate moves the selection with wrap-around, keeps the visible window around it and
 * re-measures the box width, and paint draws the visible rows. Selection, menu type, language,
 * font and screen size are static, so every Menu shares them. The constructor must run before
 * layout, which reads the font and screen size.
 */
import javax.microedition.lcdui.Graphics;

public final class Menu {

    public static short screenWidth;

    public static short screenHeight;

    public short topMargin;

    public short bottomMargin;
    public ScrollBar displayBar;

    public int horizontalPadding;

    public int verticalPadding;

    public int selectedColor;

    public int itemColor;

    public int itemWidth;

    public short arcWidth;

    public short arcHeight;
    /**
     * Half the vertical space left after the margins and visible rows, so the rows sit centred
     * between the margins.
     */
    public int centerGap;

    public boolean scrollable;

    /**
     * Index of the first visible item.
     */
    public int displayStart;

    public int numDisplayed;

    /**
     * Vertical offset of each box within its row, centring a box one line tall plus two vertical
     * paddings.
     */
    public int boxInset;

    public static RichTextRenderer font;

    public static int centerX;

    public static int startY;

    public static int itemHeight;

    public static int selected;

    public static int menuType;

    public static byte language;

    /**
     * Indexed [language][menu type][item]; languages follow the order of the names in menu type 0,
     * which is the same list in every language.
     */
    public static final String[][][] texts;

    public Menu(RichTextRenderer renderer, short width, short height) {
        font = renderer;
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * firstIndex is both the initial selection and the first visible index; items before it
     * are never shown.
     */
    public final void layout(int itemCenterX, int itemHgt, int horizPadding, int vertPadding, short topMrgn, short bottomMrgn, int selectedColor, int itemColor, int menuTypeIndex, int firstIndex, byte langIndex, short cornerArcW, short cornerArcH) {
        centerX = itemCenterX;
        itemHeight = itemHgt;
        menuType = menuTypeIndex;
        selected = firstIndex;
        language = langIndex;
        this.horizontalPadding = horizPadding;
        this.verticalPadding = vertPadding;
        this.selectedColor = selectedColor;
        this.itemColor = itemColor;
        this.topMargin = topMrgn;
        this.bottomMargin = bottomMrgn;
        this.arcWidth = cornerArcW;
        this.arcHeight = cornerArcH;
        int availableHeight = screenHeight - (this.topMargin + this.bottomMargin);
        // Visible count starts as every item from firstIndex on.
        this.numDisplayed = texts[language][menuType].length - selected;
        // Example: screen height 208 with margins of 20 and 20 leaves 168; at item height 30,
        // seven items need 210, so five rows show (150 px) and centerGap is (168 - 150) >> 1 = 9.
        if (this.numDisplayed * itemHeight > availableHeight) {
            this.scrollable = true;
            this.displayStart = firstIndex;
            this.numDisplayed = availableHeight / itemHeight;
            this.centerGap = (screenHeight - (this.topMargin + this.bottomMargin + (this.numDisplayed * itemHeight))) >> 1;
        } else {
            this.scrollable = false;
            this.displayStart = firstIndex;
            this.centerGap = (screenHeight - (this.topMargin + this.bottomMargin + (this.numDisplayed * itemHeight))) >> 1;
        }
        startY = this.topMargin + this.centerGap;
        // The bar starts at startY, sits 6 px from the right edge and spans the height between the
        // centred gaps, which is the visible rows plus any odd leftover pixel. Its fields are
        // static, so this replaces any earlier bar's geometry.
        this.displayBar = new ScrollBar((short) ((screenWidth - 5) - 1), (short) startY, (short) 5, (short) (screenHeight - (this.topMargin + (this.centerGap << 1) + this.bottomMargin)), (short) 1, (short) 1, (short) 1, 16711680, 16711680, 16711680);
        if (this.scrollable) {
            updateScrollBar(firstIndex);
        }
        measure();
        // Shift binds more loosely than subtraction, so the whole difference is halved. Example:
        // item height 24, line height 12 and padding 3 give (24 - 18) >> 1 = 3.
        this.boxInset = itemHeight - (font.getLineHeight() + (this.verticalPadding << 1)) >> 1;
    }

    /**
     * Must run after displayStart and numDisplayed are set; the width covers only the visible
     * items, so it can change as the list scrolls.
     */
    public final void measure() {
        this.itemWidth = measureWidest(this.displayStart, this.numDisplayed, this.horizontalPadding);
    }

    // Width of the widest item in the range, plus padding on both sides
    private int measureWidest(int first, int count, int padding) {
        int widest = 0;
        for (int index = first; index < first + count; index++) {
            String text = itemText(index);
            int stringWidth = font.measureWidth(text);
            if (stringWidth > widest) {
                widest = stringWidth;
            }
        }
        return (padding << 1) + widest;
    }

    public static void setLanguage(byte langIndex) {
        language = langIndex;
    }

    /**
     * Direction 2 moves the selection up and 3 moves it down, while other values only re-measure;
     * minIndex is the lowest selectable item, and moving past either end wraps to the other.
     */
    public final void navigate(int direction, int minIndex) {
        if (direction == 2) {
            if (selected > minIndex) {
                selected--;
                if (this.scrollable && selected < this.displayStart) {
                    this.displayStart--;
                }
            } else {
                selected = texts[language][menuType].length - 1;
                if (this.scrollable) {
                    // Wrapping to the last item shows the final page. Example: with ten items and
                    // seven visible, the selection becomes 9 and the window starts at 3.
                    this.displayStart = selected - this.numDisplayed + 1;
                }
            }
        } else if (direction == 3) {
            if (selected < texts[language][menuType].length - 1) {
                selected++;
                // The window slides by one item only when the selection leaves it.
                if (this.scrollable && selected - this.displayStart >= this.numDisplayed) {
                    this.displayStart++;
                }
            } else {
                selected = minIndex;
                if (this.scrollable) {
                    this.displayStart = minIndex;
                }
            }
        }
        this.itemWidth = measureWidest(this.displayStart, this.numDisplayed, this.horizontalPadding);
        if (this.scrollable) {
            updateScrollBar(minIndex);
        }
    }

    private void updateScrollBar(int minIndex) {
        // Percentages count the items from minIndex on, truncated. Example: ten items, minIndex 0
        // and a window at 3 showing 7 give setProgress(30, 70).
        int length = texts[language][menuType].length - minIndex;
        ScrollBar.setProgress(((this.displayStart - minIndex) * 100) / length, (this.numDisplayed * 100) / length);
    }

    /**
     * Draws rows displayStart to displayStart + numDisplayed - 1; the selected row uses
     * selectedColor and font page 1 and the others page 0, and the page goes back to 0 after the
     * loop.
     */
    public final void paint(Graphics graphics) {
        int i = 0;
        while (i < this.numDisplayed) {
            boolean highlighted = false;
            String text = itemText(i + this.displayStart);
            font.currentPage = 0;
            if (i + this.displayStart == selected) {
                highlighted = true;
                font.currentPage = 1;
            }
            // The full-screen clip is restored before each box and again before the scroll bar,
            // whose frame is drawn before it sets its own clips.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (highlighted) {
                graphics.setColor(this.selectedColor);
            } else {
                graphics.setColor(this.itemColor);
            }
            // Box is centred horizontally on centerX and inset vertically by boxInset.
            graphics.fillRoundRect(centerX - (this.itemWidth >> 1), startY + (i * itemHeight) + this.boxInset, this.itemWidth, font.getLineHeight() + (this.verticalPadding << 1), this.arcWidth, this.arcHeight);
            // The text's top sits one vertical padding inside the box.
            font.drawTextAligned(graphics, centerX, startY + (i * itemHeight) + this.verticalPadding + this.boxInset, text, (byte) 0, (byte) 0);
            i++;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (this.scrollable) {
            ScrollBar.paint(graphics);
        }
        font.currentPage = 0;
    }

    /**
     * Adds live state to some entries: in menu type 3, item 0 gets ON or OFF from
     * SoundPlayer.muted and item 1 gets the current language's name, as in "Language: ENGLISH"; in
     * menu type 2, item 1 gets ON or OFF.
     */
    private static String itemText(int index) {
        String str = texts[language][menuType][index];
        if (menuType == 3 && index == 0) {
            if (!SoundPlayer.muted) {
                str = new StringBuffer().append(str).append(": ON").toString();
            } else {
                str = new StringBuffer().append(str).append(": OFF").toString();
            }
        }
        if (menuType == 3 && index == 1) {
            str = new StringBuffer().append(str).append(": ").append(texts[language][0][language]).toString();
        }
        if (menuType == 2 && index == 1) {
            if (!SoundPlayer.muted) {
                str = new StringBuffer().append(str).append(": ON").toString();
            } else {
                str = new StringBuffer().append(str).append(": OFF").toString();
            }
        }
        return str;
    }

    static {
        String[] spanishMainItems = {"Nuevo Juego", "Opciones", "Ranking", "Ayuda", "Env/aialo a un amigo", "Cr/aeditos", "Salir"};
        String[] hardSuffixes = {": dificil", ": dificil", ": dificil"};
        String[] easySuffixes = {": facil", ": facil", ": facil"};
        // Every language holds six menus in the same order, so a menu type index names the same
        // menu in each language.
        texts = new String[][][]{new String[][]{new String[]{"CASTELLANO", "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO"}, spanishMainItems, new String[]{"Continuar", "Sonido", "Ayuda", "Salir"}, new String[]{"Sonido", "Idioma", "Editar nombre", "Atr/aas"}, new String[]{"Circo", "Hospital", "R/aio", "F/aabrica", "Selva", "REMIX"}, new String[]{"Facil", "Dificil"}}, new String[][]{new String[]{"CASTELLANO", "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO"}, new String[]{"New Game", "Options", "Ranking", "Help", "Send it to a friend", "Credits", "Exit"}, new String[]{"Continue", "Sound", "Help", "Exit"}, new String[]{"Sound", "Language", "Name edit", "Back"}, new String[]{"Circus", "Hospital", "River", "Factory", "Jungle", "REMIX"}, new String[]{"Easy", "Hard"}}, new String[][]{new String[]{"CASTELLANO", "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO"}, new String[]{"Noveau Jeu", "Options", "Ranking", "Aide", "Envoyer /ea un ami", "Credits", "Sortir"}, new String[]{"Continuer", "Son", "Aide", "Sortir"}, new String[]{"Son", "Langue", "Modifier prenom", "Derri/eere"}, new String[]{"Cirque", "H/oopital", "Rivi/eere", "Usine", "Jungle", "REMIX"}, new String[]{"Facile", "Difficile"}}, new String[][]{new String[]{"CASTELLANO", "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO"}, new String[]{"Neues Spiel", "Optionen", "Ranking", "Hilfe", "Senden spiel", "Credits", "Beenden"}, new String[]{"Weiter", "Audio", "Hilfe", "Beenden"}, new String[]{"Audio", "Sprache", "Namen bearbeiten", "Zur/uuck"}, new String[]{"Zirkus", "Hospital", "Fluss", "Fabrik", "Dschungel", "REMIX"}, new String[]{"Einfach", "Schwierig"}}, new String[][]{new String[]{"CASTELLANO", "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO"}, new String[]{"Nuovo Gioco", "Ozioni", "Ranking", "Aiuto", "Invialo ad un amigo", "Crediti", "Uscire"}, new String[]{"Continuare", "Suono", "Aiuto", "Uscire"}, new String[]{"Suono", "Lingua", "Modifica nome", "In dietro"}, new String[]{"Circo", "Ospedale", "Fiume", "Fabbrica", "Selva", "REMIX"}, new String[]{"Facile", "Difficile"}}};
    }
}
