/*
 * A max-flow graph in flat arrays: head[u] holds u's first edge slot, nxt links slots into a
 * chain, to holds targets and cap holds residual capacity. addEdge always fills an even slot and
 * the next odd one, so e^1 is the reverse edge. maxFlow alternates a BFS level graph with
 * blocking-flow DFS that uses the iter current-arc pointers. Afterwards reachableFrom yields the
 * source side of a minimum cut. ensure grows the edge arrays by doubling.
 */
package landerel.grabcut;

import java.util.Arrays;

/**
 * 使用 Dinic 算法求解的最大流 / 最小割图。
 *
 * <p>使用平铺的边数组（每条边以及它的反向边在相邻位置），并复用 BFS 队列。
 */
final class Graph {
    /**
     * Residual capacities at or below this count as saturated in bfs, dfs and reachableFrom.
     */
    private static final double EPS = 1e-10;

    private final int n;
    private final int[] head;
    private int[] to;
    private int[] nxt;
    private double[] cap;
    /**
     * Starts at 0 and grows in pairs, which keeps the e^1 reverse-edge pairing.
     */
    private int ecnt;

    // 复用的工作缓冲区。
    private final int[] level;
    /**
     * Current-arc pointer per node, reset each phase so dfs never rescans dead edges.
     */
    private final int[] iter;
    private final int[] queue;

    Graph(final int vertexCount, final int edgeHint) {
        this.n = vertexCount;
        this.head = new int[n];
        Arrays.fill(head, -1);
        this.level = new int[n];
        this.iter = new int[n];
        this.queue = new int[n];
        int initialCapacity = Math.max(16, edgeHint);
        this.to = new int[initialCapacity];
        this.nxt = new int[initialCapacity];
        this.cap = new double[initialCapacity];
    }

    private void ensure(final int extra) {
        if (ecnt + extra <= to.length) {
            return;
        }
        int newLen = Math.max(to.length * 2, ecnt + extra);
        to = Arrays.copyOf(to, newLen);
        nxt = Arrays.copyOf(nxt, newLen);
        cap = Arrays.copyOf(cap, newLen);
    }

    void addEdge(final int from, final int t, double c) {
        // Negative capacities are treated as 0.
        if (c < 0) {
            c = 0;
        }
        ensure(2);
        to[ecnt] = t;
        cap[ecnt] = c;
        nxt[ecnt] = head[from];
        head[from] = ecnt++;

        to[ecnt] = from;
        cap[ecnt] = 0.0;
        nxt[ecnt] = head[t];
        head[t] = ecnt++;
    }

    /**
     * Two independent pairs, four slots, with capacity c in each direction.
     */
    void addUndirected(final int u, final int v, final double c) {
        addEdge(u, v, c);
        addEdge(v, u, c);
    }

    double maxFlow(final int s, final int t) {
        double flow = 0.0;
        while (bfs(s, t)) {
            // Every BFS phase restarts each node's arc scan from its first edge.
            System.arraycopy(head, 0, iter, 0, n);
            double pushed;
            while ((pushed = dfs(s, t, Double.POSITIVE_INFINITY)) > EPS) {
                flow += pushed;
            }
        }
        return flow;
    }

    private boolean bfs(final int s, final int t) {
        Arrays.fill(level, -1);
        int qh = 0;
        int qt = 0;
        level[s] = 0;
        queue[qt++] = s;
        while (qh < qt) {
            int u = queue[qh++];
            for (int e = head[u]; e != -1; e = nxt[e]) {
                if (cap[e] > EPS && level[to[e]] < 0) {
                    level[to[e]] = level[u] + 1;
                    queue[qt++] = to[e];
                }
            }
        }
        return level[t] >= 0;
    }

    private double dfs(final int u, final int t, final double f) {
        if (u == t) {
            return f;
        }
        double sent = 0.0;
        // Pushes repeatedly through u until f is met or the arcs run out, moving flow onto the
        // paired reverse edge.
        while (iter[u] != -1 && sent < f) {
            int e = iter[u];
            int v = to[e];
            if (cap[e] > EPS && level[v] == level[u] + 1) {
                double add = dfs(v, t, Math.min(f - sent, cap[e]));
                if (add > EPS) {
                    cap[e] -= add;
                    cap[e ^ 1] += add;
                    sent += add;
                    continue;
                }
            }
            // The arc advances only when it can take no more flow.
            iter[u] = nxt[e];
        }
        if (sent <= EPS) {
            // A node that delivered nothing is cut from this phase's level graph.
            level[u] = -1;
        }
        return sent;
    }

    /** 找到从 {@code s} 出发在残余图上可达的节点，返回每个节点是否可达。 */
    boolean[] reachableFrom(final int s) {
        // Reuses the shared queue buffer, so it must not run while maxFlow is running.
        boolean[] seen = new boolean[n];
        int qh = 0;
        int qt = 0;
        seen[s] = true;
        queue[qt++] = s;
        while (qh < qt) {
            int u = queue[qh++];
            for (int e = head[u]; e != -1; e = nxt[e]) {
                if (cap[e] > EPS && !seen[to[e]]) {
                    seen[to[e]] = true;
                    queue[qt++] = to[e];
                }
            }
        }
        return seen;
    }
}
