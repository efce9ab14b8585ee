/*
 * Tests the rule engine without a screen: each board is built by feeding a small JSON KifTree, a
 * board map plus an optional line of CSA moves, to GameBoard.makeBoardFromKifTree, then queried
 * through checkIllegal, komaCanDrop and komaCanGo. In a map key x is 10 minus the file; a key with
 * x 0, such as 7 for HI, puts that many pieces on sente's stand, and a board value is the piece
 * code. CSA and KifTree are also checked on their own with hand-written trees.
 */
package fm.wars.shogiquestplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** GameBoard, CSA and KifTree. Boards come from a KifTree board map: keys x * 11 + y, gote + 16. */
public class RulesTest {

    private static KifTree tree(String nodes, String map) {
        KifTree tree = new KifTree();
        // Each node may carry m (a CSA move, words allowed after it), k (first child), s (next
        // sibling) and c (comment).
        tree.makeKifTreeFromJson("{\"nodes\":[" + nodes + "],\"board\":{" + map + "}}");
        return tree;
    }

    /** The board after a line of moves, each node the first child of the one before. */
    static GameBoard board(String map, String... line) {
        // Node 0 is the start; each node points by k to the next, and the last gets k 0, no child,
        // so two moves give {k:1},{m:A,k:2},{m:B,k:0}.
        StringBuilder nodes = new StringBuilder("{\"k\":" + (line.length > 0 ? 1 : 0) + "}");
        for (int i = 0; i < line.length; i++) {
            nodes.append(",{\"m\":\"").append(line[i]).append("\",\"k\":").append(i + 1 < line.length ? i + 2 : 0).append("}");
        }
        GameBoard board = new GameBoard();
        // Plays to node line.length, the last move, so an empty line gives the map as written.
        board.makeBoardFromKifTree(tree(nodes.toString(), map), line.length);
        return board;
    }

    @Test
    public void mateNeedsNoEscapeCaptureOrInterposition() {
        // Gote OU 11 boxed in by its KY 21 and FU 22; sente drops HI on 15.
        String boxed = "\"100\":24,\"89\":18,\"90\":17,\"7\":1";
        // Key 100 is x 9, rank 1, square 11, holding 24; the HI is dropped from x 0, y 7 onto x 9,
        // rank 5.
        assertEquals(GameBoard.MOVE_MATE, board(boxed).checkIllegal(GameBoard.HI, 0, 7, 9, 5, 0));
        // Either extra gote piece, the one at key 114 or a 21 at key 91 (x 8, rank 3), turns the
        // mate into a plain MOVE_OK.
        assertEquals(GameBoard.MOVE_OK, board(boxed + ",\"114\":1").checkIllegal(GameBoard.HI, 0, 7, 9, 5, 0));
        assertEquals(GameBoard.MOVE_OK, board(boxed + ",\"91\":21").checkIllegal(GameBoard.HI, 0, 7, 9, 5, 0));
        // A gold dropped in front of OU 51 mates only when the pawn on 53 guards it.
        assertEquals(GameBoard.MOVE_MATE, board("\"56\":24,\"58\":1,\"5\":1").checkIllegal(GameBoard.KI, 0, 5, 5, 2, 0));
        assertEquals(GameBoard.MOVE_OK, board("\"56\":24,\"5\":1").checkIllegal(GameBoard.KI, 0, 5, 5, 2, 0));
    }

    @Test
    public void takingTheKingAndTheTryEndTheGame() {
        GameBoard b = board("\"56\":24,\"60\":7");
        // Capturing the king is reported, yet depth stays 0: checkIllegal judges the move without
        // leaving it on the board.
        assertEquals(GameBoard.MOVE_OU_CAPTURE, b.checkIllegal(GameBoard.HI, 5, 5, 5, 1, 0));
        assertEquals(0, b.depth);
        // Sente's king stepping from 52 onto 51 gives MOVE_TRY; gote's king sits on 11.
        assertEquals(GameBoard.MOVE_TRY, board("\"57\":8,\"100\":24").checkIllegal(GameBoard.OU, 5, 2, 5, 1, 0));
    }

    @Test
    public void fourthRepetitionIsJudgedByWhoGaveTheChecks() {
        String[] quiet = new String[12];
        String[] checked = new String[12];
        // Quiet: the kings shuffle 59-58 and 51-52 for 12 plies, three cycles. Checked: sente's
        // king first goes 28 to 29, then gote's rook checks it from 25 and from 35 as it swings
        // between 29 and 39.
        for (int i = 0; i < 12; i++) {
            quiet[i] = new String[]{"5958OU", "5152OU", "5859OU", "5251OU"}[i % 4];
            checked[i] = i == 0 ? "2829OU" : new String[]{"3929OU", "3525HI", "2939OU", "2535HI"}[i % 4];
        }
        // The 13th ply, king 59 to 58, brings the same position a fourth time with no checks.
        assertEquals(GameBoard.MOVE_REPETITION, board("\"64\":8,\"56\":24", quiet).checkIllegal(GameBoard.OU, 5, 9, 5, 8, 0));
        // Gote's HI checks sente's king every time; sente, the checked side, repeats.
        GameBoard b = board("\"96\":8,\"82\":23,\"56\":24", checked);
        // King 39 to 29 would repeat a fourth time under gote's checks, so the checked side is
        // blamed; stepping aside to 49 is allowed.
        assertEquals(GameBoard.MOVE_PERPETUAL_CHECKED, b.checkIllegal(GameBoard.OU, 7, 9, 8, 9, 0));
        assertEquals(GameBoard.MOVE_OK, b.checkIllegal(GameBoard.OU, 7, 9, 6, 9, 0));
    }

    @Test
    public void dropsKeepToThePawnFileAndTheLastRanks() {
        // Sente has a pawn on 53 (key 58) and a code-9 piece at x 3, rank 2.
        GameBoard b = board("\"58\":1,\"35\":9");
        // The pawn on file 5 bars another pawn drop there; the code-9 piece on file 7 does not.
        assertEquals(0, b.komaCanDrop(0, GameBoard.FU, 5, 6));
        assertEquals(1, b.komaCanDrop(0, GameBoard.FU, 3, 6));
        // A piece may not be dropped where it could never move: sente pawn or lance on rank 1,
        // sente knight on rank 2, gote knight on rank 8; gote may drop a pawn on rank 1.
        assertEquals(0, b.komaCanDrop(0, GameBoard.FU, 4, 1));
        assertEquals(1, b.komaCanDrop(1, GameBoard.FU, 4, 1));
        assertEquals(0, b.komaCanDrop(0, GameBoard.KY, 4, 1));
        assertEquals(0, b.komaCanDrop(0, GameBoard.KE, 4, 2));
        assertEquals(1, b.komaCanDrop(0, GameBoard.KE, 4, 3));
        assertEquals(0, b.komaCanDrop(1, GameBoard.KE, 4, 8));
    }

    @Test
    public void promotionIsOfferedInTheZoneAndForcedWhereThePieceCouldNotMoveOn() {
        GameBoard b = board("");
        // Codes as used here: 3 promotion optional, 2 promotion forced, 1 no promotion, 0 not a
        // legal move.
        assertEquals(3, b.komaCanGo(0, GameBoard.FU, 5, 3, 5, 2));
        assertEquals(2, b.komaCanGo(0, GameBoard.FU, 5, 2, 5, 1));
        assertEquals(1, b.komaCanGo(0, GameBoard.FU, 5, 5, 5, 4));
        assertEquals(2, b.komaCanGo(1, GameBoard.FU, 5, 8, 5, 9));
        // A knight landing on rank 2 must promote, on rank 3 may; a silver leaving the zone from
        // rank 3 may too.
        assertEquals(2, b.komaCanGo(0, GameBoard.KE, 5, 4, 4, 2));
        assertEquals(3, b.komaCanGo(0, GameBoard.KE, 5, 5, 4, 3));
        assertEquals(3, b.komaCanGo(0, GameBoard.GI, 5, 3, 4, 4));
        assertEquals(1, b.komaCanGo(0, GameBoard.HI, 5, 5, 5, 4));
        assertEquals(3, b.komaCanGo(0, GameBoard.KA, 9, 9, 1, 1));
        // The promoted bishop gets 1 where the plain bishop's 99 to 11 got 3; a lance cannot move
        // backward.
        assertEquals(1, b.komaCanGo(0, GameBoard.UM, 9, 9, 1, 1));
        assertEquals(0, b.komaCanGo(0, GameBoard.KY, 5, 5, 5, 6));
    }

    @Test
    public void csaNotationMirrorsTheFileAndNamesThePromotedPiece() {
        // The file is 10 minus x, so x 3 is file 7; a drop's source is written 00, and a pawn
        // moved with flag 1 is named TO.
        assertEquals("7776FU", CSA.toNotation(3, 7, 3, 6, CSA.FU, 0));
        assertEquals("0052KI", CSA.toNotation(0, 5, 5, 2, CSA.KI, 0));
        assertEquals("5352TO", CSA.toNotation(5, 3, 5, 2, CSA.fu, 1));
        assertEquals(3, CSA.notationToX("76"));
        assertEquals(6, CSA.notationToY("76"));
        assertEquals(CSA.um, CSA.notationToKoma("UM", 1));
    }

    @Test
    public void kifTreeWalksParentsDepthsPrefixesAndCorrectNodes() {
        // 0 -> 1 (sibling 4) -> 2 -> 3; 4 -> 5.
        KifTree t = tree("{\"k\":1},{\"m\":\"3353RY\",\"k\":2,\"s\":4},{\"m\":\"5161OU\",\"k\":3},"
                + "{\"m\":\"0062KI mate\",\"c\":\"end\"},{\"m\":\"0052KI\",\"k\":5},{\"m\":\"5152OU\"}", "");
        // Node 4 is node 1's sibling, so its parent is 0, and node 5 beneath it is at depth 2.
        assertEquals(0, t.parentOfPos(4));
        assertEquals(4, t.parentOfPos(5));
        assertEquals(2, t.depthOfPos(5));
        assertArrayEquals(new String[]{"0052KI", "5152OU"}, t.movesToPos(5));
        // Moves are matched as CSA strings against children: the KI drop to x 5, rank 2 is 0052KI,
        // node 4; from node 2, x 4 is file 6 and matches 0062KI despite the trailing mate; 3343RY
        // matches no child and gives -1.
        assertEquals(4, t.nextPosByMove(0, 0, 5, 5, 2, CSA.KI, 0));
        assertEquals(3, t.nextPosByMove(2, 0, 5, 4, 2, CSA.KI, 0));
        assertEquals(-1, t.nextPosByMove(0, 7, 3, 6, 3, CSA.RY, 0));
        // Only the root yields a correct child here; node 1 and leaf 5 give -1.
        assertEquals(1, t.correctNodeFromPos(0));
        assertEquals(-1, t.correctNodeFromPos(1));
        assertEquals(-1, t.correctNodeFromPos(5));
        assertEquals("end", t.getCommentAt(3));
    }
}
