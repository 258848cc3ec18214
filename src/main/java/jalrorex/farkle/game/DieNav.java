/*
 * Picks, from one die and one of four axis directions, the best other die by geometry. It also
 * checks whether those picks let navigation reach every die from every start, and DiceLayout uses
 * that check to reject scattered layouts. Both methods are static and only read the coordinate
 * arrays.
 */
package jalrorex.farkle.game;

import java.util.Arrays;

/**
 * 方向导航：按方向在散落的骰子之间选出下一颗。纯几何的纯函数。
 */
public final class DieNav {
    /** 方向向量，顺序为 0:+z、1:-x、2:-z、3:+x。 */
    private static final float[][] AIM = {{0f, 1f}, {-1f, 0f}, {0f, -1f}, {1f, 0f}};

    private DieNav() {
    }

    /**
     * 从 {@code cursor} 沿 {@code dir} 选下一颗。
     * <p>得分 {@code along/dist²}：方向越正、距离越近越优先。该方向上没有候选时返回 {@code cursor}。
     */
    public static int geometric(float[] x, float[] z, int cursor, int dir) {
        // dir must be 0–3 or the AIM lookup throws; x and z must have equal length and cursor must
        // be a valid index.
        float ax = AIM[dir][0], az = AIM[dir][1];
        int best = cursor;
        float bestScore = 0f;
        float ox = x[cursor], oz = z[cursor];
        for (int i = 0; i < x.length; i++) {
            if (i == cursor) {
                continue;
            }
            float dx = x[i] - ox, dz = z[i] - oz;
            float d2 = dx * dx + dz * dz;
            if (d2 < 1e-8F) {
                continue;
            }
            float along = dx * ax + dz * az;
            // Only dice clearly ahead count, so dice level with or behind the cursor are never
            // picked.
            if (along <= 1e-4F) {
                continue;
            }
            // along/d² equals cosθ/distance: a die 0.1 straight ahead scores 10, one 0.1 ahead and
            // 0.1 sideways scores 0.1/0.02 = 5. Ties keep the lower index.
            float score = along / d2;
            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    /** {@code (x,z)} 强连通：从**每颗**出发只用 {@link #geometric} 的选择都能到达每颗？不连通就是死锁。 */
    public static boolean stronglyConnected(float[] x, float[] z) {
        int n = x.length;
        if (n <= 1) {
            return true;
        }
        int[][] next = new int[n][4];
        for (int i = 0; i < n; i++) {
            for (int d = 0; d < 4; d++) {
                int j = geometric(x, z, i, d);
                // −1 marks a direction with no candidate so the BFS skips it.
                next[i][d] = (j == i) ? -1 : j;
            }
        }
        // 从每颗出发做 BFS，检查能否到达全部骰子。
        boolean[] seen = new boolean[n];
        int[] queue = new int[n];
        for (int start = 0; start < n; start++) {
            int qh = 0, qt = 0;
            queue[qt++] = start;
            seen[start] = true;
            int reach = 1;
            while (qh < qt) {
                int u = queue[qh++];
                for (int d = 0; d < 4; d++) {
                    int v = next[u][d];
                    if (v < 0 || seen[v]) {
                        continue;
                    }
                    seen[v] = true;
                    queue[qt++] = v;
                    reach++;
                }
            }
            if (reach < n) {
                return false;
            }
            // seen is shared by all starts and cleared here before the next BFS.
            Arrays.fill(seen, false);
        }
        return true;
    }
}
