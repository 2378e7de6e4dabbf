/*
 * Holds the data of one drag event as strings and turns it into JSON text. Three constructors fill
 * different subsets of the fields, setters fill the rest afterwards, and any field left unset
 * stays null. toJSON copies most fields under fixed keys, trims the hash at its first underscore
 * and nests url only when it parses as an object. toString returns the same text.
 */
package com.pelvinor.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DragDat {

	/**
	 * Every field is a String and starts as null. JSONObject.put with a null value stores no key,
	 * so unset fields are simply missing from the output of toJSON.
	 */
	private String imgId, type, event, deviceGPS, eventGPS, eventType, eventId, eventTime;
	private String tel, sms, gps, tags, allowLoc;
	private String url, desc, info, sh, shTm; 
	/**
	 * gps_lat and gps_lng are filled only through their setters, and toJSON never writes them.
	 */
	private String gps_lat, gps_lng;
	private String hash, device, del;
	private String dragAction, domain;
    private String mediaId, destination, shareid, imageid;
    /**
     * breakTime is set only through its setter, and toJSON writes it under "breakTime".
     */
    private String breakTime;

    public String getDeviceGPS() {
        return deviceGPS;
    }

    public void setDeviceGPS(String deviceGPS) {
        this.deviceGPS = deviceGPS;
    }

    /**
     * deviceGPS, eventGPS, eventType, eventId, eventTime, hash, device, del, dragAction, domain
     * and breakTime are not parameters here, so they stay null until a setter fills them.
     */
    public DragDat(String imgId, String type, String event, String tel, String sms, String gps, String tags,
                   String allowLoc, String url, String desc, String info, String sh, String shTm,
                   String mediaId, String destination, String shareid, String imageid) {
		this.imgId = imgId;
		this.type = type;
		this.event = event;
		this.tel = tel;
		this.sms = sms;
		this.gps = gps;
		this.tags = tags;
		this.allowLoc = allowLoc;				
		this.url = url;
		this.desc = desc;
		this.info = info;
		this.sh = sh;
		this.shTm = shTm;
        this.mediaId = mediaId;
        this.destination = destination;
        this.shareid = shareid;
        this.imageid = imageid;
	}

	/**
	 * Only the id, allowLoc, sh and shTm are filled, so toJSON on such an instance emits just
	 * those four keys.
	 */
	public DragDat(String imgId, String allowLoc, String sh, String shTm) {		
		this.imgId = imgId;
		this.allowLoc = allowLoc;											
		this.sh = sh;
        this.shTm = shTm;
	}

	/**
	 * Only imgId and event are set; every other key is absent from toJSON.
	 */
	public DragDat(String imgId, String event) {
		this.imgId = imgId;
		this.event = event;
	}

	/**
	 * Returns imgId, which toJSON writes as "imgId". The separate imageid field is read through
	 * getImageId.
	 */
	public String getId() {
		return imgId;
	}

	public String getType() {
		return type;
	}

	public String getEvent() {
		return event;
	}
	
	public String getTel() {
		return tel;
	}
	
	public String getSms() {
		return sms;
	}
	
	public String getGps() {
		return gps;
	}
	
	public String getUrl() {
		return url;
	}

    public String getTags() {
        return tags;
    }
	
	public String getAllowLoc() {
		return allowLoc;
	}	

	public String getDesc() {
		return desc;
	}

	public String getInfo() { return info; }

	public String getSh() {
		return sh;
	}

	public void setSh(String sh) {
		this.sh = sh;
	}
		
	public String getShTm() {
		return shTm;
	}

	public void setShTm(String time) {
		shTm = time;
	}
	
	public String getGps_lat() {
		return gps_lat;
	}

	public void setGps_lat(String gps_lat) {
		this.gps_lat = gps_lat;
	}

	public String getGps_lng() {
		return gps_lng;
	}

	public void setGps_lng(String gps_lng) {
		this.gps_lng = gps_lng;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventGPS() {
		return eventGPS;
	}

	public void setEventGPS(String eventGPS) {
		this.eventGPS = eventGPS;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getEventTime() {
		return eventTime;
	}

	public void setEventTime(String eventTime) {
		this.eventTime = eventTime;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getDragAction() {
		return dragAction;
	}

	public void setDragAction(String dragAction) {
		this.dragAction = dragAction;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getDel() {
		return del;
	}

	public void setDel(String del) {
		this.del = del;
	}

    /**
     * The accessors use camel case (ShareId, ImageId), while toJSON writes the keys "shareid" and
     * "imageid" in lower case.
     */
    public String getShareId() { return shareid; }

    public void setShareId(String shareId) { this.shareid = shareId; }

    public String getImageId() { return imageid; }

    public void setImageId(String imageId) { this.imageid = imageId; }

    public void setBreakTime(String breakTime) {
        this.breakTime = breakTime;
    }

    public String getBreakTime() {
        return this.breakTime;
    }

	@Override 
	public String toString() { 	
		return this.toJSON();
	}

	/**
	 * Puts each field into one JSONObject and returns its text. If any put on the outer object
	 * throws, the result is an empty string and no partial JSON is returned. The hash keeps only
	 * the part before its first underscore when the split yields two or more pieces: "abc_2" gives
	 * "abc" and "a_b_c" gives "a". With "_abc" the result is the empty string. "abc_" stays whole,
	 * because split drops trailing empty pieces and leaves only one.
	 */
	public String toJSON() {
		try {			
			JSONObject ob = new JSONObject();			
			ob.put("imgId", imgId);
			ob.put("type", type);
			ob.put("event", event);
            ob.put("deviceGPS", deviceGPS);
            ob.put("eventGPS", eventGPS);
            ob.put("eventType", eventType);
            ob.put("eventId", eventId);
            ob.put("eventTime", eventTime);
			ob.put("tel", tel);
			ob.put("sms", sms);
			// The gps field is written under the key "loc", not "gps".
			ob.put("loc", gps);
			ob.put("tags", tags);
			ob.put("allowLoc", allowLoc);
			ob.put("desc", desc);												
            ob.put("info", info);
			ob.put("sh", sh);
			ob.put("shTm", shTm);
            // strip the "_suffix" part of the hash, if any
            ob.put("hash", (hash != null && hash.split("_").length >= 2)? hash.split("_")[0]:hash);
			ob.put("mediaId", mediaId);
			ob.put("device", device);
			ob.put("dragAction", dragAction);
			ob.put("domain", domain);
			ob.put("del", del);
			ob.put("destination", destination);
			ob.put("shareid", shareid);
			ob.put("imageid", imageid);
            ob.put("breakTime", breakTime);
            // url is nested only when it parses as a JSON object string. Otherwise, or when url is
            // null, the "url" key is left out and the parse error is swallowed.
            try {
                JSONObject urlObj = url != null ? new JSONObject(url) : null;
                ob.put("url", urlObj);
            } catch (JSONException e) {
            }
			return ob.toString();
		}
		catch (JSONException je) {
			// Reached only when a put on the outer object fails. A bad url is caught by its own
			// inner handler and never gets here.
			return "";
		}
	}	    
	
}
