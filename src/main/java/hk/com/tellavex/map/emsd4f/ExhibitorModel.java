/*
 * A plain holder for one exhibitor: hall, booth, ename and cname strings, x and y float
 * coordinates, and an event id, all set in the constructor and read through getters. CustomAdapter
 * displays the booth, ename and cname.
 */
package hk.com.tellavex.map.emsd4f;

public class ExhibitorModel {
    String hall;
    String booth;
    String ename;
    String cname;
    float x;
    float y;
    int event_id;

    public ExhibitorModel(String hall, String booth, String ename, String cname, float x, float y, int event) {
        this.hall = hall;
        this.booth = booth;
        this.ename = ename;
        this.cname = cname;
        this.x = x;
        this.y = y;
        this.event_id = event;
    }

    public String getHall() { return hall; }

    public String getBooth() {
        return booth;
    }

    public String getEname() {
        return ename;
    }

    public String getCname() {
        return cname;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getEventId() {
        return event_id;
    }
}
