/*
 * A node with an id, an event id and an x/y position, which keeps a list of neighbour nodes and a
 * map from another event id to one node id in that event. Links are one-way: connectTo adds only
 * to this node's list, so isConnectedTo checks only that direction.
 */
package hk.com.tellavex.map.emsd4f;

import java.util.ArrayList;
import java.util.HashMap;

public class GraphNode{
    int node_id;
    int event_id;
    float x;
    float y;
    ArrayList<GraphNode> connections;
    HashMap<Integer, Integer> event_connections;

    public GraphNode(int event, int id, float x, float y){
        this.event_id = event;
        this.node_id = id;
        this.x = x;
        this.y = y;
        this.connections = new ArrayList<GraphNode>();
        this.event_connections = new HashMap<Integer, Integer>();
    }

    public int getId(){
        return node_id;
    }

    public float getX(){
        return x;
    }

    public float getY(){
        return y;
    }

    public void connectTo(GraphNode node){
        connections.add(node);
    }

    public void connectToEvent(int event_id, int node_id){
        // A second call for the same event_id replaces the node id stored earlier.
        event_connections.put(event_id, node_id);
    }

    public int getConnectionsToEvent(int event_id){
        // Auto-unboxing throws NullPointerException when no node id was stored for event_id.
        return event_connections.get(event_id);
    }

    public boolean isConnectedTo(GraphNode node){
        return connections.contains(node);
    }
}
