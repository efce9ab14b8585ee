/*
 * Builds every key once, in the static initializer, from one seeded Random, so the tables hold the
 * same values on every run. Board keys are drawn first and stand keys after, and that draw order
 * fixes which value each slot gets.
 */
package fm.wars.shogiquestplus;

import java.util.Random;

/**
 * Random 64-bit keys for GameBoard's position hash, drawn once from a fixed seed. Bit 1 of every
 * key is clear, since GameBoard keeps its check flag there.
 */
public class ZobristTable {
    /**
     * Indexed directly by x and y, 0 to 10, with no offset, and by the full board code, 0 to 255.
     */
    private static final long[][][] board = new long[11][11][256];
    private static final long[][][] mochi = new long[2][16][19];

    static {
        final Random random = new Random(20150101L);
        for (long[][] column : board) {
            for (long[] square : column) {
                fill(square, random);
            }
        }
        for (long[][] stand : mochi) {
            for (long[] kind : stand) {
                fill(kind, random);
            }
        }
    }

    private static void fill(long[] keys, Random random) {
        for (int i = 0; i < keys.length; i++) {
            keys[i] = random.nextLong() & ~2L;
        }
    }

    /**
     * One key per square and board code; gote codes carry 0x80.
     */
    static long get(int x, int y, int koma) {
        return board[x][y][koma];
    }

    /**
     * One key per side, piece kind and stand count (up to 18 pawns).
     */
    static long getMochi(int teban, int koma, int count) {
        return mochi[teban][koma][count];
    }
}
