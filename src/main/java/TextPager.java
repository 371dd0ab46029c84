import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Clase que muestra texto desplazable
public final class TextPager {

    public int indent, centerOffset, visibleLines, scrollMode;
    public int preload;
    public String[] lines;
    public short width, height, originX, originY, lineHeight;
    public boolean scrollable;
    /**
     * A byte offset, so the text must stay under 128 lines plus a window to scroll fully.
     */
    public byte scrollOffset;
    public RichTextRenderer renderer;  // Referencia al renderer

    // Constructor
    public TextPager(RichTextRenderer renderer, int preload) {
        this.renderer = renderer;
        this.preload = preload;
    }

    // Establece el texto (sin que el texto este centrado)
    public final void setText(String text, short originX, short originY, short lineHeight, short width, short height) {
        setTextLayout(text, originX, originY, lineHeight, width, height, 0);
    }

    // Establece el texto (sin que el texto este centrado)
    private void setTextLayout(String text, short originX, short originY, short lineHeight, short width, short height, int scrollMode) {
        setTextWrapped(text, originX, originY, lineHeight, width, height, scrollMode, false);
    }

    // Establece el texto
    public final void setTextWrapped(String text, short originX, short originY, short lineHeight, short width, short height, int scrollMode, boolean centered) {
        this.layout(text, originX, originY, lineHeight, width, height, scrollMode, centered, 0);
    }

    // Organiza el texto en un vector
    private void layout(String text, short originX, short originY, short lineHeight, short width, short height,
            int scrollMode, boolean centered, int indent) {
        // Lines are built one per pass. Break points are newline, space, the end of the text, and
        // just after '.', '!' or '?', which keeps that mark on the line.
        String remainingText = text.trim();

        // Inicialización
        this.originX = originX;
        this.originY = originY;
        this.lineHeight = lineHeight;
        this.width = width;
        this.height = height;
        this.scrollMode = scrollMode;
        this.indent = indent;
        boolean done = false;
        scrollOffset = 0;
        lines = new String[0];
        int remainingIndent = this.indent;

        // Ordena el texto en función de la anchura, utilizando la clase actual
        do {
            // Añade una linea al vector
            String[] tempArray = new String[lines.length + 1];
            System.arraycopy(lines, 0, tempArray, 0, lines.length);
            lines = new String[tempArray.length];
            System.arraycopy(tempArray, 0, lines, 0, tempArray.length);

            // Si hay que saltar de linea, o el texto no cabe, parte el texto
            if (remainingText.indexOf(0xA) > 0 || remainingIndent + renderer.measureWidth(remainingText.trim()) > this.width) {
                int lastSpace = 0, currentLast = 0, lastSpacePlus1 = 0, currentLastPlus1 = 0;

                // Recorre la estructura de texto, calculando su longitud (en pixeles)
                for (int pos = 0; pos < remainingText.length(); pos++) {
                    boolean isBreak = false;
                    boolean isNewline = false;
                    boolean isLastCharacter = (pos == remainingText.length() - 1);

                    // Busca los puntos de corte posibles
                    switch (remainingText.charAt(pos)) {
                        case 0xA:
                            currentLastPlus1 = lastSpacePlus1;
                            currentLast = lastSpace;
                            lastSpace = pos;
                            lastSpacePlus1 = (pos + 1);
                            isBreak = true;
                            isNewline = true;
                            break;
                        case 0x20:
                            currentLastPlus1 = lastSpacePlus1;
                            currentLast = lastSpace;
                            lastSpace = pos;
                            lastSpacePlus1 = (pos + 1);
                            isBreak = true;
                            break;
                        case 0x2E:
                        case 0x21:
                        case 0x3F:
                            currentLastPlus1 = lastSpacePlus1;
                            currentLast = lastSpace;  // Permite cortar el final de frase
                            lastSpace = pos + 1;
                            lastSpacePlus1 = pos + 1;
                            isBreak = true;
                            break;
                        default:
                            if (isLastCharacter) {
                                isBreak = true;
                                currentLastPlus1 = lastSpacePlus1;
                                currentLast = lastSpace;
                                lastSpace = pos + 1;
                                lastSpacePlus1 = pos + 1;
                            }
                    }

                    if (isBreak) {
                        // When the prefix up to the newest break point is too wide, the line ends
                        // at the previous break point. With none before it, the line ends at the
                        // current one, so one overlong word still gets its own line and overflows.
                        if (remainingIndent + renderer.measureWidth(remainingText.substring(0, lastSpace)) > this.width) {
                            // Si no hay un corte anterior, corta en el actual
                            if (currentLast == 0) {
                                lines[lines.length - 1] = remainingText.substring(0, lastSpace).trim();
                                remainingText = remainingText.substring(lastSpacePlus1);
                            } else {
                                lines[lines.length - 1] = remainingText.substring(0, currentLast).trim();
                                remainingText = remainingText.substring(currentLastPlus1);
                            }
                            break;
                        }

                        // Al final del texto, guarda la linea y termina el proceso
                        if (remainingIndent + renderer.measureWidth(remainingText.substring(0, lastSpace)) == this.width && isLastCharacter) {
                            lines[lines.length - 1] = remainingText.trim();
                            remainingText = "";
                            done = true;
                            break;
                        }

                        // Al final de linea, guarda la linea
                        if (isNewline) {
                            lines[lines.length - 1] = remainingText.substring(0, lastSpace).trim();
                            remainingText = remainingText.substring(lastSpacePlus1).trim();
                            break;
                        }
                    }
                }

                // The indent only applies to the first line.
                remainingIndent = 0;
            } else {
                lines[lines.length - 1] = remainingText.trim();
                done = true;
            }
        } while (!done);

        System.gc();

        // Calcula el numero de lineas visibles en el writer
        if (this.height == -1) {
            this.height = (short) (this.lineHeight * lines.length);
        }
        // lineHeight must be above 0. For example, height 100 and lineHeight 15 give 6 visible
        // lines.
        this.visibleLines = this.height / this.lineHeight;
        scrollable = (this.visibleLines < lines.length);
        // When centered, text moves up by half the box height.
        this.centerOffset = (centered ? this.height >> 1 : 0);

        // The created images are not stored, and a missing one is ignored.
        if (preload == 0) {
            // Carga las imagenes en memoria
            try {
                Image.createImage("/fondotexto_ctr.png");
                Image.createImage("/fondotexto_inf.png");
                Image.createImage("/fondotexto_sup.png");
            } catch (Exception ex) {
                System.gc();
            }
        }
    }

    // Dibuja las lineas del texto
    public final void drawLines(Graphics g, byte pos) {
        drawLinesAt(g, pos, 0);
    }

    // Dibuja las lineas del texto en cierta posición
    private void drawLinesAt(Graphics g, byte pos, int offset) {
        int j = this.scrollOffset;
        // Applies to line 0 only, so once scrolled past, no visible line is indented.
        int currentIndent = this.indent;
        for (int i = 0; i < lines.length; i++) {
            if (i >= this.scrollOffset && i < this.scrollOffset + visibleLines) {
                // Si no hay mas lineas que pintar, termina
                if (j >= lines.length) {
                    break;
                }

                // En funcion de la alineación elegida, despliega el texto
                int delta = i - this.scrollOffset;
                // The x anchor is the box middle for 0, the right edge for 1 and the left edge for
                // 2. Other values draw nothing but still count in j.
                switch (pos) {
                    case 0:
                        renderer.drawTextAligned(g, originX + currentIndent +
                                (width >> 1), this.originY + (delta * lineHeight) - centerOffset - offset,
                                lines[i], pos, (byte) 0);
                        break;

                    case 1:
                        renderer.drawTextAligned(g, originX + currentIndent +
                                width, this.originY + (delta * lineHeight) - centerOffset - offset,
                                lines[i], pos, (byte) 0);
                        break;

                    case 2:
                        renderer.drawTextAligned(g, originX + currentIndent,
                                this.originY + (delta * lineHeight) - centerOffset - offset,
                                lines[i], pos, (byte) 0);
                        break;

                    default:
                        break;
                }
                j++;
            } else {
                // Procesa los codigos de estilo de las lineas no visibles
                renderer.parseStyleCodes(lines[i]);
            }
            currentIndent = 0;
        }

        // Marca el final del Texto
        if (offset == 0) {
            // j is scrollOffset plus the lines drawn, plus one here. It stays within lines.length
            // only while lines remain below. For example, 10 lines, offset 2 and 5 visible give 8,
            // so "/d" is drawn.
            j++;
            if (j <= lines.length) {
                renderer.drawTextAligned(g, originX + (width >> 1),
                        this.originY + (lineHeight * visibleLines) - centerOffset - offset -
                        (renderer.getLineHeight() >> 2), "/d", (byte) 0, (byte) 0);
            }
            //Marca cuando se puede desplazar hacia arriba
            if (scrollOffset > 0) {
                renderer.drawTextAligned(g, originX + (width >> 1), this.originY -
                        lineHeight - centerOffset - offset + (renderer.getLineHeight() >> 2) + 1, "/p", (byte) 0, (byte) 0);
            }
        }
    }

    // Desplazamiento del texto
    public final void scrollForward() {
        if (scrollable) {
            // Mode 0 moves one line and stops where the last window is full.
            if (scrollMode == 0) {
                scrollOffset++;

                // No pasa del final del texto
                if (scrollOffset + visibleLines > lines.length) {
                    scrollOffset--;
                }
            } else if (scrollMode == 1) {
                // Si quedan lineas por debajo
                if (lines.length - scrollOffset > visibleLines) {
                    scrollOffset += visibleLines;
                }
            }
        }
    }

    // Desplazamiento del texto
    public final void scrollBack() {
        if (scrollable) {
            if (scrollMode == 0) {
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            } else if (scrollMode == 1) {
                // Steps back a full page only when it stays at or above 0, so the offsets paged
                // forward are retraced exactly.
                if (scrollOffset - visibleLines >= 0) {
                    scrollOffset -= visibleLines;
                }
            }
        }
    }
}
