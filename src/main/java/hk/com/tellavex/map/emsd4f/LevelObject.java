package hk.com.tellavex.map.emsd4f;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * One floor level of the map. It keeps graph nodes by id, search nodes by id, and a grid index of
 * nodes keyed by floored (x, y) cell, plus the best route found so far.
 */
public class LevelObject {
    int id;
    String name;
    double mapX1, mapX2, mapY1, mapY2;
    /**
     * Stays -999 until setMapCorners is called, so coordinate conversion before then gives
     * meaningless pixels.
     */
    double mapScale = -999;
    ArrayList<GraphNode> nodes;
    HashMap<Integer, GraphNode> graphNodesHash;
    HashMap<Integer, Node> nodesHash;
    ArrayList<GraphNode> connectionNodes;
    HashMap<Integer, ArrayList<GraphNode>> eventConnectionNodes;
    HashMap<Pair<Integer, Integer>, ArrayList<GraphNode>> graphMap;
    ArrayList<GraphNode> route;
    ArrayList<ExhibitorModel> dataModels;

    public LevelObject(int id, String name) {
        this.id = id;
        this.name = name;
        nodes = new ArrayList<>();
        graphNodesHash = new HashMap<>();
        nodesHash = new HashMap<>();
        connectionNodes = new ArrayList<>();
        eventConnectionNodes = new HashMap<>();
        graphMap = new HashMap<>();
        route = new ArrayList<>();
        getScale();
    }

    public void setMapCorners(double x1, double y1, double x2, double y2) {
        mapX1 = x1;
        mapX2 = x2;
        mapY1 = y1;
        mapY2 = y2;

        // Fits the level's x span into 1024 pixels, e.g. x1=0, x2=256 gives scale 4.0. Equal x1
        // and x2 make the double division Infinity.
        mapScale = 1024 / Math.abs(mapX2 - mapX1);
    }

    public double getScale() {
        return mapScale;
    }

    /**
     * e.g. mapX1=10, scale 4, x=12 gives (12-10)*4 = 8.
     */
    public double getCoordX(float x) {
        return (x - mapX1) * this.getScale();
    }

    /**
     * e.g. mapY1=0, mapY2=100, scale 2, y=30 gives (100-30+0)*2 = 140, so larger map y is higher
     * on screen.
     */
    public double getCoordY(float y) {
        // y-axis is reverse from the map coordinate
        return (Math.abs(mapY2 - mapY1) - y + mapY1) * this.getScale();
    }

    /**
     * Get Level ID
     *
     * @return Integer ID
     */
    public int getId() {
        return id;
    }

    /**
     * Get level name
     *
     * @return Level name
     */
    public String getName() {
        return name;
    }

    /**
     * Re-adding an id replaces both map entries and builds a fresh Node, which drops that id's
     * earlier search edges. It also appends the node again to its grid cell. Ids of -999 or below
     * stay out of the grid.
     */
    public void addNode(GraphNode node) {
        graphNodesHash.put(node.getId(), node);

        nodesHash.put(node.getId(), new Node(node));

        if (node.getId() > -999) {
            // Cell key is the floored position, e.g. (3.7, -0.2) goes in cell (3, -1).
            int x = (int) Math.floor(node.getX()), y = (int) Math.floor(node.getY());
            ArrayList<GraphNode> list = graphMap.get(Pair.create(x, y));
            if (list == null) {
                list = new ArrayList<>();
                graphMap.put(Pair.create(x, y), list);
            }
            list.add(node);
        }
    }

    /**
     * Get nearest nodes from specific coordinate (x,y)
     *
     * @param targetX X coordinate
     * @param targetY Y coordinate
     * @return Nearest node
     */
    public ArrayList<GraphNode> getNearNodes(float targetX, float targetY) {
        // With no node in the grid index it returns an empty list. It returns every node in the
        // first non-empty square ring, unsorted, not just the single closest.
        int x = (int) Math.floor(targetX), y = (int) Math.floor(targetY);
        ArrayList<GraphNode> nearestNodes = new ArrayList<>();
        int i = 0;
        // widen the search square one cell at a time until some node is found
        while (nearestNodes.isEmpty() && !graphMap.isEmpty()) {
            for (int dx = -i; dx <= i; dx++)
                for (int dy = -i; dy <= i; dy++) {
                    if (graphMap.get(Pair.create(x + dx, y + dy)) != null)
                        nearestNodes.addAll(graphMap.get(Pair.create(x + dx, y + dy)));
                }
            i++;
        }
        return nearestNodes;
    }

    /**
     * Get all nodes in this level
     *
     * @return array list of Node
     */
    public ArrayList<GraphNode> getNodes() {
        // A copy in HashMap order; changing it does not change the level.
        return new ArrayList<>(graphNodesHash.values());
    }

    public GraphNode getNodeById(int node_id) {
        return graphNodesHash.get(node_id);
    }

    /**
     * Connect two nodes by adding intermediate nodes along the edge between them
     *
     * @param from_id Source node ID
     * @param to_id   Destination node ID
     */
    public void connectNodes(int from_id, int to_id) {
        GraphNode from_node = this.graphNodesHash.get(from_id),
                to_node = this.graphNodesHash.get(to_id);
        if (from_node == null || to_node == null)
            return;
        float dx = to_node.getX() - from_node.getX(),
                dy = to_node.getY() - from_node.getY();
        int every = 5;

        // Manhattan length split into steps of at most 5 units, e.g. dx=12, dy=-4 gives
        // ceil(16/5)=4 parts, so 3 new nodes each 3 right and 1 down.
        int connect_part = (int) Math.ceil((Math.abs(dx) + Math.abs(dy)) / every);

        // When connect_part is 0 or 1 (ends within 5 units), no intermediate node is made and from
        // links straight to to.
        GraphNode now_node = from_node, last_node;
        for (int i = 0; i < connect_part - 1; i++) {
            last_node = now_node;

            // New ids are minus the current node count, e.g. 10 nodes gives -10, so they stay
            // above -999 and are grid-indexed while there are fewer than 999 nodes.
            int node_id = -this.getNodes().size();
            now_node = new GraphNode(this.id, node_id, last_node.getX() + dx / connect_part, last_node.getY() + dy / connect_part);

            // Must precede the nodesHash lookup below, which finds the new node by its id.
            this.addNode(now_node);
            last_node.connectTo(now_node);

            double distance = Math.sqrt(Math.pow(last_node.getX() - now_node.getX(), 2) + Math.pow(last_node.getY() - now_node.getY(), 2));
            // The search edge runs only from last to now; reaching back needs a separate
            // connectNodes call the other way.
            nodesHash.get(last_node.getId()).adjacencies.add(new Edge(nodesHash.get(now_node.getId()), distance));
        }

        now_node.connectTo(to_node);

        double distance = Math.sqrt(Math.pow(now_node.getX() - to_node.getX(), 2) + Math.pow(now_node.getY() - to_node.getY(), 2));
        nodesHash.get(now_node.getId()).adjacencies.add(new Edge(nodesHash.get(to_node.getId()), distance));
    }

    /**
     * Connect node to Event Series ID
     *
     * @param from_id  Source node ID
     * @param to_id    Destination node ID
     * @param event_id Event series ID
     */
    public void connectNodesToEvent(int from_id, int to_id, int event_id) {
        // from_id must already be added. Calling again with the same pair appends the same node to
        // the list again.
        ArrayList<GraphNode> node_array = this.eventConnectionNodes.get(event_id);
        if (node_array == null)
            node_array = new ArrayList<>();

        GraphNode update_node = this.graphNodesHash.get(from_id);
        update_node.connectToEvent(event_id, to_id);

        this.graphNodesHash.put(from_id, update_node);
        node_array.add(update_node);
        this.eventConnectionNodes.put(event_id, node_array);
    }

    /**
     * Returns null, not an empty list, for an event with no connections.
     */
    public ArrayList<GraphNode> getConnectionNodesToEvent(int event_id) {
        ArrayList<GraphNode> return_array = null;
        if (this.eventConnectionNodes.containsKey(event_id)) {
            return_array = this.eventConnectionNodes.get(event_id);
        }
        return return_array;
    }

    /**
     * Live key view of the map; it changes as connections are added.
     */
    public Set<Integer> getConnectedEventId() {
        return this.eventConnectionNodes.keySet();
    }

    public void setDataModels(ArrayList<ExhibitorModel> dataModels) {
        this.dataModels = dataModels;
    }

    public ArrayList<GraphNode> getRoute() {
        return this.route;
    }

    public void clearRoute() {
        // A new list rather than clear(), so a list already handed out by getRoute keeps its
        // nodes.
        route = new ArrayList<>();
    }

    /**
     * Search for possible path in level
     *
     * @param graphSource Starting node
     * @param graphGoal   Ending node
     * @return list of nodes
     */
    public ArrayList<GraphNode> AstarSearch(GraphNode graphSource, GraphNode graphGoal) {
        // Both nodes must belong to this level. Resetting every node first keeps parents and
        // scores from an earlier search out of this one.
        Node source = nodesHash.get(graphSource.getId()), goal = nodesHash.get(graphGoal.getId());
        ArrayList<GraphNode> path = new ArrayList<>();

        Set<Node> explored = new HashSet<>();
        for (Node node : nodesHash.values())
            node.reset();

        // Lowest f_scores (g + h) is polled first.
        PriorityQueue<Node> queue = new PriorityQueue<Node>(20, new Comparator<Node>() {
            //override compare method
            @Override
            public int compare(Node i, Node j) {
                if (i.f_scores > j.f_scores) {
                    return 1;
                } else if (i.f_scores < j.f_scores) {
                    return -1;
                } else {
                    return 0;
                }
            }

        });

        //cost from start
        source.g_scores = 0;

        queue.add(source);
        boolean found = false;

        while ((!queue.isEmpty()) && (!found)) {

            //the node in having the lowest f_score value
            Node current = queue.poll();

            explored.add(current);

            //goal found
            if (current.graphNode.getId() == goal.graphNode.getId()) {
                // Stops at the goal without expanding it further.
                found = true;
                continue;
            }

            //check every child of current node
            for (Edge e : current.adjacencies) {
                Node child = e.target;
                double cost = e.cost;
                double temp_g_scores = current.g_scores + cost;
                double temp_f_scores = child.h_scores + temp_g_scores;

                /*if child node has been evaluated and
                the newer f_score is higher, skip*/

                if ((explored.contains(child)) &&
                        (temp_f_scores >= child.f_scores)) {
                    continue;
                }

                /*if child node is not in queue or
                newer f_score is lower*/

                else if ((!queue.contains(child)) ||
                        (temp_f_scores < child.f_scores)) {

                    child.parent = current;
                    child.g_scores = temp_g_scores;
                    child.f_scores = temp_f_scores;

                    // PriorityQueue does not reorder when a queued node's score changes, so the
                    // node is removed and re-added to take its new place.
                    if (queue.contains(child)) {
                        queue.remove(child);
                    }

                    queue.add(child);

                }

            }

        }

        //trace back the path
        Node n = goal;
        // If the goal was never reached its parent is still null, so the path holds only the goal.
        while (n != null) {
            path.add(n.graphNode);
            n = n.parent;
        }
        Collections.reverse(path);

        // route keeps the shortest path found by node count across calls until clearRoute. So the
        // returned list may come from an earlier search rather than this one; a search that
        // reaches no goal replaces only an empty route.
        if (route.isEmpty() || found && path.size() < route.size())
            route = path;

        return route;
    }
}
