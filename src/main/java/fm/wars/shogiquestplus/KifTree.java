/*
 * Holds one problem's move tree, which Gson loads into a flat node array plus a starting board
 * map; makeKifTreeFromJson must run before any other method. Each node points to its first child
 * through k and to its next sibling through s, where 0 or less means none, and node 0 is the root.
 * Parents are found by scanning the array, paths are collected by climbing upward, and moves are
 * matched by walking down the child chain.
 */
package fm.wars.shogiquestplus;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KifTree {
    class JData {
        JNode[] nodes;
        Map<String, Integer> board;
    }

    class JNode {
        int k; // next (first child)
        int s; // sibling
        String m; // move
        int id;
        String c;
    }

    private JData data;

    public void makeKifTreeFromJson(String json) {
        Gson gson = new Gson();
        data = gson.fromJson(json, JData.class);
    }

    private int numNodes() {
        return data.nodes.length;
    }

    private JNode nodeAtPos(int pos) {
        return data.nodes[pos];
    }

    public Map<String, Integer> board() {
        return data.board;
    }

    /**
     * No parent link is stored, so the array is scanned. A node named as another's first child has
     * that node as its parent. Otherwise the previous sibling is found and its parent returned,
     * recursing left along the sibling chain. Returns -1 if nothing refers to pos.
     */
    int parentOfPos(int pos) {
        if (pos == 0) return -1;
        final int n = numNodes();
        for (int i = 0; i < n; i++) {
            JNode p = nodeAtPos(i);
            if (p.k == pos) {
                return i;
            }
        }
        for (int i = 0; i < n; i++) {
            JNode p = nodeAtPos(i);
            if (p.s == pos) {
                return parentOfPos(i);
            }
        }
        return -1;
    }

    int depthOfPos(int pos) {
        int res = 0;
        while (pos != 0) {
            pos = parentOfPos(pos);
            res++;
        }
        return res;
    }

    /**
     * Climbs from pos to the root and inserts each move at the front, so the array runs from root
     * to pos; the root's own move is left out.
     */
    String[] movesToPos(int pos) {
        final List<String> list = new ArrayList<String>();
        while (pos > 0) {
            final JNode node = nodeAtPos(pos);
            list.add(0, node.m);
            pos = parentOfPos(pos);
        }
        return list.toArray(new String[0]);
    }

    int nextPosByMove(final int pos, final int fx, final int fy, final int tx, final int ty, final int koma, final int nari) {
        final JNode node = data.nodes[pos];
        int k = node.k;
        if (k <= 0) {
            return -1;
        }
        final String move = CSA.toNotation(fx, fy, tx, ty, koma, nari);
        while (true) {
            final JNode kid = data.nodes[k];
            // This is a prefix match, so a stored move may have more characters after the six
            // built here.
            if (kid.m.startsWith(move)) {
                return k;
            }
            k = kid.s;
            if (k <= 0) {
                return -1;
            }
        }
    }

    int nextPosFromPos(int pos) {
        final JNode node = nodeAtPos(pos);
        int k = node.k;
        return k <= 0 ? -1 : k;
    }

    int lengthOfMainLineFromPos(int pos) {
        // Counts the nodes on the first-child chain, including pos itself: a chain pos → a → b
        // gives 3.
        return (pos == -1) ? 0 : lengthOfMainLineFromPos(nextPosFromPos(pos)) + 1;
    }

    private boolean isMoveAt(int pos, int x, int y) {
        final JNode node = nodeAtPos(pos);
        final String move = node.m;
        final String to = CSA.CSAGetTo(move);
        final int px = CSA.notationToX(to);
        final int py = CSA.notationToY(to);
        return x == px && y == py;
    }


    /**
     * Returns pos's first child only when pos is at an even depth and its main line has even
     * length. For example, the root (depth 0) with a 4-node line gives its child, and with a
     * 3-node line gives -1.
     */
    int correctNodeFromPos(int pos) {
        final int depth = depthOfPos(pos);
        if ((depth & 1) == 1) {
            return -1;
        }
        final int l = lengthOfMainLineFromPos(pos);
        if ((l & 1) == 1) {
            return -1;
        }
        return nextPosFromPos(pos);
    }

    String getHint() {
        return getCommentAt(0);
    }

    String getCommentAt(int pos) {
        final JNode node = nodeAtPos(pos);
        return node.c;
    }

}
