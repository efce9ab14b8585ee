package fm.wars.shogiquestplus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest {

    /** A board from a KifTree JSON board map, keys x * 11 + y, gote codes + 16. */
    static GameBoard board(String map) {
        KifTree tree = new KifTree();
        tree.makeKifTreeFromJson("{\"nodes\":[{}],\"board\":{" + map + "}}");
        GameBoard board = new GameBoard();
        board.makeBoardFromKifTree(tree, 0);
        return board;
    }

    @Test
    public void pinnedPieceMayMoveOnlyAlongThePin() {
        // Sente OU 59, KI 58; gote HI 51 pins the gold.
        GameBoard b = board("\"64\":8,\"63\":5,\"56\":23");
        assertEquals(GameBoard.MOVE_ILLEGAL_SUICIDE, b.checkIllegal(GameBoard.KI, 5, 8, 4, 8, 0));
        assertEquals(GameBoard.MOVE_OK, b.checkIllegal(GameBoard.KI, 5, 8, 5, 7, 0));
        assertEquals(GameBoard.KI, b.at(5, 8));
    }
}
