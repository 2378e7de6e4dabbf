/*
 * Holds the per-search A* state for one GraphNode: its scores, the parent link used to rebuild a
 * path, and its weighted outgoing edges.
 */
package hk.com.tellavex.map.emsd4f;

import java.util.ArrayList;

class Node {

    public GraphNode graphNode;
    public Node parent;
    public double g_scores;
    public double f_scores;
    public double h_scores;

    public ArrayList<Edge> adjacencies;

    //constructor
    public Node(GraphNode graphNode){
        this.graphNode = graphNode;

        //heuristic: sum of the node's coordinates
        h_scores = graphNode.getX() + graphNode.getY();

        adjacencies = new ArrayList<>();

        reset();
    }

    /**
     * Leaves h_scores and adjacencies untouched, so only the search state is cleared before each
     * search.
     */
    public void reset() {
        g_scores=0;
        f_scores=0;
        parent=null;
    }

}
