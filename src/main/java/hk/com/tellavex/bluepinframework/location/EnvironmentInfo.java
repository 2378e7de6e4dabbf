/*
 * Lazily created, process-wide store of the loaded profile: events by id, beacons by string key,
 * the current event id and the loading and loaded flags that Bluepin checks before it requests a
 * profile. clear swaps in a fresh instance, so references obtained earlier keep pointing to the
 * old one.
 */
package hk.com.tellavex.bluepinframework.location;

import java.util.concurrent.ConcurrentHashMap;

public class EnvironmentInfo {

    private static EnvironmentInfo environmentInfo;
    ConcurrentHashMap<Integer, Event> events = new ConcurrentHashMap<>();
    ConcurrentHashMap<String, Beacon> allBeacons = new ConcurrentHashMap<>();
    int currentEventId;
    boolean profileLoaded=false;
	/**
	 * Marks a profile request in progress; Bluepin sets it before asking for a profile so later
	 * cycles do not ask again.
	 */
	boolean profileLoading=false;
    private EnvironmentInfo() {
        // -1 means no event is selected; Beacon.setRssi drops readings while it stays so.
        currentEventId = -1;
    }

    public static EnvironmentInfo getInstance() {
        if (environmentInfo == null)
            environmentInfo = new EnvironmentInfo();
        return environmentInfo;
    }

	public boolean isProfileLoaded() {return profileLoaded; }

	public void setProfileLoaded(boolean profileLoaded) {
		this.profileLoaded = profileLoaded;
	}

	public boolean isProfileLoading() {
		return this.profileLoading;
	}

	public void setProfileLoading(boolean profileLoading) {
		this.profileLoading=profileLoading;
	}

    public int getCurrentEventId() {
        return currentEventId;
    }

    public void setCurrentEventId(int currentEventId) {
        this.currentEventId = currentEventId;
    }

    public ConcurrentHashMap<String, Beacon> getAllBeacons(){
        return  allBeacons;
    }

    public void setAllBeacons(ConcurrentHashMap<String, Beacon> allBeacons) {
        this.allBeacons=allBeacons;
    }

    public ConcurrentHashMap<Integer, Event> getEvents() {
        return events;
    }

    public void setEvents(ConcurrentHashMap<Integer, Event> events){ this.events=events; }

	public static void clear(){
    	environmentInfo=new EnvironmentInfo();//To clear static variable environmentInfo
	}

}
