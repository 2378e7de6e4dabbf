/*
 * Stand-in: the SDK's cloud (com.pelvinor.sdk) on api.cyphy.com, cloud.cyphy.com and share.cyphy.com,
 * answering each call in the format the SDK's client code reads. install() seeds the state in memory from
 * stubs/data/cloud (project with its beacons and playlists, users, events, shared images, media files);
 * likes, follows, profiles, avatars, shares and uploaded logs then change it. Sign-in (my/sdk,
 * cms/logonapi) and ads (my/ad, my/collectionad) are plain stand-ins.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class CloudStub {
    static final String MEDIA = "https://cloud.cyphy.com/media/";
    static final String AVATAR = "https://api.cyphy.com/avatar/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Asia/Hong_Kong"));

    // The data files' shapes
    static class Project {
        String sdkKey, appId, projectId, pushInterval, pushLimit, scanVal, restVal, authCache;
        Map<String, Ad> ads;
        List<Beacon> beacons;
        List<Removed> removed;
    }

    static class Ad {
        String show;
        List<String> url;
    }

    static class Removed {
        String ibeaconId, datetime;
    }

    static class Beacon {
        String deviceId, ibeaconId, firmware, ibType, ibRange, datetime, lotKey, device, deviceGps, dragX,
                repushMins, rePushTimes, playlistId, playlistUpdatedTime, breakTime, eventId;
        List<Map<String, String>> message;
        List<Step> steps;
    }

    static class Step {
        String imgId, mediaId, imageid, type, desc, info, tel, sms, gps, tag, allowLoc, sh, shTm,
                dragAction, dragActionAfterSec, del, destination;
    }

    static class Event {
        String eventId, event, eventType, eventTime, eventGps, file;
    }

    static class User {
        String userId, numid, username, email, password, enableShare, matchCode, gender, birthday, mobileNo,
                mobileNoCtry, organization, title, website, tags, location;
        String profileImgURL = "", fdListLastUpdate = "", fansListLastUpdate = "";
        Set<String> follows = new LinkedHashSet<>();
    }

    static class Share {
        String shareid, imageid, hash, userid, eventId, file, desc, tags, deviceId, location, gpsLat, gpsLong,
                shMode, tel, sms, info, relLink;
        float heightScale;
        long time;
        int commentNum, viewCount;
        Map<String, String> likes = new LinkedHashMap<>();
    }

    private static Project project;
    private static Map<String, Event> events;
    private static Map<String, User> users;
    private static Map<String, Share> shares;
    private static int shareSeq;
    private static final Map<String, byte[]> avatars = new HashMap<>();
    private static final Map<String, String> batteries = new HashMap<>();
    private static final List<String> logs = new ArrayList<>();
    private static final List<String> media = new ArrayList<>();

    /** Seeds the state from the data files (again, if called again) and serves the three hosts. */
    public static synchronized void install() throws IOException {
        Path dir = StubServer.DATA.resolve("cloud");
        project = GSON.fromJson(StubServer.read(dir.resolve("project.json")), Project.class);
        events = new LinkedHashMap<>();
        for (Event e : GSON.fromJson(StubServer.read(dir.resolve("events.json")), Event[].class)) events.put(e.eventId, e);
        users = new LinkedHashMap<>();
        for (User u : GSON.fromJson(StubServer.read(dir.resolve("users.json")), User[].class)) users.put(u.userId, u);
        shares = new LinkedHashMap<>();
        for (Share s : GSON.fromJson(StubServer.read(dir.resolve("images.json")), Share[].class)) shares.put(s.shareid, s);
        shareSeq = shares.size();
        avatars.clear();
        batteries.clear();
        logs.clear();
        media.clear();
        StubServer.register("api.cyphy.com", CloudStub::api);
        StubServer.register("cloud.cyphy.com", CloudStub::cloud);
        StubServer.register("share.cyphy.com", CloudStub::share);
    }

    /** The bodies mi/log received, in order. */
    public static synchronized List<String> receivedLogs() {
        return new ArrayList<>(logs);
    }

    /** The names of the media files served, in order. */
    public static synchronized List<String> servedMedia() {
        return new ArrayList<>(media);
    }

    /** The avatar file profile/avatar stored for userId, or null. */
    public static synchronized byte[] avatar(String userId) {
        return avatars.get(userId);
    }

    /** The battery level cpp2.php last reported for a beacon id, or null. */
    public static synchronized String battery(String ibeaconId) {
        return batteries.get(canon(ibeaconId));
    }

    // ---------------------------------------------------------------- hosts

    private static synchronized void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/avatar/")) {
            byte[] data = avatars.get(path.substring("/avatar/".length()));
            if (data == null) StubServer.reply(ex, 404, "no avatar");
            else StubServer.reply(ex, 200, data, "image/png");
            return;
        }
        Object out;
        if (path.equals("/mi/log")) {
            out = miLog(new String(StubServer.body(ex), StandardCharsets.UTF_8));
        } else if (path.equals("/profile/avatar")) {
            out = profileAvatar(StubServer.multipart(ex));
        } else {
            Map<String, String> p = StubServer.params(ex);
            switch (path) {
                case "/my/sdk": out = signIn(p); break;
                case "/my/ad": out = ad(p, "ad"); break;
                case "/my/collectionad": out = ad(p, "collectionad"); break;
                case "/image/getbigimage": out = bigImage(p); break;
                case "/image/recommend": out = imageRecommend(p); break;
                case "/image/relatedShare": out = relatedShare(p); break;
                case "/image/search": out = imageSearch(p); break;
                case "/image/detail": out = imageDetail(p); break;
                case "/image/upload": out = imageUpload(p); break;
                case "/user/recommend": out = userList(p, false); break;
                case "/user/search": out = userList(p, true); break;
                case "/user/follow": out = follow(p); break;
                case "/event/recommend": out = eventList(p, false); break;
                case "/event/search": out = eventList(p, true); break;
                case "/fav/like": out = like(p); break;
                case "/my/fav": out = myFav(p); break;
                case "/my/groupfavbytag": out = myFavByEvent(p); break;
                case "/my/fd": out = friends(p); break;
                case "/my/images": out = myImages(p); break;
                case "/profile/info": out = profileInfo(p); break;
                case "/profile/modify": out = profileModify(p); break;
                default: StubServer.reply(ex, 404, "not found"); return;
            }
        }
        StubServer.reply(ex, 200, GSON.toJson(out));
    }

    private static synchronized void cloud(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/media/")) {
            String name = path.substring("/media/".length());
            Path file = StubServer.DATA.resolve("cloud").resolve("media").resolve(name);
            if (!name.matches("[A-Za-z0-9._-]+") || !Files.isRegularFile(file)) {
                StubServer.reply(ex, 404, "no file");
            } else {
                media.add(name);
                StubServer.reply(ex, 200, Files.readAllBytes(file), "image/png");
            }
            return;
        }
        Map<String, String> p = StubServer.params(ex);
        Object out;
        switch (path) {
            case "/cms/api/getIbeaconBySdkKey.php": out = projectBeacons(p); break;
            case "/cms/api/cpp2.php": out = beaconVersions(p); break;
            case "/cms/api/deviceDetailsApi2.php": out = beaconDetails(p); break;
            case "/cms/api/d.php": out = dragContent(p); break;
            case "/cms/logonapi": out = logon(p); break;
            default: StubServer.reply(ex, 404, "not found"); return;
        }
        StubServer.reply(ex, 200, GSON.toJson(out));
    }

    /** sharing.php: the page a share link opens, by ids or by the content packed into j. */
    private static synchronized void share(HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.params(ex);
        if (!ex.getRequestURI().getPath().equals("/sharing.php")) {
            StubServer.reply(ex, 404, "not found");
            return;
        }
        String desc = null, img = null;
        Share s = shares.get(p.getOrDefault("shareID", ""));
        if (s != null && s.imageid.equals(p.get("imgID"))) {
            desc = s.desc;
            img = MEDIA + s.file;
        } else if (!p.getOrDefault("j", "").isEmpty()) {
            try {
                Map<?, ?> j = GSON.fromJson(new String(Base64.getDecoder().decode(p.get("j")), StandardCharsets.UTF_8), Map.class);
                desc = String.valueOf(j.get("desc"));
                img = String.valueOf(j.get("bigurl"));
            } catch (RuntimeException e) {
                desc = null;
            }
        }
        if (desc == null) {
            StubServer.reply(ex, 404, "share not found");
            return;
        }
        String html = "<html><body><h1>" + esc(desc) + "</h1><img src=\"" + esc(img) + "\"></body></html>";
        StubServer.reply(ex, 200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    // ---------------------------------------------------------------- sign-in, ads, beacons

    private static Object signIn(Map<String, String> p) {
        if (!project.sdkKey.equals(p.get("sdk_key")) || (p.containsKey("app_key") && !project.appId.equals(p.get("app_key")))) {
            return err("401", "SDK key or package name invalid");
        }
        String device = p.getOrDefault("uuid", "").isEmpty() ? p.getOrDefault("deviceId", "") : p.get("uuid");
        if (device.isEmpty()) return err("400", "Device id missing");
        User u = deviceUser("U" + sha256("user:" + device).substring(0, 10).toUpperCase(Locale.US));
        if (p.containsKey("location") && u.location == null) u.location = p.get("location");
        List<Object> devices = new ArrayList<>();
        for (Beacon b : project.beacons) devices.add(device(b));
        return obj("code", "0", "errMsg", "", "userId", u.userId, "token", token(u.userId), "username", u.username,
                "numid", u.numid, "uuid", p.get("uuid"), "location", u.location, "profileImgURL", u.profileImgURL,
                "enableAddrBk", "0", "fdListLastUpdate", u.fdListLastUpdate, "fansListLastUpdate", u.fansListLastUpdate,
                "push_interval", project.pushInterval, "push_limit", project.pushLimit, "projectId", project.projectId,
                "scan_val", project.scanVal, "rest_val", project.restVal, "auth_cache", project.authCache,
                "devices", devices);
    }

    private static Object logon(Map<String, String> p) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(p.getOrDefault("email", "")) && u.password != null
                    && u.password.equals(p.get("password"))) {
                return obj("code", "0", "errMsg", "", "userId", u.userId, "username", u.username, "enableShare", u.enableShare);
            }
        }
        return obj("code", "101", "errMsg", "Invalid email or password", "enableShare", "0");
    }

    private static Object ad(Map<String, String> p, String which) {
        if (!project.sdkKey.equals(p.get("sdk_key"))) return err("404", "SDK key invalid");
        Ad ad = project.ads.get(which);
        return obj("code", "0", "errMsg", "", "show", ad.show, "url", ad.url);
    }

    /** getIbeaconBySdkKey.php: the project's beacons changed on or after the day given (all for ""). */
    private static Object projectBeacons(Map<String, String> p) {
        if (!project.sdkKey.equals(p.get("key"))) return err("404", "No project for this key");
        String since = p.getOrDefault("datetime", "");
        List<Object> device = new ArrayList<>();
        for (Beacon b : project.beacons) {
            if (b.datetime.compareTo(since) < 0) continue;
            device.add(obj("deviceId", b.deviceId, "ibeaconId", b.ibeaconId, "firmware", b.firmware, "ibType", b.ibType,
                    "ibRange", b.ibRange, "datetime", b.datetime, "lotKey", b.lotKey));
        }
        List<Object> removed = new ArrayList<>();
        for (Removed r : project.removed) {
            if (r.datetime.compareTo(since) >= 0) removed.add(obj("ibeaconId", r.ibeaconId));
        }
        return obj("code", "0", "errMsg", "", "device", device, "removed", removed);
    }

    /** cpp2.php: the version fields of each beacon asked for; keeps the battery levels reported with them. */
    private static Object beaconVersions(Map<String, String> p) {
        String[] ids = p.getOrDefault("ibeaconId", "").split(",");
        String[] levels = p.getOrDefault("battery", "").split(",");
        List<Object> devices = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            if (i < levels.length && !levels[i].isEmpty()) batteries.put(canon(ids[i]), levels[i]);
            Beacon b = beacon(ids[i], p.get("projectId"));
            if (b == null) continue;
            Step cover = b.steps.get(0);
            Map<String, Object> slide = obj("playlistId", b.playlistId, "playlistUpdatedTime", b.playlistUpdatedTime,
                    "breakTime", b.breakTime, "steps", List.of(obj("imgId", cover.imgId, "mediaId", cover.mediaId)));
            devices.add(obj("ibeaconId", b.ibeaconId, "area1", obj("slideshow", List.of(slide)),
                    "repushMins", b.repushMins, "rePushTimes", b.rePushTimes, "lastUpdate", b.datetime,
                    "ibRange", b.ibRange, "pushStatus", pushStatus(b)));
        }
        return devices.isEmpty() ? err("404", "No beacon found") : obj("devices", devices);
    }

    /** deviceDetailsApi2.php: the full details and playlist of each beacon asked for. */
    private static Object beaconDetails(Map<String, String> p) {
        List<Object> devices = new ArrayList<>();
        for (String id : p.getOrDefault("ibeaconId", "").split(",")) {
            Beacon b = beacon(id, p.get("projectId"));
            if (b != null) devices.add(device(b));
        }
        if (devices.isEmpty()) return obj("code", "404", "errMsg", "No beacon found", "devices", devices);
        return obj("devices", devices);
    }

    /** d.php: a beacon's content in the drag format. */
    private static Object dragContent(Map<String, String> p) {
        Beacon b = beacon(p.getOrDefault("ibeaconId", ""), null);
        if (b == null) return err("404", "No beacon found");
        Event e = events.get(b.eventId);
        List<Object> steps = new ArrayList<>();
        for (Step s : b.steps) {
            Map<String, Object> step = step(s);
            step.put("format", step.remove("type"));
            step.put("loc", b.device);
            step.put("domain", "1");
            steps.add(step);
        }
        Map<String, Object> slide = obj("eventId", e.eventId, "event", e.event, "eventType", e.eventType,
                "eventTime", e.eventTime, "eventGps", e.eventGps, "steps", steps);
        return obj("code", "0", "errMsg", "", "dragX", b.dragX, "ibRange", b.ibRange, "device", b.device,
                "area1", obj("slideshow", List.of(slide)), "message", b.message);
    }

    /** getbigimage: the large image of a media hash (the part before "_"). */
    private static Object bigImage(Map<String, String> p) {
        Share s = shareByHash(p.getOrDefault("hash", ""));
        return s == null ? err("404", "Image not found") : obj("code", "0", "errMsg", "", "bigurl", MEDIA + s.file);
    }

    private static Map<String, Object> device(Beacon b) {
        Event e = events.get(b.eventId);
        Step cover = b.steps.get(0);
        List<Object> steps = new ArrayList<>();
        for (Step s : b.steps) steps.add(step(s));
        Map<String, Object> slide = obj("eventId", e.eventId, "event", e.event, "eventType", e.eventType,
                "eventTime", e.eventTime, "eventGps", e.eventGps, "deviceGps", b.deviceGps, "scheduleGps", e.eventGps,
                "breakTime", b.breakTime, "playlistId", b.playlistId, "playlistUpdatedTime", b.playlistUpdatedTime,
                "steps", steps);
        return obj("ibeaconId", b.ibeaconId, "domain", "1", "device", b.device, "lastUpdate", b.datetime,
                "ibRange", b.ibRange, "rePushTimes", b.rePushTimes, "repushMins", b.repushMins,
                "pushStatus", pushStatus(b), "dragX", b.dragX, "message", b.message,
                "cpp", obj("mediaId", cover.mediaId, "parentPlaylistId", b.playlistId, "playlistItem", cover.imgId,
                        "reportedTime", b.playlistUpdatedTime, "subPlaylistId", ""),
                "playlistCover", obj("deviceId", b.deviceId, "mediaId", cover.mediaId, "parentPlaylistId", b.playlistId,
                        "subPlaylistId", ""),
                "area1", obj("slideshow", List.of(slide)));
    }

    /** A playlist step; its image, hash and share come from the shared image it names. */
    private static Map<String, Object> step(Step s) {
        Share img = null;
        for (Share sh : shares.values()) {
            if (sh.imageid.equals(s.imageid)) {
                img = sh;
                break;
            }
        }
        return obj("imgId", s.imgId, "mediaId", s.mediaId, "type", s.type, "desc", s.desc, "info", s.info,
                "tel", s.tel, "sms", s.sms, "gps", s.gps, "tag", s.tag, "allowLoc", s.allowLoc, "sh", s.sh,
                "shTm", s.shTm, "dragAction", s.dragAction, "dragActionAfterSec", s.dragActionAfterSec, "del", s.del,
                "destination", s.destination, "shareid", img.shareid, "imageid", img.imageid, "hash", img.hash,
                "hashDrag", img.hash + "_" + s.mediaId, "prefix", MEDIA, "img", img.file, "drag", img.file,
                "url", obj("_0", MEDIA + img.file));
    }

    private static String pushStatus(Beacon b) {
        return "p".equals(b.ibType) ? "1" : "0";
    }

    /** The project's beacon with this id (major and minor compared as numbers), or null. */
    private static Beacon beacon(String id, String projectId) {
        if (projectId != null && !projectId.isEmpty() && !projectId.equals(project.projectId)) return null;
        for (Beacon b : project.beacons) {
            if (canon(b.ibeaconId).equals(canon(id))) return b;
        }
        return null;
    }

    /** UUID_MMMMM_mmmmm in upper case, whatever padding the id came with. */
    private static String canon(String id) {
        String[] a = id.trim().toUpperCase(Locale.US).split("_");
        try {
            return a[0] + String.format(Locale.US, "_%05d_%05d", Integer.parseInt(a[1]), Integer.parseInt(a[2]));
        } catch (RuntimeException e) {
            return id.trim().toUpperCase(Locale.US);
        }
    }

    // ---------------------------------------------------------------- images

    private static Object imageRecommend(Map<String, String> p) {
        User viewer = users.get(p.get("userId"));
        String near = p.getOrDefault("nearBy", "");
        boolean exact = "nearby".equals(p.get("func"));
        List<Share> list = filter(s -> tagged(s, p.get("tags"))
                && (near.isEmpty() || (exact ? near.equalsIgnoreCase(s.location) : contains(s.location, near)))
                && near(s, p, "dist"));
        list.sort(BY_LIKES);
        return imagePage(list, p, viewer);
    }

    private static Object relatedShare(Map<String, String> p) {
        String eventId = p.getOrDefault("eventId", "");
        List<Share> list = filter(s -> eventId.isEmpty() || eventId.equals(s.eventId));
        list.sort(BY_TIME);
        return imagePage(list, p, users.get(p.get("userId")));
    }

    private static Object imageSearch(Map<String, String> p) {
        User viewer = auth(p);
        if (viewer == null) return badToken();
        String text = p.getOrDefault("searchText", "");
        String loc = p.getOrDefault("location", "");
        List<Share> list = filter(s -> tagged(s, p.get("tags")) && (loc.isEmpty() || contains(s.location, loc))
                && (text.isEmpty() || contains(s.desc, text) || contains(s.tags, text) || contains(eventName(s), text)
                || contains(users.get(s.userid).username, text))
                && near(s, p, "distance"));
        list.sort("time".equals(p.get("sortBy")) ? BY_TIME : BY_LIKES);
        return imagePage(list, p, viewer);
    }

    private static Object imageDetail(Map<String, String> p) {
        User viewer = auth(p);
        if (viewer == null) return badToken();
        Share s = shares.get(p.getOrDefault("shareId", ""));
        if (s == null || (p.containsKey("imgId") && !s.imageid.equals(p.get("imgId")))) return err("404", "Image not found");
        s.viewCount++;
        Event e = events.get(s.eventId);
        return obj("code", "0", "errMsg", "", "shareid", s.shareid, "imageid", s.imageid, "hash", s.hash,
                "deviceId", s.deviceId, "viewCount", s.viewCount, "commentNum", s.commentNum,
                "collectCount", s.likes.size(), "desc", s.desc, "heightScale", s.heightScale,
                "date", TIME.format(Instant.ofEpochSecond(s.time)), "url", MEDIA + s.file, "bigurl", MEDIA + s.file,
                "tel", s.tel, "sms", s.sms, "relLink", s.relLink, "info", s.info, "isLike", s.likes.containsKey(viewer.userId),
                "gpsLat", s.gpsLat, "gpsLong", s.gpsLong, "event", e == null ? "" : e.event, "eventId", s.eventId,
                "eventType", e == null ? "" : e.eventType, "shMode", s.shMode, "users", likers(s));
    }

    /** image/upload: shares the image of the media hash sent as a new share of the user. */
    private static Object imageUpload(Map<String, String> p) {
        User u = auth(p);
        if (u == null) return badToken();
        Share src = shareByHash(p.getOrDefault("hash", ""));
        if (src == null) return err("404", "Media not found");
        Share s = new Share();
        s.shareid = "S" + (++shareSeq);
        s.imageid = src.imageid;
        s.hash = src.hash;
        s.file = src.file;
        s.heightScale = src.heightScale;
        s.userid = u.userId;
        s.eventId = p.getOrDefault("eventId", "").isEmpty() ? src.eventId : p.get("eventId");
        s.desc = p.getOrDefault("desc", "").isEmpty() ? src.desc : p.get("desc");
        s.tags = p.getOrDefault("tags", "");
        s.deviceId = p.getOrDefault("deviceId", "");
        s.location = p.getOrDefault("loc", "");
        s.gpsLat = p.getOrDefault("gpsLat", "");
        s.gpsLong = p.getOrDefault("gpsLong", "");
        s.shMode = p.getOrDefault("shMode", "");
        s.tel = p.getOrDefault("tel", "");
        s.sms = p.getOrDefault("sms", "");
        s.info = p.getOrDefault("info", "");
        s.relLink = p.getOrDefault("relLink", "");
        s.time = Instant.now().getEpochSecond();
        shares.put(s.shareid, s);
        return obj("code", "0", "errMsg", "", "shareid", s.shareid, "imageid", s.imageid);
    }

    private static Object myImages(Map<String, String> p) {
        User u = auth(p);
        if (u == null) return badToken();
        User target = target(p, u);
        if (target == null) return err("404", "User not found");
        List<Share> list = filter(s -> s.userid.equals(target.userId));
        list.sort(BY_TIME);
        List<Object> imgs = new ArrayList<>();
        for (Share s : list) {
            imgs.add(obj("url", MEDIA + s.file, "shareid", s.shareid, "imageid", s.imageid, "bigurl", MEDIA + s.file,
                    "heightScale", s.heightScale, "userid", s.userid, "eventId", s.eventId));
        }
        return page(imgs, p, "imgs", obj("code", "0", "errMsg", "", "imgHeaderUrl", MEDIA));
    }

    // ---------------------------------------------------------------- likes

    /** fav/like: likes the share, or unlikes it when the user already likes it (code 0 / 101, unquoted). */
    private static Object like(Map<String, String> p) {
        User u = auth(p);
        if (u == null) return badToken();
        Share s = shares.get(p.getOrDefault("shareId", ""));
        if (s == null) return err("404", "Image not found");
        int code;
        if (s.likes.remove(u.userId) != null) {
            code = 101;
        } else {
            s.likes.put(u.userId, TIME.format(Instant.now()));
            code = 0;
        }
        return obj("code", code, "errMsg", "", "collectCount", s.likes.size());
    }

    private static Object myFav(Map<String, String> p) {
        User u = auth(p);
        if (u == null) return badToken();
        User target = target(p, u);
        if (target == null) return err("404", "User not found");
        List<Object> imgs = new ArrayList<>();
        for (Share s : liked(target, "")) imgs.add(favJson(s));
        return page(imgs, p, "imgs", obj("code", "0", "errMsg", "", "imgHeaderUrl", MEDIA));
    }

    /** my/groupfavbytag: the target's liked images (with any of the tags sent) grouped by event. */
    private static Object myFavByEvent(Map<String, String> p) {
        User u = auth(p);
        if (u == null) return badToken();
        User target = target(p, u);
        if (target == null) return err("404", "User not found");
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (Share s : liked(target, p.get("tags"))) {
            Map<String, Object> item = favJson(s);
            item.put("collectTime", s.likes.get(target.userId));
            groups.computeIfAbsent(s.eventId, k -> new ArrayList<>()).add(item);
        }
        List<Object> imgs = new ArrayList<>();
        groups.forEach((eventId, contents) -> imgs.add(obj("eventId", eventId, "contents", contents)));
        return page(imgs, p, "imgs", obj("code", "0", "errMsg", "", "imgHeaderUrl", MEDIA));
    }

    private static List<Share> liked(User target, String tags) {
        List<Share> list = filter(s -> s.likes.containsKey(target.userId) && tagged(s, tags));
        list.sort(Comparator.comparing((Share s) -> s.likes.get(target.userId)).reversed());
        return list;
    }

    private static Map<String, Object> favJson(Share s) {
        return obj("heightScale", s.heightScale, "shareid", s.shareid, "userid", s.userid, "url", MEDIA + s.file,
                "desc", s.desc, "bigurl", MEDIA + s.file, "event", eventName(s), "eventId", s.eventId,
                "imageid", s.imageid, "deviceId", s.deviceId, "shMode", s.shMode);
    }

    // ---------------------------------------------------------------- users, follows, profiles

    private static Object userList(Map<String, String> p, boolean search) {
        User viewer;
        if (search) {
            viewer = auth(p);
            if (viewer == null) return badToken();
        } else {
            viewer = users.get(p.get("userId"));
        }
        String text = p.getOrDefault("searchText", "");
        List<User> list = users.values().stream()
                .filter(u -> viewer == null || !u.userId.equals(viewer.userId))
                .filter(u -> !search || text.isEmpty() || contains(u.username, text) || contains(u.tags, text)
                        || contains(u.matchCode, text))
                .sorted(Comparator.comparingInt((User u) -> followers(u).size()).reversed())
                .collect(Collectors.toList());
        List<Object> out = new ArrayList<>();
        for (User u : list) {
            out.add(obj("userId", u.userId, "userid", u.userId, "username", u.username, "matchCode", u.matchCode,
                    "tags", u.tags, "profileImgURL", u.profileImgURL,
                    "isFollow", viewer != null && viewer.follows.contains(u.userId),
                    "rating", String.valueOf(followers(u).size())));
        }
        return page(out, p, "users", obj("code", "0", "errMsg", ""));
    }

    private static Object follow(Map<String, String> p) {
        User u = auth(p);
        if (u == null) return badToken();
        User target = users.get(p.getOrDefault("userIdFollow", ""));
        if (target == null) return err("404", "User not found");
        if (target == u) return err("102", "Cannot follow yourself");
        if (u.follows.add(target.userId)) {
            String now = TIME.format(Instant.now());
            u.fdListLastUpdate = now;
            target.fdListLastUpdate = now;
            target.fansListLastUpdate = now;
        }
        return obj("code", "0", "errMsg", "");
    }

    /** my/fd: mutual follows are friends; one-way follows are applications either way. */
    private static Object friends(Map<String, String> p) {
        User u = auth(p);
        if (u == null) return badToken();
        User target = target(p, u);
        if (target == null) return err("404", "User not found");
        List<Object> friends = new ArrayList<>(), mine = new ArrayList<>(), toMe = new ArrayList<>();
        for (User o : users.values()) {
            boolean out = target.follows.contains(o.userId), in = o.follows.contains(target.userId);
            Map<String, Object> item = obj("userId", o.userId, "username", o.username, "profileImgURL", o.profileImgURL);
            if (out && in) friends.add(item);
            else if (out) mine.add(item);
            else if (in) toMe.add(item);
        }
        int from = num(p.get("after")) + num(p.get("offset"));
        int limit = num(p.get("limit")) > 0 ? num(p.get("limit")) : 20;
        return obj("code", "0", "errMsg", "", "myfriend", window(friends, from, limit),
                "myApply", window(mine, from, limit), "applyToMe", window(toMe, from, limit));
    }

    private static Object profileInfo(Map<String, String> p) {
        User u = auth(p);
        if (u == null) return badToken();
        User t = target(p, u);
        if (t == null) return err("404", "User not found");
        int followers = followers(t).size();
        int friends = (int) t.follows.stream().filter(id -> users.containsKey(id) && users.get(id).follows.contains(t.userId)).count();
        return obj("code", "0", "errMsg", "", "numid", t.numid, "username", t.username, "email", t.email,
                "loginEmail", t.email, "gender", t.gender, "birthday", t.birthday, "mobileNo", t.mobileNo,
                "mobileNoCtry", t.mobileNoCtry, "organization", t.organization, "title", t.title, "website", t.website,
                "tags", t.tags, "location", t.location, "profileImgURL", t.profileImgURL, "profileImgBigUrl", t.profileImgURL,
                "followMeNum", followers, "followOtherNum", t.follows.size(), "friendNum", friends,
                "friendWaitNum", followers - friends, "isFollow", u.follows.contains(t.userId),
                "imgUploaded", filter(s -> s.userid.equals(t.userId)).size(),
                "fdListLastUpdate", t.fdListLastUpdate, "fansListLastUpdate", t.fansListLastUpdate);
    }

    private static Object profileModify(Map<String, String> p) {
        User u = auth(p);
        if (u == null) return badToken();
        if (p.containsKey("username")) u.username = p.get("username");
        if (p.containsKey("mobileNo")) u.mobileNo = p.get("mobileNo");
        if (p.containsKey("mobileNoCtry")) u.mobileNoCtry = p.get("mobileNoCtry");
        if (p.containsKey("organization")) u.organization = p.get("organization");
        if (p.containsKey("title")) u.title = p.get("title");
        if (p.containsKey("website")) u.website = p.get("website");
        if (p.containsKey("email")) u.email = p.get("email");
        if (p.containsKey("tags")) u.tags = p.get("tags");
        if (p.containsKey("location")) u.location = p.get("location");
        return obj("code", "0", "errMsg", "");
    }

    private static Object profileAvatar(Map<String, StubServer.Part> parts) {
        Map<String, String> p = new HashMap<>();
        parts.forEach((name, part) -> {
            if (part.fileName == null) p.put(name, part.text());
        });
        User u = auth(p);
        if (u == null) return badToken();
        StubServer.Part file = parts.get("filedata");
        if (file == null || file.fileName == null || file.data.length == 0) return err("400", "No file received");
        avatars.put(u.userId, file.data);
        u.profileImgURL = AVATAR + u.userId;
        return obj("code", "0", "errMsg", "");
    }

    // ---------------------------------------------------------------- events, logs

    private static Object eventList(Map<String, String> p, boolean search) {
        if (search && auth(p) == null) return badToken();
        String text = p.getOrDefault("searchText", "");
        List<Object> out = new ArrayList<>();
        events.values().stream()
                .filter(e -> !search || text.isEmpty() || contains(e.event, text) || contains(e.eventType, text))
                .sorted(Comparator.comparingInt((Event e) -> imageCount(e)).reversed())
                .forEach(e -> out.add(obj("eventId", e.eventId, "url", MEDIA + e.file, "event", e.event,
                        "eventType", e.eventType, "imageCount", imageCount(e))));
        return page(out, p, "events", obj("code", "0", "errMsg", ""));
    }

    /** mi/log: keeps the usage log JSON the SDK uploads. */
    private static Object miLog(String body) {
        try {
            JsonElement json = JsonParser.parseString(body);
            if (!json.isJsonObject() || !json.getAsJsonObject().has("stat")) return err("400", "Log invalid");
        } catch (RuntimeException e) {
            return err("400", "Log invalid");
        }
        logs.add(body);
        return obj("code", "0", "errMsg", "");
    }

    // ---------------------------------------------------------------- helpers

    private static final Comparator<Share> BY_TIME = Comparator.comparingLong((Share s) -> s.time).reversed();
    private static final Comparator<Share> BY_LIKES =
            Comparator.comparingInt((Share s) -> s.likes.size()).reversed().thenComparing(BY_TIME);

    /** The signed-in user of the request when its token is the one my/sdk gave that user id, else null. */
    private static User auth(Map<String, String> p) {
        String userId = p.get("userId");
        if (userId == null || !token(userId).equals(p.get("token"))) return null;
        return deviceUser(userId);
    }

    private static Map<String, Object> badToken() {
        return err("401", "Invalid user or token");
    }

    private static User deviceUser(String userId) {
        return users.computeIfAbsent(userId, id -> {
            User u = new User();
            u.userId = id;
            u.numid = id.substring(1);
            u.username = "Guest " + id.substring(Math.max(0, id.length() - 4));
            u.matchCode = id;
            u.tags = "";
            return u;
        });
    }

    private static User target(Map<String, String> p, User self) {
        String id = p.getOrDefault("userIdTarget", "");
        return id.isEmpty() ? self : users.get(id);
    }

    private static List<User> followers(User u) {
        return users.values().stream().filter(o -> o.follows.contains(u.userId)).collect(Collectors.toList());
    }

    private static String token(String userId) {
        return sha256("token:" + project.projectId + ":" + userId).substring(0, 32);
    }

    private static Share shareByHash(String hash) {
        String h = hash.split("_")[0];
        for (Share s : shares.values()) {
            if (!h.isEmpty() && h.equals(s.hash)) return s;
        }
        return null;
    }

    private static List<Share> filter(Predicate<Share> keep) {
        return shares.values().stream().filter(keep).collect(Collectors.toList());
    }

    private static boolean tagged(Share s, String tags) {
        if (tags == null || tags.trim().isEmpty()) return true;
        List<String> own = Arrays.asList(s.tags.toLowerCase(Locale.US).split("\\s*,\\s*"));
        for (String t : tags.toLowerCase(Locale.US).split(",")) {
            if (!t.trim().isEmpty() && own.contains(t.trim())) return true;
        }
        return false;
    }

    /** Within the distance (km) of lat/long when the request gives all three. */
    private static boolean near(Share s, Map<String, String> p, String distKey) {
        Double km = distance(s, p);
        try {
            return km == null || km <= Double.parseDouble(p.get(distKey));
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static Double distance(Share s, Map<String, String> p) {
        try {
            double la1 = Math.toRadians(Double.parseDouble(p.get("lat"))), lo1 = Math.toRadians(Double.parseDouble(p.get("long")));
            double la2 = Math.toRadians(Double.parseDouble(s.gpsLat)), lo2 = Math.toRadians(Double.parseDouble(s.gpsLong));
            double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin((lo2 - lo1) / 2), 2);
            return 6371 * 2 * Math.asin(Math.sqrt(a));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Object imagePage(List<Share> list, Map<String, String> p, User viewer) {
        List<Object> imgs = new ArrayList<>();
        for (Share s : list) {
            Map<String, Object> img = obj("heightScale", s.heightScale, "bigurl", MEDIA + s.file,
                    "collectCount", s.likes.size(), "commentNum", s.commentNum, "desc", s.desc, "deviceId", s.deviceId,
                    "eventId", s.eventId, "event", eventName(s), "hash", s.hash, "imageid", s.imageid,
                    "isLike", viewer != null && s.likes.containsKey(viewer.userId), "shareid", s.shareid,
                    "url", MEDIA + s.file, "userid", s.userid, "users", likers(s), "location", s.location,
                    "time", (int) s.time);
            Double km = distance(s, p);
            if (km != null) {
                img.put("dist", String.format(Locale.US, "%.2f", km));
                img.put("nearbymedistance", km);
            }
            imgs.add(img);
        }
        return page(imgs, p, "imgs", obj("code", "0", "errMsg", "", "imgHeaderUrl", MEDIA));
    }

    private static List<Object> likers(Share s) {
        List<Object> out = new ArrayList<>();
        for (String id : s.likes.keySet()) {
            User u = users.get(id);
            if (u != null) out.add(obj("userid", u.userId, "username", u.username, "profileImgURL", u.profileImgURL));
        }
        return out;
    }

    /** Puts the page of items after "after" + "offset" (at most "limit", 20 if none) and the next "after". */
    private static Map<String, Object> page(List<Object> items, Map<String, String> p, String key, Map<String, Object> out) {
        int from = num(p.get("after")) + num(p.get("offset"));
        int limit = num(p.get("limit")) > 0 ? num(p.get("limit")) : 20;
        List<Object> part = window(items, from, limit);
        out.put("after", Math.min(items.size(), from + part.size()));
        out.put(key, part);
        return out;
    }

    private static List<Object> window(List<Object> items, int from, int limit) {
        int start = Math.min(items.size(), from);
        return new ArrayList<>(items.subList(start, Math.min(items.size(), start + limit)));
    }

    private static int num(String s) {
        try {
            return Math.max(0, Integer.parseInt(s.trim()));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String eventName(Share s) {
        Event e = events.get(s.eventId);
        return e == null ? "" : e.event;
    }

    private static int imageCount(Event e) {
        return filter(s -> e.eventId.equals(s.eventId)).size();
    }

    private static boolean contains(String text, String part) {
        return text != null && text.toLowerCase(Locale.US).contains(part.toLowerCase(Locale.US));
    }

    private static Map<String, Object> err(String code, String msg) {
        return obj("code", code, "errMsg", msg);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String sha256(String s) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
