/*
 * Holds a shogi position and applies moves to it, judging whether a move is legal and what it
 * leads to. The position lives in `b`, with the two piece stands as columns 0 and 10, plus king
 * squares in `ox`/`oy`. `zobrist[depth]` keeps one hash per ply, whose value-2 bit records whether
 * the side to move is in check. `makeMove_` and `unmakeMove_` update `b`, the stand counts, the
 * king squares and the hash together, so every change goes through them or through
 * `setAtX_`/`incMochi_`/`decMochi_`. `checkIllegal` plays a move temporarily, then
 * `checkIllegalSub` tests for self-check, pawn-drop mate, mate, try and repetition before the move
 * is undone. `satisfyKomaRegExp` and `satisfyMoveRegExp` match the position and a move against
 * short text patterns.
 */
package fm.wars.shogiquestplus;

import static java.lang.Math.abs;

import java.util.ArrayList;
import java.util.Map;

class GameBoard {

    /**
     * Piece codes use the low 4 bits; a promoted piece is its base code | 8, e.g. KA 6 | 8 = 14 =
     * UM, so 13 has no constant.
     */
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
    /**
     * Lowercase names are the second player's (gote) pieces: bit 0x80 set on the same code, e.g.
     * fu = 0x81.
     */
    public static final int fu = 0x80 | FU;
    public static final int ky = 0x80 | KY;
    public static final int ke = 0x80 | KE;
    public static final int gi = 0x80 | GI;
    public static final int ki = 0x80 | KI;
    public static final int ka = 0x80 | KA;
    public static final int hi = 0x80 | HI;
    public static final int ou = 0x80 | OU;
    public static final int to = 0x80 | TO;
    public static final int ny = 0x80 | NY;
    public static final int nk = 0x80 | NK;
    public static final int ng = 0x80 | NG;
    public static final int um = 0x80 | UM;
    public static final int ry = 0x80 | RY;

    /**
     * Result codes of checkIllegal; only MOVE_OK, MOVE_REPETITION, MOVE_PERPETUAL_CHECKED,
     * MOVE_MATE, MOVE_TRY and MOVE_OU_CAPTURE describe a move that is not rejected outright.
     */
    public static final int MOVE_OK = 0;
    public static final int MOVE_ILLEGAL_2FU = 1;
    public static final int MOVE_ILLEGAL_SUICIDE = 2;
    public static final int MOVE_ILLEGAL_CHECK_NOT_RESOLVED = 3;
    public static final int MOVE_REPETITION = 4;
    public static final int MOVE_ILLEGAL_PERPETUAL_CHECK = 5;
    public static final int MOVE_PERPETUAL_CHECKED = 6;
    public static final int MOVE_ILLEGAL_MATE_UCHIFU = 7;
    public static final int MOVE_MATE = 8;
    public static final int MOVE_TRY = 9;
    public static final int MOVE_OU_CAPTURE = 10;

    public int[][] b; // 1st index: Y, 2nd index: X
        // 0x80: 後手の駒
        // 下位4ビット: 無: 0, 歩:1, 香:2, 桂:3, 銀:4, 金:5, 角:6, 飛:7, 玉:8, と:9, 杏:A, 圭:B, 全:C, 馬:E, 竜:F
        // 持ち駒は 1st index: Koma, 2nd index: teban * 10
    public long[] zobrist;
    public int depth; // 現在の局面が何手目の局面か
    public int t; // 次の手の 手番
    int lastX, lastY; // 前回指した場所、打った場所

    public int[] ox, oy;
        // 局面中に玉が登場しない場合を表すため X = Y = -1 とする

    private void initBoard(String HIRATE, int shift) {
        // 盤上は 1<=x<=9, 1<=y<=9、x が 0 と 10 の列は駒台
        b = new int[10][11];
        // One hash slot per ply, so a game can be followed to depth 599 before the index runs past
        // the array.
        zobrist = new long[600];
        ox = new int[2];
        oy = new int[2];
        depth = 0;
        t = 0;
        lastX = lastY = 0;
    }
    /**
     * Even depth means the first player (0) is to move, odd means the second (1).
     */
    int tebanOfBoard() {
        return depth & 1;
    }

    public int at(int x, int y) {
        return b[y][x];
    }

    /**
     * Stand counts sit in column 0 for player 0 and column 10 for player 1, in the row of the
     * unpromoted piece code.
     */
    public int standNum(int teban, int koma) {
        return b[koma][teban * 10];
    }
    /**
     * Only an unpromoted pawn of the same side blocks the file; a TO has a different code and is
     * ignored.
     */
    public boolean canDropFu(int teban, int x) {
        for(int y = 1; y <= 9; ++y) {
            int k = b[y][x];
            if(k == (teban << 7 | GameBoard.FU))
                return false;
        }
        return true;
    }
    
    /**
     * Board columns run opposite to notation files: file 7 is column 3, and the mapping is its own
     * inverse.
     */
    public static int toBoardX(int x) {
        return 10 - x;
    }

    public static int toBoardY(int y) {
        return y;
    }

    /**
     * Two-digit square text becomes board coordinates: "76" gives x = 10 - 7 = 3 and y = 6; "XX"
     * yields (-1, -1).
     */
    public static int[] notationToXY(String notation) {
        int[] res = new int[2];
        if (notation.equals("XX")) {
            // 意味のない座標を取得しようとした
            res[0] = res[1] = -1;
        } else {
            int xy = Integer.parseInt(notation);
            res[0] = 10 - xy / 10;
            res[1] = xy % 10;
        }
        return res;
    }

    /**
     * Returns -1 for unknown text and 0 for "_"; for player 1 a valid non-empty code gets 0x80
     * added, so "_" becomes 0x80 there.
     */
    private static int notationToKoma(String notation, int teban) {
        int res = -1;
        if (notation.equals("FU")) res = FU;
        else if (notation.equals("KY")) res = KY;
        else if (notation.equals("KE")) res = KE;
        else if (notation.equals("GI")) res = GI;
        else if (notation.equals("KI")) res = KI;
        else if (notation.equals("KA")) res = KA;
        else if (notation.equals("HI")) res = HI;
        else if (notation.equals("OU")) res = OU;
        else if (notation.equals("TO")) res = TO;
        else if (notation.equals("NY")) res = NY;
        else if (notation.equals("NK")) res = NK;
        else if (notation.equals("NG")) res = NG;
        else if (notation.equals("UM")) res = UM;
        else if (notation.equals("RY")) res = RY;
        else if (notation.equals("_")) res = 0;
        if (teban == 1 && res >= 0) {
            res += 0x80;
        }
        return res;
    }

    /**
     * Letter case selects the side: "FU" gives 1 and "fu" gives 0x81; null gives 0 (empty).
     */
    private static int komaFromString(String s) {
        int i = 0;
        if (s != null) {
            String ss = s.toUpperCase();
            if (!s.equals(ss)) i = 1;
            i = notationToKoma(ss, i);
        }
        return i;
    }

    public static String CSAGetFrom(String move) {
        // 先頭2文字が移動元
        return move.substring(0, 2);
    }

    public static String CSAGetTo(String move) {
        // 3, 4文字目が移動先
        return move.substring(2, 4);
    }

    public static String CSAGetKoma(String move) {
        // 5, 6文字目が駒
        return move.substring(4, 6);
    }

    /**
     * Masks the code to 4 bits, so colour is dropped and a promoted code maps to its promoted
     * name; index 13 yields an empty string.
     */
    private static String komaToNotation(int koma) {
        String[] tbl = {
          // 0  1   2   3   4
            "","FU","KY","KE","GI",
          // 5  6   7   8   9
            "KI","KA","HI","OU","TO",
          // A  B   C   D   E
            "NY","NK","NG","","UM",
          // F
            "RY"};
        return tbl[koma & 0xF];
    }
    /**
     * Builds "from to piece" text: a move from column 3, row 7 to column 3, row 6 of FU gives
     * "7776FU"; a drop writes "00" as origin, and nari adds 8 to pick the promoted name.
     */
    public static String toNotation(int fx, int fy, int tx, int ty, int koma, int nari) {
        StringBuilder sb = new StringBuilder();
        if(fx == 0 || fx == 10) {
            sb.append("00");
        } else {
            sb.append(10 - fx);
            sb.append(fy);
        }
        sb.append(10 - tx);
        sb.append(ty);
        sb.append(komaToNotation(nari << 3 | koma));
        return new String(sb);
    }

    /**
     * Negative indices read as "not in check", so callers may pass depth - 1 at the first ply.
     */
    private boolean wasCheckAt_(int index) {
        return 0 <= index && (zobrist[index] & 2) == 2;
    }
    private void setCheckAt_(int index, boolean check) {
        // Clears the flag before setting it, because the entry was copied from the previous ply
        // and still carries that ply's flag.
        zobrist[index] &= ~2L;
        if(check)
            zobrist[index] |= 2L;
    }

    /**
     * Swaps the hash term for the old count with the term for the new one; the two XORs must stay
     * paired or the hash drifts from the board.
     */
    private void decMochi_(int teban, int koma) {
        int org = b[koma][teban * 10];
        b[koma][teban * 10]--;
        zobrist[depth] ^= ZobristTable.getMochi(teban, koma, org);
        zobrist[depth] ^= ZobristTable.getMochi(teban, koma, org - 1);
    }
    private void incMochi_(int teban, int koma) {
        int org = b[koma][teban * 10];
        b[koma][teban * 10]++;
        zobrist[depth] ^= ZobristTable.getMochi(teban, koma, org);
        zobrist[depth] ^= ZobristTable.getMochi(teban, koma, org + 1);
    }

    /**
     * Removes the old occupant's hash term and adds the new one; setting 0 removes a piece because
     * the term for 0 is XORed in as well.
     */
    private void setAtX_(int x, int y, int koma) {
        int org = b[y][x];
        b[y][x] = koma;
        zobrist[depth] ^= ZobristTable.get(x, y, org);
        zobrist[depth] ^= ZobristTable.get(x, y, koma);
    }

    /**
     * The piece is passed unpromoted, and a non-zero nari turns it into its promoted code by
     * OR-ing 8.
     */
    void makeMove(int fx, int fy, int tx, int ty, int koma, int nari) {
        int teban = tebanOfBoard();
        makeMove_(teban, fx, fy, tx, ty,
                (nari == 0) ? koma : (koma | 8));
    }
    /**
     * The piece's colour is forced to match `teban`, so callers can pass either colour; a fromX of
     * 0 or 10 marks a drop.
     */
    private void makeMove_(int teban, int fx, int fy, int tx, int ty, int koma) {
        depth++;
        t = depth & 1;
        lastX = tx;
        lastY = ty;
        int i = (teban == 0) ? (koma & (~0x80)) : (koma | 0x80);
        // 直前の局面のハッシュを引き継いで差分更新する
        zobrist[depth] = zobrist[depth - 1];
        if (fx == 0 || fx == 10) {
            decMochi_(teban, rawKoma(i));
        } else {
            // 玉があれば位置を移動させる
            if (ox[teban] == fx && oy[teban] == fy) {
                ox[teban] = tx;
                oy[teban] = ty;
            }
            setAtX_(fx, fy, 0);
            // Read after the origin square is cleared but before the destination is written, so it
            // still holds the captured piece.
            int capture = b[ty][tx];
            if (capture != 0) {
                // The captured piece goes to the mover's stand demoted by rawKoma, e.g. a captured
                // UM adds one KA.
                incMochi_(teban, rawKoma(capture));
            }
        }
        setAtX_(tx, ty, i);
        // 現在の局面で相手に王手がかかっているか
        setCheckAt_(depth, isChecked_(1 - teban));
    }

    /**
     * Inverse of makeMove_: needs the unpromoted piece and the board value captured before the
     * move, and updates the hash slot of the ply being left before depth drops.
     */
    private void unmakeMove_(int teban, int fx, int fy, int tx, int ty, int orgKoma, int capture) {
        int i = (teban == 0) ? (orgKoma & (~0x80)) : (orgKoma | 0x80);
        if (capture != 0)
            capture = (teban == 0) ? (capture | 0x80) : (capture & (~0x80));
        if (fx == 0 || fx == 10) {
            // 持ち駒は駒台へ
            incMochi_(teban, rawKoma(i));
            setAtX_(tx, ty, 0);
        } else {
            // 玉があれば元の位置へ
            if (ox[teban] == tx && oy[teban] == ty) {
                ox[teban] = fx;
                oy[teban] = fy;
            }
            setAtX_(fx, fy, i);
            // Writing `capture` also clears the square when nothing was taken, since capture is
            // then 0.
            setAtX_(tx, ty, capture); // tx,tyをとった場合を含め元の状態に戻す
            if (capture != 0) {
                decMochi_(teban, rawKoma(capture)); // とっていた駒の持ち駒を減らす
            }
        }
        depth--;
        t = depth & 1;
    }
    /**
     * Returns false when that side has no king on the board (ox < 0); otherwise scans every enemy
     * piece for one that can reach the king square.
     */
    private boolean isChecked_(int teban) {
        if(ox[teban] >= 0) {
            for(int y = 1; y <= 9; ++y) {
                for(int x = 1; x <= 9; ++x) {
                    int koma = b[y][x];
                    // tebanOfKoma gives 2 for an empty square, so empty cells never match either
                    // side.
                    if(tebanOfKoma(koma) == 1 - teban) {
                        if(komaCanGo(1 - teban, koma, x, y, ox[teban], oy[teban]) != 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * A drop is encoded as fx == 0 with the piece type carried in fy; the move is made, tested
     * with isChecked_, then undone, leaving the board as before.
     */
    private boolean doesEvade_(int teban, int fx, int fy, int tx, int ty) {
        // 玉の移動、駒の移動、駒打ちの3パターンを指定
        boolean res;
        if (fx == 0) {
            // 駒打ち
            makeMove_(teban, 0, 0, tx, ty, fy);
            res = !isChecked_(teban);
            unmakeMove_(teban, 0, 0, tx, ty, fy, 0);
        } else {
            // 玉とその他の駒の動かし
            int orgKoma = b[fy][fx];
            int capture = b[ty][tx];
            makeMove_(teban, fx, fy, tx, ty, orgKoma);
            res = !isChecked_(teban);
            unmakeMove_(teban, fx, fy, tx, ty, orgKoma, capture);
        }
        return res;
    }

    /**
     * Positions are packed as fy * 16 + fx, e.g. (3, 7) becomes 115, and decoded with & 0xF and /
     * 16.
     */
    private ArrayList<Integer> reachableSquares_ (int teban, int tx, int ty) {
        // teban側の駒で、座標(tx, ty)に到達できる駒の位置 (fy * 16 + fx) の一覧
        ArrayList<Integer> res = new ArrayList<>();
        // 盤面をなめて同じteban、到達できる駒を計算
        for (int fy = 1; fy <= 9; ++fy) {
            for (int fx = 1; fx <= 9; ++fx) {
                int koma = b[fy][fx];
                if (tebanOfKoma(koma) == teban) {
                    if (komaCanGo(teban, koma, fx, fy, tx, ty) != 0) {
                        // (fx, fy)にある同じtebanの駒が(tx, ty)に到達可能
                        res.add(fy * 16 + fx);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Skips the king's own square because king moves are tried separately in isMate_; returns true
     * at the first move that leaves the king out of check.
     */
    private boolean reachAndEvades_(int teban, int tx, int ty) {
        // 到達可能な玉以外の味方の駒たちを列挙
        ArrayList<Integer> fxys = reachableSquares_(teban, tx, ty);
        for (int i = 0; i < fxys.size(); i++) {
            int fx = fxys.get(i) & 0xF;
            int fy = fxys.get(i) / 16;
            if (fx != ox[teban] || fy != oy[teban]) {
                if (doesEvade_(teban, fx, fy, tx, ty)) {
                    // 王手が解けた
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs for the side `t`, which must be in check with its king on the board. It tries, in
     * order: king steps, capturing or blocking a checker found along the eight lines from the
     * king, then capturing a checking knight. It reports mate only if none of these helps.
     */
    private boolean isMate_() {
        // この関数は手番側の玉に王手がかかった後に呼ばれる
        int teban = t;
        // up is -1 for player 0 (toward row 1) and +1 for player 1, so up * 4 + 5 is the far row:
        // 1 or 9.
        int up = (teban * 2 - 1);
        int kingCol = ox[teban];
        int kingRow = oy[teban];
        int tx, ty;

        // 玉が k(ty,tx) に動くことで詰みを回避できないか?
        for (int dy = -1; dy <= 1; ++dy) {
            ty = kingRow + dy;
            if (ty <= 0 || 9 < ty) continue;
            for (int dx = -1; dx <= 1; ++dx) {
                if (dy == 0 && dx == 0) continue;
                tx = kingCol + dx;
                if (tx <= 0 || 9 < tx) continue;
                int toKoma = b[ty][tx];
                // Empty squares and enemy pieces are both targets, since tebanOfKoma(0) is 2.
                if (tebanOfKoma(toKoma) != teban) {
                    // 玉が移動先に動くことで王手を回避出来るか?
                    if (doesEvade_(teban, kingCol, kingRow, tx, ty)) {
                        return false;
                    }
                }
            }
        }

        // 玉に王手をかけた駒を取るか、合駒することで詰みを回避できないか?
        for (int dy = -1; dy <= 1; ++dy) {
            for (int dx = -1; dx <= 1; ++dx) {
                if (dy == 0 && dx == 0) continue;
                ty = kingRow + dy;
                tx = kingCol + dx;
                // 玉から順に隣に飛んでいく
                while (1 <= ty && ty <= 9 && 1 <= tx && tx <= 9) {
                    int koma = b[ty][tx];
                    if (koma == 0) {
                        ty += dy;
                        tx += dx;
                        continue;
                    }
                    if (tebanOfKoma(koma) != teban) {
                        if (komaCanGo(1 - teban, koma, tx, ty, kingCol, kingRow) != 0) {
                            // 王手駒を取ることで、詰みを回避できないか?
                            if (reachAndEvades_(teban, tx, ty)) {
                                return false;
                            }
                            // 王手駒と玉の間に合駒することで詰みを回避できないか?
                            int ty2 = ty - dy;
                            int tx2 = tx - dx;
                            while (ty2 != kingRow || tx2 != kingCol) {
                                for (int k = FU; k <= HI; ++k) {
                                    if (!(standNum(teban, k) > 0)) continue;
                                    // 持ち駒 k を (tx2, ty2) に打つことで詰みを回避できないか?
                                    if (k == FU) {
                                        // Pawn and lance cannot be dropped on the far row, a pawn
                                        // not on a file holding an unpromoted pawn of the same
                                        // side, a knight not on the last two rows: for player 0,
                                        // (ty2 - 5) * -1 >= 3 means ty2 <= 2.
                                        if (ty2 == up * 4 + 5) continue;
                                        if (!canDropFu(teban, tx2))
                                            continue;
                                    } else if (k == KY) {
                                        if (ty2 == up * 4 + 5) continue;
                                    } else if (k == KE) {
                                        if ((ty2 - 5) * up >= 3) continue;
                                    }
                                    // Passing 0 as fromX and the piece type as fromY asks
                                    // doesEvade_ to drop that piece.
                                    if (doesEvade_(teban, 0, k, tx2, ty2)) {
                                        return false;
                                    }
                                }
                                // 盤上の駒を (tx2, ty2) に動かすことで詰みを回避できないか?
                                if (reachAndEvades_(teban, tx2, ty2)) {
                                    return false;
                                }
                                ty2 -= dy;
                                tx2 -= dx;
                            }
                        }
                        // The first piece along a line blocks everything behind it, so the search
                        // of this direction ends whether or not that piece gave check.
                        break;
                    }
                    break;
                }
            }
        }

        // 桂の王手への対処
        ty = kingRow + up * 2;
        if (1 <= ty && ty <= 9) {
            // 先手であれば ty = kingy - 2, 後手であれば ty = kingy + 2
            for (int dx = -1; dx <= 1; dx += 2) {
                tx = kingCol + dx;
                if (tx <= 0 || 9 < tx) continue;
                final int koma = b[ty][tx];
                if (koma == ((teban^1)<<7 | KE)) {
                    // 桂で玉に王手して居る場合、その桂を取ることで詰みを回避できないか?
                    if (reachAndEvades_(teban, tx, ty)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Stand columns (0 and 10) need a piece whose owner has at least one on the stand; board
     * squares need an exact code match including colour.
     */
    private boolean satisfyKomaX(int x, int y, int koma) {
        boolean result = true;
        if ((x == 0 || x == 10)) {
            if (koma == 0) {
                // 駒台では駒の指定が必要
                result = false;
            } else {
                if (standNum(tebanOfKoma(koma), rawKoma(koma)) <= 0) {
                    // 持ち駒が足りない
                    result = false;
                }
            }
        } else {
            if (b[y][x] != koma) {
                // koma が一致しない
                result = false;
            }
        }
        return result;
    }

    /**
     * A leading '!' negates the rest of the pattern. Two coordinate characters follow, then piece
     * text, e.g. "28HI" for player 0 checks b[8][8] == HI. For player 1 the piece colour and both
     * coordinates are mirrored, so the same pattern checks a 0x87 rook at (2, 2).
     */
    private boolean satisfyKomaRegExp(String s, int teban, boolean symmetry) {
        boolean result = true;
        if (s.charAt(0) == '!') {
            if (satisfyKomaRegExp(s.substring(1, s.length()), teban, symmetry))
                result = false;
        } else {
            char x, y;   int xx, yy;
            x = s.charAt(0);
            y = s.charAt(1);
            int koma = komaFromString(s.substring(2, s.length()));
            // Flips colour so patterns are written from the mover's view; an empty piece (0) stays
            // 0.
            if(teban == 1 && koma > 0)
                koma ^= 0x80;
            // '*' as the column means any square on that row matches; '*' as the row means any
            // square in that column. Neither wildcard form applies `symmetry`.
            if (x == '*') {
                yy = toBoardY(y - '0');
                if (teban == 1) yy = 10 - yy;
                for (xx = 1; xx <= 9; ++xx) {
                    if(satisfyKomaX(xx, yy, koma))
                        return result;
                }
                return false;
            } else if (y == '*') {
                xx = toBoardX(x - '0');
                if (teban == 1) xx = 10 - xx;
                for (yy = 1; yy <= 9; ++yy) {
                    if(satisfyKomaX(xx, yy, koma))
                        return result;
                }
                return false;
            }
            xx = toBoardX(x - '0');
            yy = toBoardY(y - '0');
            if (symmetry) {
                // Mirrors the column left to right; columns 0 and 10 are stands rather than board
                // squares, and column 0 is not flipped because of the xx > 0 test.
                if(xx > 0)
                    xx = 10 - xx;
            }
            if (teban == 1) {
                xx = 10 - xx;
                yy = 10 - yy;
            }
            result = satisfyKomaX(xx, yy, koma);
        }
        return result;
    }

    /**
     * Pattern layout is from-x, from-y, to-x, to-y, piece, then optionally a captured piece, with
     * '*' matching any coordinate. `koma` must carry the mover's colour bit, since the pattern
     * piece is flipped for player 1 before the compare.
     */
    private static boolean satisfyMoveRegExp(String moveStr, int teban, int fx, int fy, int tx, int ty, int koma, int capture) {
        char cfx = moveStr.charAt(0);
        char cfy = moveStr.charAt(1);
        char ctx = moveStr.charAt(2);
        char cty = moveStr.charAt(3);
        int fxx, fyy, txx, tyy;
        if (cfx == '*') fxx = -1; else fxx = toBoardX(cfx - '0');
        if (cfy == '*') fyy = -1; else fyy = toBoardY(cfy - '0');
        if (ctx == '*') txx = -1; else txx = toBoardX(ctx - '0');
        if (cty == '*') tyy = -1; else tyy = toBoardY(cty - '0');
        // A '0' origin maps to 10 or 0; its compare is skipped when the actual origin coordinate
        // is 0, so a drop written as "00" is matched that way.
        if(fxx != -1 && (fxx != 0 && fxx != 10 || fx != 0)) {
            if(teban == 1)
                fxx = 10 - fxx;
            if(fxx != fx)
                return false;
        }
        if(fyy != -1 && (fyy != 0 && fyy != 10 || fy != 0)) {
            if(teban == 1)
                fyy = 10 - fyy;
            if(fyy != fy)
                return false;
        }
        if(txx != -1) {
            if(teban == 1)
                txx = 10 - txx;
            if(txx != tx) return false;
        }
        if(tyy != -1) {
            if(teban == 1)
                tyy = 10 - tyy;
            if(tyy != ty) return false;
        }
        String skoma = moveStr.substring(4, moveStr.length());
        // Text past the two piece letters names the capture: "_" requires none; otherwise the
        // captured piece is compared with colour and promotion removed.
        if(skoma.length() > 2) {
            // capture の情報もある
            String scap = skoma.substring(2, skoma.length());
            if (scap.equals("_")) {
                if(capture != 0)
                    return false;
            } else {
                if(rawKoma(capture) != rawKoma(komaFromString(scap)))
                    return false;
            }
            skoma = skoma.substring(0, 2);
        }
        int tkoma = komaFromString(skoma);
        if(teban == 1)
            tkoma ^= 0x80;
        return (tkoma == koma);
    }

    /**
     * Resets the board, loads the starting position from kifTree.board(), then replays
     * kifTree.movesToPos(nodePos) through makeMove_ so the hashes and check flags of every ply are
     * rebuilt.
     */
    public void makeBoardFromKifTree(KifTree kifTree, int nodePos) {
        this.initBoard(null, 0);
        Map<String, Integer> boardMap = kifTree.board();
        // Both kings start as absent; only an OU or ou found in the map sets a king square.
        this.ox[1] = this.ox[0] = -1;
        if (boardMap != null) {
            for (Map.Entry<String, Integer> e: boardMap.entrySet()) {
                String xy11s = e.getKey();
                // Keys are decimal x * 11 + y, e.g. "45" gives x = 4 and y = 1; x of 0 or 10
                // addresses a stand cell.
                int xy11 = Integer.parseInt(xy11s);
                int x = xy11 / 11;
                int y = xy11 % 11;
                int k = e.getValue();
                if (1 <= x && x <= 9) {
                    // 普通の盤面
                    b[y][x] = (k >= 16) ? (k + 0x80 - 16) : k;
                    if (b[y][x] == OU) {
                        this.ox[0] = x;
                        this.oy[0] = y;
                    } else if (b[y][x] == ou) {
                        this.ox[1] = x;
                        this.oy[1] = y;
                    }
                } else {
                    // 駒台
                    b[y][x] = k;
                }
            }
        }
        // 指定位置までの手順を再生する
        String[] moves = kifTree.movesToPos(nodePos);
        for (String m: moves) {
            String from = CSA.CSAGetFrom(m);
            String to = CSA.CSAGetTo(m);
            int koma, tx, ty, fx = 0, fy = 0;
            tx = CSA.notationToX(to);
            ty = CSA.notationToY(to);
            koma = CSA.notationToKoma(CSA.CSAGetKoma(m), depth & 1);
            if (!from.equals("00")) {
                fx = CSA.notationToX(from);
                fy = CSA.notationToY(from);
            }
            // depth & 1 alternates the mover, so the replayed moves must start with player 0 to
            // move.
            makeMove_(depth & 1, fx, fy, tx, ty, koma);
        }
    }

  // 0x80〜0x8Fの範囲は 後手の駒 を表す(0x80 + Koma)
    final public static int tebanOfKoma(int koma) {
        // Returns 2 for an empty square so it never equals player 0 or 1.
        return koma == 0 ? 2 : ((koma >> 7) & 1);
    }
    final public static int komaFlipTeban(int koma) {
        return koma ^ 0x80;
    }
    /**
     * Drops colour and promotion except for the king: TO 9 & 7 = 1 (FU), RY 15 & 7 = 7 (HI), NG 12
     * & 7 = 4 (GI).
     */
    final public static int rawKoma(int koma) {
        int k = koma & 0x7F;
        return (k != OU) ? (k & 7) : OU;
    }
    final public static int komaNoTeban(int koma) { return koma & 0x7F; }

    /**
     * Sign of d as -1, 0 or 1, used as the step per square along a line.
     */
    int deltaOfLong(int d) {
        return d == 0 ? 0 : (d < 0) ? -1 : 1;
    }

    /**
     * Promotion flags for pawn and lance: for player 0, row 1 gives 2 (must), rows 2 and 3 give 3
     * (may), other rows give 1.
     */
    int fuNariFlag(int y, int up) {
        return y == (up * 4 + 5) ? 2 :
               y == (up * 3 + 5) ? 3 :
               y == (up * 2 + 5) ? 3 : 1;
    }
    /**
     * Knight must promote on the last two rows (1 and 2 for player 0) and may on the third.
     */
    int keiNariFlag(int y, int up) {
        return y == (up * 4 + 5) ? 2 :
               y == (up * 3 + 5) ? 2 :
               y == (up * 2 + 5) ? 3 : 1;
    }
    /**
     * A move may promote if it starts or ends in the far three rows: for player 0, (y - 5) * -1 >=
     * 2 means y <= 3.
     */
    int genNariFlag(int fy, int ty, int up) {
        return (fy - 5) * up >= 2 ? 3 :
               (ty - 5) * up >= 2 ? 3 : 1;
    }

    /**
     * Tests only the piece's movement and clear path, not whether the target holds an own piece or
     * whether the own king stays safe; the returned value also tells the promotion choice.
     */
    public int komaCanGo(int teban, int koma, int fx, int fy, int tx, int ty) {
        // 駒が(fx,fy)から(tx,ty)に動けるか。
        // 戻り値 0: 動けない、1: 成れない、2: 成る必要がある、3: 成りを選べる
        int komaNoTeban = koma & 15;
        int up = teban * 2 - 1;
        switch (komaNoTeban) {
          case ( GameBoard.OU ):
            return abs(fx - tx) <= 1 && abs(fy - ty) <= 1 ? 1 : 0;
          case ( GameBoard.UM ):
            // A horse also steps one square in any direction; otherwise it falls through to the
            // bishop line test.
            if (abs(fx - tx) <= 1 && abs(fy - ty) <= 1) return 1;
          case ( GameBoard.KA ):
            // 移動経路の途中に駒があると動けない
            if (abs(fx - tx) != abs(fy - ty)) return 0;
            int dx = deltaOfLong(tx - fx);
            int dy = deltaOfLong(ty - fy);
            int xx = fx + dx;
            int yy = fy + dy;
            // Checks every square strictly between origin and target on the diagonal; the first
            // occupied one blocks the move.
            while (xx != tx) {
                if (b[yy][xx] != 0) return 0;
                xx += dx;
                yy += dy;
            }
                return (komaNoTeban == GameBoard.UM) ? 1 :
                        genNariFlag(fy, ty, up);

          case ( GameBoard.RY ):
            // A dragon also steps one square diagonally; otherwise it falls through to the rook
            // line test.
            if (abs(fx - tx) <= 1 && abs(fy - ty) <= 1) return 1;
          case ( GameBoard.HI ):
            if (fx != tx && fy != ty) return 0; // ray のチェック
            dx = deltaOfLong(tx - fx);
            dy = deltaOfLong(ty - fy);
            yy = fy + dy;
            xx = fx + dx;
            while (xx != tx || yy != ty) {
                if (b[yy][xx] != 0) return 0;
                xx += dx;
                yy += dy;
            }
            return (komaNoTeban == GameBoard.RY) ? 1 :
                    genNariFlag(fy, ty, up);
          // Promoted small pieces move like gold: three forward squares, both sides, straight
          // back.
          case ( GameBoard.NK ):     case ( GameBoard.NG ):
          case ( GameBoard.NY ):     case ( GameBoard.TO ):
            return (abs(fx - tx) <= 1 && (fy + up == ty) // 上ユキ
                || (abs(fx - tx) == 1 && fy == ty) // 左右
                || (fx == tx && (fy - up == ty)) // 下(引き)
            ) ? 1 : 0;
          case ( GameBoard.KI ):
            return (abs(fx - tx) <= 1 && (fy + up == ty) // 上ユキ
                || (abs(fx - tx) == 1 && fy == ty) // 左右
                || (fx == tx && (fy - up == ty)) // 下(引き)
            ) ? 1 : 0;
          // Silver: three forward squares or either diagonal backward.
          case ( GameBoard.GI ):
            return (abs(fx - tx) <= 1 && (fy + up == ty))
            || (abs(fx - tx) == 1 && (fy - up == ty))
            ? genNariFlag(fy, ty, up) : 0;
          // Knight: one column aside and two rows forward, e.g. player 0 from (5, 5) reaches (4,
          // 3) or (6, 3).
          case ( GameBoard.KE ):
            return ((fx + 1) == tx || (fx - 1) == tx)
                && (fy + up * 2 == ty) ? keiNariFlag(ty, up) : 0;
          case ( GameBoard.KY ):
            if (fx != tx) return 0;
            // The lance may only go forward: for player 0, ty must be smaller than fy.
            if ((ty - fy) * up <= 0) return 0;
            int deltaY = deltaOfLong(ty - fy);
            for(yy = fy + up; yy != ty; yy += up) {
                if (b[yy][fx] != 0) return 0;
            }
            return (deltaY != 0) ? fuNariFlag(ty, up) : 0;
          case ( GameBoard.FU ):
            return fx == tx && (ty == fy + up) ? fuNariFlag(ty, up) : 0;
        }
        return 0;
    }

    /**
     * Returns 1 if the drop is allowed by rank and pawn-file rules, 0 if not, reusing the same
     * far-row and knight-row tests as isMate_.
     */
    public int komaCanDrop(int teban, int koma, int tx, int ty)
    {
        int result = 1;
        int up = teban * 2 - 1;
        switch(koma) {
        case FU:
            if(ty == up * 4 + 5) {
                result = 0;
            } else {
                boolean ok = true;
                for (int y=1; y<=9; ++y) {
                    if(b[y][tx] == (teban<<7 | FU)) {
                        ok = false;
                        break;
                    }
                }
                if(!ok)
                    result = 0;
            }
            break;
        case KY:
            if (ty == up * 4 + 5) result = 0;
            break;
        case KE:
            if ((ty - 5) * up >= 3) result = 0;
            break;
        default:
        }
        return result;
    }

    /**
     * Capturing the enemy king returns MOVE_OU_CAPTURE without playing the move. Otherwise the
     * move is played, judged by checkIllegalSub and undone, so the board, depth and hash end as
     * they began.
     */
    public int checkIllegal(int koma, int fx, int fy, int tx, int ty, int nari) {
        // 指し手の合法性と、その手による勝敗・千日手を調べる
        int teban = depth & 1;
        // 以下の駒移動に必要な情報を記憶しておく(makeMove_, unmakeMove_)
        int orgKoma = koma;
        int capture = b[ty][tx];
        // makeMove_ overwrites lastX/lastY and unmakeMove_ does not restore them, so they are
        // saved here.
        int orgLastX = lastX, orgLastY = lastY;
        int res;
        // 相手の玉を取る手
        if(rawKoma(capture) == OU && tebanOfKoma(capture) == (1 - teban)) {
            res = MOVE_OU_CAPTURE;
        } else {
            if(nari != 0) {
                koma |= 8;
            }
            makeMove_(teban, fx, fy, tx, ty, koma);
            res = checkIllegalSub(teban, fx, fy, tx, ty, koma);
            // Passes the unpromoted orgKoma and the pre-move capture so unmakeMove_ restores the
            // original piece.
            unmakeMove_(teban, fx, fy, tx, ty, orgKoma, capture);
            lastX = orgLastX;
            lastY = orgLastY;
        }
        return res;
    }

    /**
     * Called with the move already made, so depth is the new position and `t` is the opponent,
     * which isMate_ relies on.
     */
    private int checkIllegalSub(int teban, int fx, int fy, int tx, int ty, int koma) {
        int result;
        int up = teban * 2 - 1;
        // ----------------------
        //   自殺手であるか調べる
        // ----------------------
        if(isChecked_(teban)) {
            // If the mover is still in check, the previous position's flag decides: they were in
            // check before (not resolved) or walked into check (suicide).
            result = wasCheckAt_(depth - 1) ? MOVE_ILLEGAL_CHECK_NOT_RESOLVED : MOVE_ILLEGAL_SUICIDE;
        } else {
            // --------------
            //   打ち歩詰めか
            // --------------
            if((fx == 0 || fx == 10) && rawKoma(koma) == FU) {
                // 打った歩の正面に相手の玉がいるか
                int k = b[ty+up][tx];
                if(tebanOfKoma(k) == 1-teban && rawKoma(k) == OU) {
                    if(isMate_())
                        return MOVE_ILLEGAL_MATE_UCHIFU;
                }
            }
            // ------------
            //   詰みであるか
            // ------------
            if(isChecked_(1-teban) && isMate_()) {
                result = MOVE_MATE;
            } else {
                // ----------------
                //   トライであるか
                // ----------------
                if(rawKoma(koma) == OU && tx == 5 && ty == up * 4 + 5) {
                    result = MOVE_TRY;
                } else {
                    // ------------------------------------
                    //   千日手・連続王手の千日手であるか
                    // ------------------------------------
                    int cnt = 0;
                    int firstPos = -1;
                    // Compares only earlier positions with the same side to move; at depth 12 it
                    // checks plies 0, 2, …, 10.
                    for(int i1 = depth & 1; i1 < depth; i1 += 2) {
                        if(zobrist[depth] == zobrist[i1]) {
                            ++cnt;
                            if(firstPos == -1)
                                firstPos = i1;
                        }
                    }
                    // Three earlier matches make this the fourth occurrence of the position.
                    if(cnt >= 3) {
                        boolean check = true;
                        boolean checked = true;
                        // check stays true if the mover gave check in every repeated cycle;
                        // checked stays true if the mover was in check after each opponent move in
                        // that span.
                        for(int i1 = firstPos; i1 <= depth; i1 += 2) {
                            if(!wasCheckAt_(i1))
                                check = false;
                            if(i1 > firstPos && !wasCheckAt_(i1-1))
                                checked = false;
                        }
                        if(check)
                            result = MOVE_ILLEGAL_PERPETUAL_CHECK;
                        else if(checked)
                            result =  MOVE_PERPETUAL_CHECKED;
                        else
                            result = MOVE_REPETITION;
                    } else
                        result = MOVE_OK;
                }
            }
        }
        return result;
    }

    /**
     * lastX/lastY hold the target of the latest move made through makeMove_.
     */
    boolean isLastMove(int x, int y) {
        return this.lastX == x && this.lastY == y;
    }

}
