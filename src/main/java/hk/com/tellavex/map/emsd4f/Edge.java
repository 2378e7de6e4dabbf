/*
 * Holds an immutable target Node and a double cost for one link.
 */
package hk.com.tellavex.map.emsd4f;

class Edge {
    public final Node target;
    public final double cost;
    public Edge(Node argTarget, double argCost) {
        target = argTarget;
        cost = argCost;
    }
}
