import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Clase que muestra la interfaz que muestra el progreso de la conexión
public final class ScoreCanvas extends Canvas implements Runnable  {

    public static String scoreUrl; // URL del servidor de puntuaciones
    public static final String[] scriptNames = {"alta.php", "score.php", "view.php"}; // Scripts en el servidor
    private String[][] postParams;
    public GameMIDlet midlet; // Referencia al Midlet principal
    public RichTextRenderer renderer; // Referencia al renderizador de texto
    public String result; // Resultado tras enviar datos al servidor
    public volatile boolean painting;  // Exclusion mutua
    public static int backgroundColor;  // Color de fondo
    public static Graphics currentGraphics;  // Referencia al Graphics actual

    // Constructor
    public ScoreCanvas(GameMIDlet mid, String[][] dataArray, byte url, int background, RichTextRenderer textRenderer) {
        setFullScreenMode(true);
        midlet = mid;  // Inicialización
        postParams = dataArray;
        // url must be 0, 1 or 2 to index scriptNames.
        scoreUrl = "http://scores.example/game_score/" + scriptNames[url];
        backgroundColor = background;
        renderer = textRenderer;
        // Sentinel for a request still in progress. paint shows prompts[0] for it, prompts[2] for
        // null or "ERROR", and prompts[1] for any server reply.
        result = "VACIO";  // Inicializar a un valor no valido
    }

    // Pinta el canvas
    public final void paint(Graphics g) {
        currentGraphics = g;
        // The painting flag drops a re-entrant paint instead of drawing twice.
        if (painting || GameMIDlet.enPausa) {
            return;
        }

        painting = true;
        String actualMsg = null;

        // Pinta el canvas con el color de fondo
        currentGraphics.setColor(backgroundColor);
        // The screen size is fixed at 176x220, and the text is drawn at its center, 88,110.
        currentGraphics.setClip(0, 0, 176, 220);
        currentGraphics.fillRect(0, 0, 176, 220);

        // Muestra el mensaje actual, en funcion del resultado
        if (result == null || result.equals("ERROR")) {
            actualMsg = GameCanvas.prompts[2];
        } else if (result.equals("VACIO")) {
            actualMsg = GameCanvas.prompts[0];
        } else {
            actualMsg = GameCanvas.prompts[1];
        }
        renderer.drawTextAligned(currentGraphics, 88,
                110, actualMsg, (byte) 0, (byte) 0);

        painting = false;
        // Each paint asks for another, so the message changes once run sets result.
        repaint();
    }

    // Codifica las cadenas para usarlas en una URL
    private static String urlEncode(String rawText) {
        StringBuffer result = new StringBuffer();
        // Encodes bytes from the platform default encoding. Each byte outside ASCII letters,
        // digits and -_.!~*'() becomes lowercase %xx. For example, '/' becomes "%2f" and byte 0xE9
        // becomes "%e9".
        byte[] rawBytes = rawText.getBytes();
        for (int pos = 0; pos < rawBytes.length; pos++) {
            byte ch;
            if ((ch = rawBytes[pos]) == 0x20) {
                // Convierte los espacios a <<+ >> no usar %20
                result.append('+');
            } else if ((0x30 <= ch && ch <= 0x39)
                    || (0x41 <= ch && ch <= 0x5a)
                    || (0x61 <= ch && ch <= 0x7a)
                    || "-_.!~*'(),".indexOf(ch) >= 0) {
                // 0-9, A-Z, a-z, ( - _ . ! ~ * ' ( ) ) son caracteres validos
                result.append((char) ch);
            } else {
                // Convierte al formato % hex
                result.append('%');
                // The mask keeps a sign-extended negative byte within one hex digit.
                int hb = (ch & 0xf0) >> 4;  // El primer nibble (4-bits)
                result.append((char) ((hb < 10) ? ('0' + hb) : ('a' + hb - 10)));
                int lb = (ch & 0x0f);  // El segundo nibble
                result.append((char) ((lb < 10) ? ('0' + lb) : ('a' + lb - 10)));
            }
        }
        return result.toString();
    }

    // Realiza el envío en segundo plano
    public final void run() {
        try {
            // Keys are not encoded, only values. For example, {{"n","Ana B"}} gives
            // "?n=Ana+B&dummy=0", and no parameters gives "?dummy=0".
            String requestParams = "?";
            for (int i = 0; i < postParams.length; i++) {
                String name = postParams[i][0];  // Id del parámetro
                requestParams += name + "=";
                String value = postParams[i][1];  // Valor del parámetro
                requestParams += urlEncode(value) + "&";
            }
            // The fixed last pair lets every real pair end with '&'.
            requestParams += "dummy=0";  // Parámetro final de relleno

            // Realiza la petición al servidor con los datos indicados
            String url = scoreUrl + requestParams;  // URL del servlet/script
            result = httpGet(url);  // Utiliza el metodo HTTP GET para conectar
        } catch (Exception e) {
            // Any exception, including IOException from httpGet, is reported as "ERROR".
            result = null;
        }

        // Si hubo un error, cambia el mensaje
        if (result == null) {
            result = "ERROR";
        }

        // Pausa el hilo, para mostrar el mensaje antes de cambiar de canvas
        try {
            // Keeps the result message on screen for two seconds before switching back.
            Thread.sleep(2000);
        } catch (Exception ex) {
        }
        // Recupera el buffer guarado y continua el juego
        GameCanvas.serverReply = result;        
        GameMIDlet.display.setCurrent(GameMIDlet.canvas);
    }

    // Protocolo para transmisión de parámetros
    private static String httpGet(String url) throws IOException {
        StringBuffer response = new StringBuffer();
        InputStream is = null;
        HttpConnection conn = null;
        long len = 0;
        int chr;
        try {
            conn = (HttpConnection) Connector.open(url);
            String platform = System.getProperty("microedition.platform");
            // The User-Agent is only set when the platform property is absent.
            if (platform == null) {
                conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            }
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Content-Type", "application/mjbinary");

            conn.setRequestProperty("Content-Language", "en-US");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestMethod(HttpConnection.GET);
        } catch (Exception e) {
            return null;
        }

        // Errores de conexión
        if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
            if (conn != null) {
                conn.close();
            }
            return null;
        }

        // Almacena los datos recibidos
        is = conn.openInputStream();
        // With a known length, exactly len reads are made, and an early end of stream just stops
        // appending. Otherwise reading goes on until end of stream.
        if ((len = conn.getLength()) != -1) {
            for (int i = 0; i < len; i++) {
                if ((chr = is.read()) != -1) {
                    // Each byte becomes one char with no charset decoding.
                    response.append((char) chr);
                }
            }
        } else {
            while ((chr = is.read()) != -1) {
                is.available();
                response.append((char) chr);
            }

        }

        // Cierra los canales de entrada y de conexión
        try {
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ex) {
            // A failure while closing discards the data already read.
            return null;
        }
        System.gc();
        return (response.toString());
    }
}
