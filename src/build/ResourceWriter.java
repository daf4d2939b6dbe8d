/*
 * Builds every resource file the game loads and puts it in one output folder. main calls each
 * writer once. A writer opens its file through open against the shared dir, streams tables and
 * chunks through the small helpers at the end, and closes it. Nothing in a file names or locates
 * its parts, so readers such as GameResources must take items in exactly the written order, and
 * any write added, removed or moved shifts everything after it.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources to the root of the classpath (the folder given as the argument):
 * main.tmr, match.tmr, Lang0.tmr, Lang1.tmr, the four formation tables and the two goal images.
 * A .tmr file is a DataOutputStream stream: a table is an int count and its values, an image or
 * music chunk an int length and its bytes. No art exists, so every image is a one-colour
 * placeholder; the font is drawn with the JDK's own font so text reads.
 */
public class ResourceWriter {
    /** English names, as the score line shows their first three letters. */
    static final String[] TEAMS_EN = {"Brazil", "Mexico", "Germany", "France", "Italy", "USA", "Argentina", "Japan",
        "Nigeria", "Sweden", "Cameroon", "South Korea", "Denmark", "Croatia", "Chile", "Morocco", "Norway", "Portugal",
        "Belgium", "Ghana", "Netherlands", "Colombia", "Uruguay", "Spain"};
    /**
     * Same 24 teams in the same order as TEAMS_EN and TEAMS, so one team index picks the same team
     * in all three.
     */
    static final String[] TEAMS_ES = {"Brasil", "México", "Alemania", "Francia", "Italia", "Estados Unidos", "Argentina",
        "Japón", "Nigeria", "Suecia", "Camerún", "Corea del Sur", "Dinamarca", "Croacia", "Chile", "Marruecos", "Noruega",
        "Portugal", "Bélgica", "Ghana", "Países Bajos", "Colombia", "Uruguay", "España"};
    /**
     * Per team: formation (0 4-4-2, 1 4-3-3, 2 3-4-3, 3 4-5-1), kit colour group (teams with the
     * same group clash), attack, speed, defence (1-5), then first kit shirt and shorts, second kit
     * shirt and shorts.
     */
    static final int[][] TEAMS = {
        {0, 3, 5, 5, 4, 0xFFDC00, 0x0033A0, 0x0033A0, 0xFFFFFF},
        {0, 5, 3, 4, 3, 0x006847, 0xFFFFFF, 0xFFFFFF, 0x202020},
        {1, 0, 5, 4, 5, 0xFFFFFF, 0x202020, 0x202020, 0xFFFFFF},
        {1, 2, 5, 5, 4, 0x0A2A7A, 0xFFFFFF, 0xFFFFFF, 0x0A2A7A},
        {3, 2, 3, 4, 5, 0x0066CC, 0xFFFFFF, 0xFFFFFF, 0x0066CC},
        {0, 0, 3, 4, 3, 0xFFFFFF, 0x0A3161, 0x0A3161, 0x0A3161},
        {1, 6, 5, 4, 4, 0x75AADB, 0x202020, 0x1B2A5A, 0x1B2A5A},
        {3, 2, 3, 5, 3, 0x1B3A8C, 0xFFFFFF, 0xFFFFFF, 0x1B3A8C},
        {0, 5, 4, 5, 2, 0x008751, 0xFFFFFF, 0xFFFFFF, 0x008751},
        {0, 3, 3, 3, 4, 0xFECC02, 0x006AA7, 0x006AA7, 0x006AA7},
        {0, 5, 4, 4, 3, 0x007A5E, 0xCE1126, 0xFCD116, 0x007A5E},
        {3, 1, 3, 5, 3, 0xCD2E3A, 0x202020, 0xFFFFFF, 0xFFFFFF},
        {1, 1, 3, 4, 4, 0xC60C30, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF},
        {1, 1, 4, 3, 4, 0xFF3030, 0xFFFFFF, 0x101040, 0x101040},
        {2, 1, 4, 4, 3, 0xD52B1E, 0x0039A6, 0xFFFFFF, 0xFFFFFF},
        {3, 1, 3, 4, 4, 0xC1272D, 0x006233, 0xFFFFFF, 0xFFFFFF},
        {0, 1, 3, 3, 3, 0xBA0C2F, 0xFFFFFF, 0xFFFFFF, 0x00205B},
        {1, 7, 5, 4, 4, 0x8B0000, 0x006600, 0xFFFFFF, 0xFFFFFF},
        {2, 1, 5, 4, 4, 0xE30613, 0xE30613, 0xFFD700, 0x202020},
        {0, 0, 3, 5, 3, 0xFFFFFF, 0xFFFFFF, 0xCE1126, 0xCE1126},
        {1, 4, 4, 4, 4, 0xFF6600, 0xFFFFFF, 0x1B1B7A, 0x1B1B7A},
        {0, 3, 4, 4, 3, 0xFCD116, 0x003893, 0xCE1126, 0xCE1126},
        {0, 6, 3, 3, 5, 0x5CBFEB, 0x202020, 0xFFFFFF, 0xFFFFFF},
        {1, 1, 5, 4, 5, 0xC60B1E, 0x0A1E5A, 0xFFFFFF, 0xFFFFFF}};
    /** Outfield players in defence, midfield and attack, for 4-4-2, 4-3-3, 3-4-3 and 4-5-1. */
    static final int[][] LINES = {{4, 4, 2}, {4, 3, 3}, {3, 4, 3}, {4, 5, 1}};

    /**
     * Lines up with LABELS_ES entry for entry, 65 each (index 4 is "Friendly match" and
     * "Amistoso"); the empty strings hold places, so an entry added to one array needs its
     * counterpart at the same index in the other.
     */
    static final String[] LABELS_EN = {"Select", "Back", "", "Soccer", "Friendly match", "Help", "Options", "About",
        "Exit", "Choose your team", "Choose opponent", "Extra time", "Sound: ", "Match: ", "Penalties", "Resume", "",
        "Free kick", "Penalty", "Goal kick", "Corner", "Goal!", "Half time", "Throw-in", "", "", "On", "Off", "Short",
        "Long", "Tournament", "Continue", "Group", "5: new draw", "  ", "Next match", "vs", "Knocked out",
        "is out of the", "tournament", "Champions!", "has won the", "tournament!", "Formation: ", "4-4-2", "4-3-3",
        "3-4-3", "4-5-1", "Attack", "Speed", "Defence", "Overall", "English", "Español", "", "", "", "", "Yes", "No",
        "Group stage", "Last 16", "Quarter-final", "Semi-final", "Final"};
    static final String[] LABELS_ES = {"Aceptar", "Atrás", "", "Soccer", "Amistoso", "Ayuda", "Opciones", "Créditos",
        "Salir", "Elige tu equipo", "Elige rival", "Prórroga", "Sonido: ", "Partido: ", "Penaltis", "Reanudar", "",
        "Tiro libre", "Penalti", "Saque de puerta", "Córner", "¡Gol!", "Descanso", "Saque de banda", "", "", "Sí",
        "No", "Corto", "Largo", "Torneo", "Continuar", "Grupo", "5: nuevo sorteo", "  ", "Próximo partido", "contra",
        "Eliminados", "queda fuera", "del torneo", "¡Campeones!", "ha ganado", "el torneo", "Táctica: ", "4-4-2",
        "4-3-3", "3-4-3", "4-5-1", "Ataque", "Velocidad", "Defensa", "Media", "English", "Español", "", "", "", "",
        "Sí", "No", "Fase de grupos", "Octavos", "Cuartos", "Semifinal", "Final"};
    static final String[] HELP_EN = {"Arrows: run", "Fire: pass or shoot", "Fire, no ball: tackle", "#: long ball",
        "Left key: sprint", "Right key: pause", "Set piece: aim, fire"};
    static final String[] HELP_ES = {"Flechas: correr", "Fuego: pase o tiro", "Fuego sin balón: entrar",
        "#: balón largo", "Tecla izq.: sprint", "Tecla der.: pausa", "A balón parado: apuntar"};
    static final String[] ABOUT_EN = {"Soccer", "Version 1.0", "", "A football game", "for MIDP 2.0 phones",
        "Art and music are", "placeholders"};
    static final String[] ABOUT_ES = {"Soccer", "Versión 1.0", "", "Un juego de fútbol", "para móviles MIDP 2.0",
        "Gráficos y música", "provisionales"};

    static File dir;

    public static void main(String[] args) throws IOException {
        // The folder argument is required: without it args[0] throws before any file is written.
        dir = new File(args[0]);
        dir.mkdirs();
        writeMain();
        writeMatch();
        writeLanguage("Lang0.tmr", LABELS_EN, HELP_EN, ABOUT_EN, TEAMS_EN);
        writeLanguage("Lang1.tmr", LABELS_ES, HELP_ES, ABOUT_ES, TEAMS_ES);
        // File names follow the order of LINES and of the formation codes 0-3 in TEAMS, so code 1
        // picks 433.tmr.
        String[] names = {"442", "433", "343", "451"};
        for (int f = 0; f < 4; f++) {
            DataOutputStream out = open(names[f] + ".tmr");
            shorts(out, formation(LINES[f]));
            out.close();
        }
        // Goal images are plain PNG files, not length-prefixed chunks; try-with-resources closes
        // each stream.
        for (String goal : new String[] {"up.png", "down.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, goal))) {
                out.write(png(60, 16, 0xF0F0F0));
            }
        }
    }

    /**
     * Order in main.tmr: three images, a one-int table, kit, formation and stat tables, three
     * music chunks, menu images, font, team images, pitch map, closing zero.
     */
    static void writeMain() throws IOException {
        DataOutputStream out = open("main.tmr");
        chunk(out, png(176, 220, 0x103060));
        chunk(out, png(120, 50, 0x1E5AA0));
        chunk(out, png(120, 60, 0x2E8B3A));
        ints(out, new int[] {2});
        // Twelve shorts a team, four colours of three components each, so 24 teams give 288; team
        // t's second-kit shorts start at t * 12 + 9.
        short[] kits = new short[TEAMS.length * 12];
        byte[] formations = new byte[TEAMS.length];
        byte[] stats = new byte[TEAMS.length * 4];
        for (int t = 0; t < TEAMS.length; t++) {
            for (int c = 0; c < 4; c++) {
                // Shifts bind tighter than &, so this is (v >> 16) & 255; team 0's first shirt
                // 0xFFDC00 yields kits 0-2 = 255, 220, 0.
                kits[t * 12 + c * 3] = (short) (TEAMS[t][5 + c] >> 16 & 255);
                kits[t * 12 + c * 3 + 1] = (short) (TEAMS[t][5 + c] >> 8 & 255);
                kits[t * 12 + c * 3 + 2] = (short) (TEAMS[t][5 + c] & 255);
            }
            formations[t] = (byte) TEAMS[t][0];
            // Stats take TEAMS columns 1-4, so the kit colour group is stored with attack, speed
            // and defence, four bytes a team from t * 4.
            for (int s = 0; s < 4; s++) {
                stats[t * 4 + s] = (byte) TEAMS[t][1 + s];
            }
        }
        shorts(out, kits);
        bytes(out, formations);
        bytes(out, stats);
        for (int m = 0; m < 3; m++) {
            chunk(out, emptyMidi());
        }
        // Menu rows: plain, under the cursor, ticked, ticked under the cursor.
        int[] rows = {0x203A70, 0xC06010, 0x206040, 0x40A060};
        for (int n = 0; n < 4; n++) {
            chunk(out, png(150, 16, rows[n]));
        }
        // Frame: corner, side edge, bottom corner, top and bottom edge, fill.
        int[] frame = {0xA0A0B0, 0xA0A0B0, 0xA0A0B0, 0xA0A0B0, 0x182848};
        for (int n = 0; n < 5; n++) {
            chunk(out, png(8, 8, frame[n]));
        }
        int[] icons = {0xFF1414, 0x14FF14, 0x1414FF, 0xFFFF09};
        for (int n = 0; n < 4; n++) {
            chunk(out, png(6, 6, icons[n]));
        }
        chunk(out, png(150, 16, 0x8A1C1C));
        chunk(out, png(48, 16, 0x203A70));
        chunk(out, png(48, 16, 0x203A70));
        chunk(out, png(32, 64, 0x303030));
        chunk(out, png(40, 16, 0x202020));
        writeFont(out);
        // One 12 x 8 image per team in TEAMS order, filled with that team's first shirt colour
        // (column 5).
        for (int t = 0; t < TEAMS.length; t++) {
            chunk(out, png(12, 8, TEAMS[t][5]));
        }
        writeMap(out);
        out.writeInt(0);
        out.close();
    }

    /**
     * The font sheet: every printable char below 256, 32 a row, each glyph drawn white at the
     * x after the previous one's last column; then the rows as strings and the metrics.
     */
    static void writeFont(DataOutputStream out) throws IOException {
        // Keeps codes 32-126 and 160-255, skipping 127-159, so 95 + 96 = 191 glyphs.
        StringBuilder chars = new StringBuilder();
        for (char c = 32; c < 256; c++) {
            if (c < 127 || c >= 160) {
                chars.append(c);
            }
        }
        // Rounds up: (191 + 31) / 32 = 6 rows, the last holding 31 glyphs after Math.min clips it.
        String[] rows = new String[(chars.length() + 31) / 32];
        for (int r = 0; r < rows.length; r++) {
            rows[r] = chars.substring(r * 32, Math.min(chars.length(), r * 32 + 32));
        }
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        int height = metrics.getAscent() + metrics.getDescent();
        // Four header ints, then one right-edge x per glyph in chars order, 195 ints in all; [2]
        // is 0 because the first row starts at the sheet's top.
        int[] widths = new int[4 + chars.length()];
        widths[0] = chars.length();
        widths[1] = rows.length;
        widths[2] = 0;
        widths[3] = height;
        int sheetWidth = 1;
        int w = 4;
        for (String row : rows) {
            // Starting at -1 makes each edge the glyph's last column: widths 6 then 3 give edges 5
            // and 8, so the second glyph spans columns 6-8. Math.max gives zero-width chars one
            // column, so edges always rise.
            int edge = -1;
            for (int n = 0; n < row.length(); n++) {
                edge += Math.max(1, metrics.charWidth(row.charAt(n)));
                widths[w++] = edge;
            }
            sheetWidth = Math.max(sheetWidth, edge + 1);
        }
        BufferedImage sheet = new BufferedImage(sheetWidth, rows.length * (height + 1), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        w = 4;
        for (int r = 0; r < rows.length; r++) {
            int x = 0;
            for (int n = 0; n < rows[r].length(); n++) {
                g.drawString(String.valueOf(rows[r].charAt(n)), x, r * (height + 1) + metrics.getAscent());
                // The next glyph starts one past this one's edge, and w walks widths in the same
                // order as the measuring loop, so drawn positions match the stored edges.
                x = widths[w++] + 1;
            }
        }
        chunk(out, encode(sheet));
        strings(out, rows);
        ints(out, widths);
    }

    /**
     * The pitch: 42 x 52 tiles of 16 pixels, grass (0) with lines (1) on the touchlines, the goal
     * lines, the halfway line and the two penalty boxes.
     */
    static void writeMap(DataOutputStream out) throws IOException {
        byte[] map = new byte[42 * 52];
        for (int row = 0; row < 52; row++) {
            for (int col = 0; col < 42; col++) {
                // Only cells in columns 4-37 and rows 5-46 get outer and halfway lines; cells
                // outside stay grass.
                boolean inside = col >= 4 && col <= 37 && row >= 5 && row <= 46;
                boolean line = inside && (col == 4 || col == 37 || row == 5 || row == 46 || row == 26);
                boolean box = col >= 13 && col <= 28 && (row >= 5 && row <= 11 || row >= 40 && row <= 46);
                // Only the box's sides and inner edge are marked, its outer edge lying on the goal
                // line: cell (13, 8) becomes 1, (20, 8) stays 0.
                boolean boxEdge = box && (col == 13 || col == 28 || row == 11 || row == 40);
                map[row * 42 + col] = (byte) (line || boxEdge ? 1 : 0);
            }
        }
        // The size table precedes the cells, the order GameCanvasBase.initLayout reads them; it
        // takes 42 as the column count that splits the byte table into rows.
        ints(out, new int[] {42, 52});
        bytes(out, map);
    }

    static void writeMatch() throws IOException {
        DataOutputStream out = open("match.tmr");
        // Fills 32 tile slots; the map holds only values 0 and 1, and tile 1 alone has a different
        // colour.
        for (int n = 0; n < 32; n++) {
            chunk(out, png(16, 16, n == 1 ? 0xB8E0B8 : 0x2E8B3A));
        }
        chunk(out, png(6, 6, 0xFFFFFF));
        chunk(out, png(6, 6, 0xD0D0D0));
        chunk(out, png(6, 6, 0x1A4F22));
        chunk(out, png(6, 6, 0xFFFFFF));
        out.close();
    }

    static void writeLanguage(String name, String[] labels, String[] help, String[] about, String[] teams) throws IOException {
        DataOutputStream out = open(name);
        strings(out, labels);
        strings(out, help);
        strings(out, about);
        strings(out, teams);
        out.close();
    }

    /**
     * 44 blocks of 10 x, y pairs in file space (x 40-584, y 40-680, defending y 680): the ball
     * loose, held by the other team, and held by this team, in each of the 12 cells (column +
     * 3 x row, row 0 at the attacked end); kick-off received and taken; a corner taken from the
     * left flag, defended, taken from the right flag, defended; the other team's goal kick or
     * penalty, and this team's.
     */
    static short[] formation(int[] lines) {
        // 44 blocks of 10 players with x and y each: 880 shorts, block b at b * 20.
        short[] out = new short[880];
        for (int c = 0; c < 12; c++) {
            // Centre of the ball's cell: column c % 3 gives x 130, 312 or 493 and row c / 3 gives
            // y 120, 280, 440 or 600, by integer division.
            int ballX = 40 + (c % 3 * 2 + 1) * 544 / 6;
            int ballY = 40 + (c / 3 * 2 + 1) * 640 / 8;
            for (int hold = -1; hold <= 1; hold++) {
                // hold 0 fills blocks 0-11, -1 blocks 12-23 and 1 blocks 24-35.
                int block = hold == 0 ? c : hold < 0 ? 12 + c : 24 + c;
                // Holding the ball moves the defence 60 up the pitch and losing it 60 back, kept
                // within 380-640: cell 0 at y 120 gives 380 held (not 320) and 440 lost; cell 9
                // gives 640 in every case.
                int defence = Math.max(380, Math.min(640, ballY + 260 - 60 * hold));
                // The team follows 2/5 of the ball's sideways offset from 312: ball x 130 gives
                // 312 - 72 = 240, Java's division cutting -72.8 toward zero.
                place(out, block, lines, 312 + (ballX - 312) * 2 / 5, defence);
            }
        }
        // Both kick-off blocks start from one layout; the loop then raises each y to at least 420,
        // pulling back attackers that place put at 370.
        place(out, 36, lines, 312, 620);
        place(out, 37, lines, 312, 620);
        for (int n = 0; n < 20; n += 2) {
            out[720 + n + 1] = (short) Math.max(out[720 + n + 1], 420);
            out[740 + n + 1] = (short) Math.max(out[740 + n + 1], 420);
        }
        // In block 37 players 9 and 10 stand 12 apart around x 312 at y 362, past the 420 limit.
        setPlayer(out, 37, 9, 306, 362);
        setPlayer(out, 37, 10, 318, 362);
        // Block 38 copies block 24, this team holding in cell 0, then moves player 1, the first
        // defender, to (40, 40).
        System.arraycopy(out, 24 * 20, out, 760, 20);
        setPlayer(out, 38, 1, 40, 40);
        // Block 39 copies block 23, the other team holding in cell 11.
        System.arraycopy(out, 23 * 20, out, 780, 20);
        // Block 40 copies block 26, this team holding in cell 2; then the last defender, player
        // lines[0] (4 in a 4-4-2), moves to (584, 40).
        System.arraycopy(out, 26 * 20, out, 800, 20);
        setPlayer(out, 40, lines[0], 584, 40);
        // Block 41 copies block 21, the other team holding in cell 9.
        System.arraycopy(out, 21 * 20, out, 820, 20);
        // Blocks 42 and 43 differ only in defence depth, 520 and 560.
        place(out, 42, lines, 312, 520);
        place(out, 43, lines, 312, 560);
        return out;
    }

    /**
     * Lines the players up in one block: defence at y defence, midfield 130 and attack 250 up the
     * pitch, each line spread across the width around x centre.
     */
    static void place(short[] out, int block, int[] lines, int centre, int defence) {
        int[] spread = {420, 460, 240};
        // Numbers run 1-10 through defence, midfield and attack, since every LINES entry sums to
        // 10.
        int player = 1;
        for (int line = 0; line < 3; line++) {
            for (int k = 0; k < lines[line]; k++) {
                // Evenly spaced around centre: 4 defenders at 312 with spread 420 get offsets
                // -157, -52, 52, 157, so x 155, 260, 364, 469; a lone striker sits on centre. Only
                // x is clamped to 40-584.
                int x = centre + (2 * k + 1 - lines[line]) * spread[line] / (2 * lines[line]);
                int y = defence - (line == 0 ? 0 : line == 1 ? 130 : 250);
                setPlayer(out, block, player++, Math.max(40, Math.min(584, x)), y);
            }
        }
    }

    /**
     * player is one-based: block 37, player 9 writes x at 756 and y at 757; the cast keeps the low
     * 16 bits.
     */
    static void setPlayer(short[] out, int block, int player, int x, int y) {
        out[block * 20 + (player - 1) * 2] = (short) x;
        out[block * 20 + (player - 1) * 2 + 1] = (short) y;
    }

    static byte[] emptyMidi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return encode(image);
    }

    static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(dir, name)));
    }

    static void chunk(DataOutputStream out, byte[] data) throws IOException {
        // Length first, then the raw bytes, the layout GameResources.readImageBytes reads back.
        out.writeInt(data.length);
        out.write(data);
    }

    static void ints(DataOutputStream out, int[] table) throws IOException {
        out.writeInt(table.length);
        for (int v : table) {
            out.writeInt(v);
        }
    }

    static void shorts(DataOutputStream out, short[] table) throws IOException {
        out.writeInt(table.length);
        for (short v : table) {
            out.writeShort(v);
        }
    }

    static void bytes(DataOutputStream out, byte[] table) throws IOException {
        out.writeInt(table.length);
        out.write(table);
    }

    static void strings(DataOutputStream out, String[] table) throws IOException {
        out.writeInt(table.length);
        for (String s : table) {
            out.writeUTF(s);
        }
    }
}
