/*
 * Converts between the board's integer coordinates and piece codes and CSA-style move strings such
 * as 7473TO: a from square, a to square, then a two-letter piece. The low four bits of a piece
 * code hold its kind, value 8 marks promotion and 128 marks player 1, so toNotation and
 * notationToKoma work as inverses. Columns are kept as 10 minus the CSA file digit.
 */
package fm.wars.shogiquestplus;

public class CSA {
    public static final int FU = 1;
    public static final int KY = 2;
    public static final int KE = 3;
    public static final int GI = 4;
    public static final int KI = 5;
    public static final int KA = 6;
    public static final int HI = 7;
    public static final int OU = 8;
    public static final int TO = 9;
    public static final int NY = 10;
    public static final int NK = 11;
    public static final int NG = 12;
    public static final int UM = 14;
    public static final int RY = 15;

    public static final int fu = 129;
    public static final int ky = 130;
    public static final int ke = 131;
    public static final int gi = 132;
    public static final int ki = 133;
    public static final int ka = 134;
    public static final int hi = 135;
    public static final int ou = 136;
    public static final int to = 137;
    public static final int ny = 138;
    public static final int nk = 139;
    public static final int ng = 140;
    public static final int um = 142;
    public static final int ry = 143;

    /**
     * A move is six characters: two for the origin (00 for a drop), two for the destination and
     * two for the piece.
     */
    public static String CSAGetFrom(final String move) {
        return move.substring(0, 2);
    }

    public static String CSAGetTo(final String move) {
        return move.substring(2, 4);
    }

    public static String CSAGetKoma(final String move) {
        return move.substring(4, 6);
    }

    /**
     * Undoes the 10 - x of toNotation, so square "73" gives x = 3 and y = 3.
     */
    public static int notationToX(final String notation) {
        return 10 - Integer.parseInt(notation.substring(0, 1));
    }

    public static int notationToY(final String notation) {
        return Integer.parseInt(notation.substring(1, 2));
    }

    /**
     * Masking with 15 drops the 128 player flag, so both sides share one table; index 13 has no
     * piece and yields an empty string.
     */
    private static String komaToNotation(final int koma) {
        final String[] tbl = new String[]{"", "FU", "KY", "KE", "GI", "KI", "KA", "HI", "OU", "TO", "NY", "NK", "NG", "", "UM", "RY"};
        return tbl[koma & 15];
    }

    public static String toNotation(int fx, int fy, int tx, int ty, int koma, int nari) {
        final StringBuilder builder = new StringBuilder();
        // Column 0 or 10 lies off the board on a stand, and is written as the drop origin 00.
        if (fx == 0 || fx == 10) {
            builder.append("00");
        } else {
            builder.append(10 - fx);
            builder.append(fy);
        }
        builder.append(10 - tx);
        builder.append(ty);
        // Shifting nari by 3 adds the promotion bit. For fx=3, fy=4, tx=3, ty=3, FU (1) and nari
        // 1, the piece is 8|1 = 9 (TO), giving "7473TO".
        builder.append(komaToNotation((nari << 3) | koma));
        return builder.toString();
    }

    public static int notationToKoma(final String notation, final int teban) {
        int res;
        if (notation.equals("FU")) {
            res = FU;
        } else if (notation.equals("KY")) {
            res = KY;
        } else if (notation.equals("KE")) {
            res = KE;
        } else if (notation.equals("GI")) {
            res = GI;
        } else if (notation.equals("KI")) {
            res = KI;
        } else if (notation.equals("KA")) {
            res = KA;
        } else if (notation.equals("HI")) {
            res = HI;
        } else if (notation.equals("OU")) {
            res = OU;
        } else if (notation.equals("TO")) {
            res = TO;
        } else if (notation.equals("NY")) {
            res = NY;
        } else if (notation.equals("NK")) {
            res = NK;
        } else if (notation.equals("NG")) {
            res = NG;
        } else if (notation.equals("UM")) {
            res = UM;
        } else {
            // Any string not matched above falls through to RY.
            res = RY;
        }
        // Player 1's pieces are offset by 128, so "FU" becomes 129 (fu).
        if (teban == 1) {
            res += 128;
        }
        return res;
    }
}
