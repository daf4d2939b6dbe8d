import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Base of the game canvas: screen and match state shared with SoccerMatchCanvas, one table of
 * images (sprites 0-99, tiles from 100), the tiled pitch map, the bitmap font and the music.
 */
abstract class GameCanvasBase extends Canvas {
    public boolean paused;
    /** 0 in the menus, 1-8 the match states. */
    public int gameState;
    /** Starts on 15, the first-run settings screen. */
    public int screenId = 15;
    /** -1 until a language is loaded or read from the save. */
    public int languageIndex = -1;
    public int countdown;
    public int lineHeight;
    public Image scrollImage;
    public Image smallFont;
    public String[] smallFontRows;
    /** [0] glyph count, [1] rows, [2] y of the first row, [3] glyph height, then glyph edges. */
    public int[] smallFontCharWidths;
    /** Per char: x and y of its glyph in smallFont, and its width. */
    public int[][] smallFontOffsets;
    public GameResources resources = new GameResources();

    private Graphics graphics;
    /** Sprites 0-99, then the 32 pitch tiles. */
    private Image[] images = new Image[132];
    private int mapColumns;
    private byte[] map;
    private int viewWidth;
    private int viewHeight;
    private Vector music = new Vector();
    private Player player;

    protected GameCanvasBase() {
        setFullScreenMode(true);
    }

    public abstract void renderFrame(Graphics g);

    protected void paint(Graphics g) {
        graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        renderFrame(g);
    }

    /**
     * Drops the sprite images, but not while a match runs (gameState 1-8): the pause menu's
     * formation item calls this and makes no image again.
     */
    final void clearSprites() {
        // The gameState test stops the loop at once during a match, so sprites then stay loaded.
        for (int n = 0; n < 100 && gameState == 0; n++) {
            images[n] = null;
        }
    }

    final void beginTiles() {
        for (int n = 100; n < images.length; n++) {
            images[n] = null;
        }
    }

    /**
     * Keeps tile n of a set of count at first + n.
     */
    final void loadTile(byte[] png, int n, int first, int count) {
        images[first + n] = Image.createImage(png, 0, png.length);
    }

    final void loadSprite(byte[] png, int n) {
        images[n] = Image.createImage(png, 0, png.length);
    }

    /**
     * Makes sprite n a small player figure: shirt in the first colour, shorts in the second, on a
     * transparent background.
     */
    final void drawActor(int n, int r, int g, int b, int r2, int g2, int b2) {
        int[] figure = {
            0, 0, 0, 3, 3, 0, 0, 0,
            0, 0, 3, 3, 3, 3, 0, 0,
            0, 0, 0, 3, 3, 0, 0, 0,
            0, 1, 1, 1, 1, 1, 1, 0,
            1, 1, 1, 1, 1, 1, 1, 1,
            1, 0, 1, 1, 1, 1, 0, 1,
            3, 0, 1, 1, 1, 1, 0, 3,
            0, 0, 1, 1, 1, 1, 0, 0,
            0, 0, 2, 2, 2, 2, 0, 0,
            0, 0, 2, 2, 2, 2, 0, 0,
            0, 0, 3, 0, 0, 3, 0, 0,
            0, 0, 3, 0, 0, 3, 0, 0,
            0, 4, 4, 0, 0, 4, 4, 0};
        // Index 0 is fully transparent; r, g, b must be 0-255, or they spill into the next
        // channel.
        int[] colours = {0, 0xff000000 | r << 16 | g << 8 | b, 0xff000000 | r2 << 16 | g2 << 8 | b2, 0xffe0b080, 0xff202020};
        for (int p = 0; p < figure.length; p++) {
            figure[p] = colours[figure[p]];
        }
        // 8 x 13 = 104 entries. processAlpha true keeps index 0 transparent.
        images[n] = Image.createRGBImage(figure, 8, 13, true);
    }

    /**
     * Draws the image of one-based id, centred on (x, y). Returns -1, drawing nothing, when it
     * would lie wholly off the screen.
     */
    final int drawSprite(int id, int x, int y) {
        // id 1 is images[0]. The image must be loaded, or getWidth throws.
        Image image = images[id - 1];
        int left = x - image.getWidth() / 2;
        int top = y - image.getHeight() / 2;
        if (left >= getWidth() || top >= getHeight() || left + image.getWidth() <= 0 || top + image.getHeight() <= 0) {
            return -1;
        }
        graphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
        return 0;
    }

    /**
     * Reads the pitch map from the open resource: {columns, rows}, then one tile number a cell.
     */
    final void initLayout() {
        int[] size = resources.readInts();
        map = resources.readByteTable();
        mapColumns = size[0];
        // Tiles are 16 pixels: 42 columns make 672.
        resources.mapWidth = size[0] << 4;
        resources.mapHeight = size[1] << 4;
    }

    final void setViewport(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Draws the map's tiles so that map pixel (x, y) is the screen's top-left.
     */
    final void setCamera(int x, int y) {
        int rows = map.length / mapColumns;
        // + binds tighter than >>, so the last row is (y + viewHeight) >> 4. x and y must not be
        // negative, or the cell index goes wrong.
        for (int row = y >> 4; row <= y + viewHeight >> 4 && row < rows; row++) {
            for (int col = x >> 4; col <= x + viewWidth >> 4 && col < mapColumns; col++) {
                Image tile = images[100 + map[row * mapColumns + col]];
                if (tile != null) {
                    graphics.drawImage(tile, (col << 4) - x, (row << 4) - y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    final int textWidth(String s, int start, int end) {
        int width = 0;
        for (int n = start; n < end; n++) {
            // Every char of s needs an entry in smallFontOffsets.
            width += smallFontOffsets[s.charAt(n)][2];
        }
        return width;
    }

    /**
     * Draws s with the bitmap font. Anchor 12 centres it on x; any other starts it at x. The two
     * ints are unused.
     */
    final void drawText(String s, int anchor, int x, int y, int unused1, int unused2, Graphics g) {
        if (anchor == 12) {
            x -= textWidth(s, 0, s.length()) / 2;
        }
        for (int n = 0; n < s.length(); n++) {
            int[] glyph = smallFontOffsets[s.charAt(n)];
            // A zero-width glyph draws nothing and does not move x.
            if (glyph[2] > 0) {
                g.drawRegion(smallFont, glyph[0], glyph[1], glyph[2], smallFontCharWidths[3], 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += glyph[2];
        }
    }

    final void drawLabel(String s, int unused1, int unused2, boolean unused3, boolean unused4, boolean unused5, int x, int y, Graphics g) {
        drawText(s, 0, x, y, -1, -1, g);
    }

    /**
     * Reads the next chunk of the open resource as a MIDI file and returns its music id.
     */
    final int readMusicId() {
        // Ids count from 0 in load order.
        music.addElement(resources.readImageBytes());
        return music.size() - 1;
    }

    /**
     * Stops what plays, then plays music id if sound is on: without end where loops <= 0, else
     * loops times. Media errors are ignored.
     */
    final void playMusic(int id, int loops) {
        try {
            if (player != null) {
                // Closed first, so only one player exists at a time.
                player.close();
                player = null;
            }
            // A negative id only stops the music.
            if (id >= 0 && GameOptions.soundOn) {
                player = Manager.createPlayer(new ByteArrayInputStream((byte[]) music.elementAt(id)), "audio/midi");
                // In MMAPI a loop count of -1 repeats without end.
                player.setLoopCount(loops <= 0 ? -1 : loops);
                player.start();
            }
        } catch (Exception e) {
        }
    }
}
