/*
 * Shows an indoor map with a user pin, lets the user pick a booth from a list, routes to it over
 * per-level node graphs read from the navigation.json asset, and can switch to a camera preview
 * with an arrow toward the farthest route node reachable in a straight line. Position fixes arrive
 * in calculateResult from the Bluepin engine, heading comes from the game rotation vector sensor
 * in onSensorChanged, and beacon pushes arrive in receivedCyPhyInfo. While a booth is chosen, each
 * fix moves the user pin, switches the shown level and reruns searchRoute, updateARPoint and
 * processAR, which share the three pin views and the routes held in levels. The camera runs on a
 * background handler thread that onResume opens and that onStop, the map button and Back close;
 * setUpCamera must pick a camera id and preview size before openCamera, whose device callback then
 * builds the preview session.
 */
package hk.com.tellavex.map.emsd4f;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.chootdev.csnackbar.Duration;
import com.chootdev.csnackbar.Snackbar;
import com.chootdev.csnackbar.Type;
import com.pelvinor.sdk.model.CyPhyDat;

import hk.com.tellavex.bluepinframework.core.Bluepin;
import hk.com.tellavex.bluepinframework.core.BluepinDelegate;
import hk.com.tellavex.bluepinframework.core.BluepinResult;
import hk.com.tellavex.bluepinframework.location.EnvironmentInfo;
import hk.com.tellavex.bluepinframework.location.Event;
import hk.com.tellavex.bluepinframework.location.MyConfig;
import hk.com.tellavex.bluepinframework.location.PositionInfo;
import hk.com.tellavex.bluepinframework.utility.Point;
import hk.com.tellavex.bluepinframework.utility.PointD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the positioning delegate, the sensor listener and the application's beacon
 * callback, so results reach this activity on whatever thread each source calls from; UI work is
 * posted to the main thread where needed.
 */
public class MainActivity2 extends Activity implements BluepinDelegate, SensorEventListener, CyPhyApplication.CyPhyInfoCallback {
    Bluepin bluepin;
    private CharSequence logText;
    /**
     * The single entry keys the only map view in mapViews, and onCreate ends by displaying that
     * level once levels are loaded.
     */
    private final int[] EVENT_MAPS = {130};
    /**
     * Keyed by event id; changeDisplayLevel hides every entry and shows only the one whose key
     * matches the requested level.
     */
    HashMap<Integer, MapImageView> mapViews;
    RelativeLayout wholeMap;
    ListView listView;
    TextView destinationView;
    FrameLayout arrowView;
    ImageView arrowImageView;
    PinImageView pinUserView, pinBoothView, pinARView;
    /**
     * NONE, DRAG and ZOOM are the touch modes set by the map's touch listener; moves are ignored
     * in NONE.
     */
    private static final int NONE = 0;
    private int mode = NONE;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Finger spacing taken when the second finger goes down; each zoom step scales by the ratio of
     * the new spacing to this one.
     */
    private float oldDist = 1f;
    private float oldRotation = 0;
    private float newRot = 0f;
    /**
     * Last scale accepted by the pinch handler; it is also added as a pixel offset to the map
     * position during zoom moves.
     */
    float scalediff;

    /**
     * False until the first position fix; that fix copies map corner coordinates into each
     * displayed level once, then this is set true.
     */
    private boolean startedScan = false;
    /**
     * dataModelsAll holds every shop; the East and West lists hold only shops whose hall label
     * matches exactly; dataModels is the list shown and indexed by the list click handler.
     */
    ArrayList<ExhibitorModel> dataModelsEastAvenue;
    ArrayList<ExhibitorModel> dataModelsWestAvenue;
    ArrayList<ExhibitorModel> dataModelsAll;
    ArrayList<ExhibitorModel> dataModels;
    /**
     * Levels keyed by event id, built from the asset in onCreate; route searches write their
     * results into these objects, so views reading a level see the latest route.
     */
    HashMap<Integer, LevelObject> levels;
    /**
     * Level currently on screen; changed by the follow button and whenever a fix reports a
     * different event than the user pin's level.
     */
    private int currentEvent = EnvironmentInfo.getInstance().getCurrentEventId();
    /**
     * Set by the set-to-north button so the next sensor event reapplies an absolute heading even
     * if the heading did not change.
     */
    private boolean forceUpdate = false;
    /**
     * The AR arrow animates from previousArrowAngle to arrowAngle; selecting a new booth resets
     * the previous angle to 0.
     */
    float arrowAngle = 0f;
    float previousArrowAngle = 0f;
    /**
     * Durations in milliseconds: the pin move uses animationSpeed while following and twice that
     * otherwise; follow-mode map moves use animationSpeedForFollowUser.
     */
    int animationSpeed = 200;
    int animationSpeedForFollowUser = 500;
    /**
     * When true together with a nonzero north offset, processAR points the arrow straight ahead.
     */
    private boolean isInterfered = false;
    /**
     * lastDirection is the heading from the latest sensor event; currentDirection is the heading
     * the map was last turned to, and the recentring methods rotate by the gap between them before
     * catching up.
     */
    private float lastDirection = 0;
    float currentDirection = 0;
    /**
     * Set by centralizeUserPointer for animationSpeedForFollowUser milliseconds so that rotateMap
     * does not start a competing rotation.
     */
    boolean isAnimating = false;
    private static SensorManager mSensorManager;
    private Sensor mGameRotationVectorSensor;
    /**
     * Replaced by each sensor event's values and read by getDirectionFromGameRotationVector.
     */
    private float[] mGameRotationVector = new float[5];
    /**
     * Offset added to the sensor heading: the set-to-north button sets it to minus the current
     * heading, so that facing reads as 0 afterwards; a direction rule change recomputes it from
     * the fix direction.
     */
    private float setToNorthDirection = 0;
    /**
     * Map's angle from north as reported by PositionInfo, refreshed on every successful fix and
     * added to sensor headings with the north offset.
     */
    private float directionFromMap = 0;
    /**
     * True for two seconds after the first Back press; a second press in that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Id of the last beacon shown, so repeated pushes from the same beacon do not reopen the
     * snackbar.
     */
    private String lastNearestBeacon = null;

    /* * Camera Start * */
    private static final int CAMERA_REQUEST_CODE = 200;
    TextureView textureView;
    TextureView.SurfaceTextureListener surfaceTextureListener;
    CameraManager cameraManager;
    /**
     * Set by setUpCamera to the last back-facing camera in the id list; stays null when there is
     * none.
     */
    String cameraId;
    int cameraFacing;
    /**
     * First output size the chosen camera reports for SurfaceTexture; createPreviewSession sizes
     * the texture buffer to it.
     */
    Size previewSize;
    /**
     * Created by openBackgroundThread and cleared by closeBackgroundThread; camera open, session
     * and repeating request callbacks all run on it.
     */
    Handler backgroundHandler;
    HandlerThread backgroundThread;
    CaptureRequest.Builder captureRequestBuilder;
    CaptureRequest captureRequest;
    CameraCaptureSession cameraCaptureSession;
    CameraDevice cameraDevice;
    /* * Camera End * */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The EXIT extra comes from onBackPressed's second press, which relaunches this activity
        // with CLEAR_TOP so the existing instance finishes.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main2);

        // AR camera start
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        // Only a camera whose lens faces this way is picked by setUpCamera.
        cameraFacing = CameraCharacteristics.LENS_FACING_BACK;
        textureView = (TextureView) findViewById(R.id.cameraPreview);
        arrowView = (FrameLayout) findViewById(R.id.arrowView);
        arrowImageView = (ImageView) findViewById(R.id.arrowImageView);
        destinationView = (TextView) findViewById(R.id.destinationView);
        // onResume registers this listener only when the texture is not yet available; otherwise
        // it opens the camera directly.
        surfaceTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                setUpCamera();
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                Log.i("camera", "onSurfaceTextureSizeChanged");
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                Log.i("camera", "destroyed");
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                // Reopens the camera on a new frame when both session and device are null, which
                // is the state closeCamera and the device callbacks leave.
                if (cameraCaptureSession==null && cameraDevice==null) {
                    setUpCamera();
                    openCamera();
                }
            }
        };
        // Passed to openCamera. onOpened stores the device and builds the preview; disconnect and
        // error close it and clear the field so closeCamera and the texture listener see no open
        // device.
        stateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice cameraDevice) {
                MainActivity2.this.cameraDevice = cameraDevice;
                createPreviewSession();
            }

            @Override
            public void onDisconnected(CameraDevice cameraDevice) {
                cameraDevice.close();
                MainActivity2.this.cameraDevice = null;
            }

            @Override
            public void onError(CameraDevice cameraDevice, int error) {
                cameraDevice.close();
                MainActivity2.this.cameraDevice = null;
            }
        };
        // AR camera end

        ToggleButton followToggleButton = (ToggleButton) findViewById(R.id.toggleButton);
        ToggleButton cameraButton = (ToggleButton) findViewById(R.id.cameraButton);
        ToggleButton mapButton = (ToggleButton) findViewById(R.id.mapButton);
        followToggleButton.callOnClick();
        cameraButton.setChecked(false);
        // The map container is a 1024 by 1024 box centred on screen; on a 1080 by 1920 screen the
        // left margin is 28 and the top 448, and the right and bottom margins are set far larger.
        wholeMap = (RelativeLayout) findViewById(R.id.wholeMap);
        mapViews = new HashMap<>();
        mapViews.put(EVENT_MAPS[0], (MapImageView)findViewById(R.id.map));
        pinUserView = (PinImageView)findViewById(R.id.pinUser);

        Resources resources = this.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1024, 1024);
        layoutParams.leftMargin = (screenWidth-1024)/2;
        layoutParams.topMargin = (screenHeight-1024)/2;

        layoutParams.rightMargin = layoutParams.leftMargin + layoutParams.width*5;
        layoutParams.bottomMargin = layoutParams.topMargin + layoutParams.height*10;

        wholeMap.setLayoutParams(layoutParams);
        // dx and dy hold the finger's offset from the map's origin for dragging; x, y and angle
        // are reused across events.
        wholeMap.setOnTouchListener(new View.OnTouchListener() {
            float dx = 0, dy = 0, x = 0, y = 0, angle = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                RelativeLayout view = (RelativeLayout) v;
                ToggleButton followToggleButton = (ToggleButton) findViewById(R.id.toggleButton);
                // Any touch turns follow mode off so that new fixes stop recentring the map under
                // the user's fingers.
                followToggleButton.setChecked(false);

                // Masking the action lets second-finger down and up events arrive as their own
                // cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Keeping the offset between finger and map origin stops the map from
                        // jumping so its corner sits under the finger.
                        dx = event.getRawX() - wholeMap.getX();
                        dy = event.getRawY() - wholeMap.getY();
                        mode = DRAG;
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        oldDist = spacing(event);
                        // Zoom starts only when the two fingers are more than 10 pixels apart,
                        // which keeps the later division by oldDist away from tiny spacings.
                        if (oldDist > 10f) {
                            mode = ZOOM;
                        }
                        // angle in later moves is the current two-finger angle minus this one, and
                        // each move rotates the map by it.
                        oldRotation = rotation(event);
                        break;

                    case MotionEvent.ACTION_UP:
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting either finger ends drag and zoom; moves are ignored until the
                        // next first-finger down sets DRAG again.
                        mode = NONE;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) {
                            x = event.getRawX();
                            y = event.getRawY();

                            wholeMap.setX(x - dx);
                            wholeMap.setY(y - dy);
                        } else if (mode == ZOOM) {
                            if (event.getPointerCount() == 2) {
                                newRot = rotation(event);
                                angle = newRot - oldRotation;

                                x = event.getRawX();
                                y = event.getRawY();

                                float newDist = spacing(event);
                                if (newDist > 10f) {
                                    // Scale is relative to the current scale: with oldDist 200,
                                    // newDist 250 and scale 1.0 the new scale is 1.25.
                                    float scale = (newDist / oldDist) * view.getScaleX();
                                    // Scales of 0.6 or less are dropped, which keeps the map from
                                    // shrinking further.
                                    if (scale > 0.6) {
                                        scalediff = scale;
                                        view.setScaleX(scale);
                                        view.setScaleY(scale);
                                    }
                                }

                                view.animate().rotationBy(angle).setDuration(0).setInterpolator(new LinearInterpolator())
                                        .start();

                                x = event.getRawX();
                                y = event.getRawY();

                                // Position follows the raw touch point less the drag offset,
                                // shifted by the last accepted scale.
                                wholeMap.setX(x - dx + scalediff);
                                wholeMap.setY(y - dy + scalediff);
                            }
                        }
                        break;
                }

                return true;
            }
        });
        wholeMap.setScaleX(1);
        wholeMap.setScaleY(1);

        // levels is still null here, so changeDisplayLevel skips the path view on this call.
        changeDisplayLevel(currentEvent);

        listView = (ListView) findViewById(R.id.list);

        dataModels = new ArrayList<>();
        dataModelsEastAvenue = new ArrayList<>();
        dataModelsWestAvenue = new ArrayList<>();
        dataModelsAll = new ArrayList<>();
        levels = new HashMap<>();
        // assemble exhibitor datamodels
        try {
            // The asset is one object keyed by floor; each floor has a label and event_id and may
            // have nodes, connections and shops.
            JSONObject floors = new JSONObject(loadJSONFromAsset());
            Iterator<String> itr = floors.keys();
            while (itr.hasNext()) {
                JSONObject floor = floors.getJSONObject(itr.next());
                String hall = floor.getString("label");
                int event_id = floor.getInt("event_id");

                LevelObject newLevel = new LevelObject(event_id, hall);

                if (floor.has("nodes")) {
                    JSONArray nodes = floor.getJSONArray("nodes");
                    for (int i=0; i<nodes.length(); i++) {
                        JSONObject node = nodes.getJSONObject(i);
                        int node_id = node.getInt("id");
                        double x = node.getDouble("x");
                        double y = node.getDouble("y");

                        Log.i("json_nodes", "id:" + node_id + " " + x + "," + y);

                        // Node coordinates are narrowed to float, matching the pin view
                        // coordinates they are compared with.
                        GraphNode newNode = new GraphNode(event_id, node_id, (float)x, (float)y);
                        newLevel.addNode(newNode);

                        if (node.has("event_connections")) {
                            JSONArray eventConnections = node.getJSONArray("event_connections");
                            for (int j = 0; j < eventConnections.length(); j++) {
                                JSONObject eventConn = eventConnections.getJSONObject(j);

                                // Links a node on this floor to a node on another event;
                                // searchLevel follows these links between levels and searchRoute
                                // hops across them.
                                newLevel.connectNodesToEvent(node_id, eventConn.getInt("node_id"), eventConn.getInt("event_id"));
                            }
                        }
                    }
                }

                // Connections are added after every node of the floor exists, so both ends can be
                // found by id.
                if (floor.has("connections")) {
                    JSONArray connections = floor.getJSONArray("connections");
                    for (int i=0; i<connections.length(); i++) {
                        JSONObject connect = connections.getJSONObject(i);

                        newLevel.connectNodes(connect.getInt("node_id"), connect.getInt("connected_node_id"));
                    }
                }

                // A later floor with the same event_id replaces the earlier level in the map.
                levels.put(event_id, newLevel);


                if (floor.has("shops")) {
                    JSONArray shops = floor.getJSONArray("shops");
                    for (int i=0; i<shops.length(); i++) {
                        JSONObject shop = shops.getJSONObject(i);
                        String booth = shop.getString("booth_no");
                        String ename = shop.getString("ename");
                        String cname = shop.getString("cname");
                        double x = shop.getDouble("x");
                        double y = shop.getDouble("y");

                        ExhibitorModel newModel = new ExhibitorModel(hall, booth, ename, cname, (float)x, (float)y, event_id);
                        dataModelsAll.add(newModel);

                        // Hall labels other than exactly East or West go only into the all list.
                        if (hall.equals("East")) {
                            dataModelsEastAvenue.add(newModel);
                        } else if (hall.equals("West")) {
                            dataModelsWestAvenue.add(newModel);
                        }
                    }
                }

            }
        } catch (JSONException e) {
            // A malformed floor stops parsing; floors read before it stay in levels and their
            // shops stay listed.
            e.printStackTrace();
        }

        // Must run after the shop lists are filled, since the adapter is built from dataModelsAll.
        refreshHallList();

        ImageButton searchBtn = (ImageButton) findViewById(R.id.searchButton);

        // Without a user level the button is forced off; otherwise it jumps the display to the
        // user's level and, when on, recentres at once without animation.
        followToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;

                if (pinUserView.getLevel()==null) {
                    tb.setChecked(false);
                } else {
                    currentEvent = pinUserView.getLevel().getId();
                    changeDisplayLevel(currentEvent);
                }

                if (tb.isChecked()) {
                    centralizeUserPointer(false);
                }
            }
        });

        findViewById(R.id.setToNorthButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // With a current heading of 30 the offset becomes -30, so later calls with
                    // this offset read 0 for that facing.
                    setToNorthDirection = 0 - getDirectionFromGameRotationVector(0);
                    PositionInfo.getInstance().setToNorth();
                    forceUpdate = true;
                    Toast.makeText(getApplicationContext(), "Set to North", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Toggles the booth list and the route overlay together; a shown booth pin is hidden
        // either way.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pinBoothView!=null) {
                    pinBoothView.setVisibility(View.GONE);
                }
                if (listView.getVisibility()==View.GONE) {
                    listView.setVisibility(View.VISIBLE);

                    for (LevelObject level : levels.values()) {
                        if (level != null) {
                            PathView pathView = (PathView) findViewById(R.id.path);
                            pathView.setLevel(levels.get(level.getId()));
                            pathView.setVisibility(View.VISIBLE);
                            pathView.invalidate();
                        }
                    }
                } else {
                    listView.setVisibility(View.GONE);

                    for (LevelObject level : levels.values()) {
                        if (level != null) {
                            PathView pathView = (PathView) findViewById(R.id.path);
                            pathView.setLevel(levels.get(level.getId()));
                            pathView.setVisibility(View.GONE);
                            pathView.invalidate();

                            // Closing the list drops the booth pin, so fixes stop rerouting and
                            // the next list click looks the view up again.
                            pinBoothView = null;
                        }
                    }
                }
            }
        });

        // Only swaps the visible views; the camera itself is opened by the texture listener or
        // onResume.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wholeMap.setVisibility(View.GONE);
                wholeMap.invalidate();
                textureView.setVisibility(View.VISIBLE);
                arrowView.setVisibility(View.VISIBLE);
                arrowView.invalidate();
            }
        });

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Camera and thread are closed before the preview is hidden, so no frames are
                // delivered to a hidden texture.
                closeCamera();
                closeBackgroundThread();
                textureView.setVisibility(View.GONE);
                arrowView.setVisibility(View.GONE);
                arrowView.invalidate();

                wholeMap.setVisibility(View.VISIBLE);
                wholeMap.invalidate();
            }
        });

        // Settings are assigned before start; if construction or start throws, the error is only
        // logged and the null checks in onResume and onPause cover a failed construction.
        try {
            bluepin = new Bluepin(this, this, this.getApplicationContext());
            bluepin.refreshTime = 2000;
            bluepin.authKey = "YOUR_BLUEPIN_AUTH_KEY";
            Bluepin.bluepinDomain = "www3.positioning-service.example";
            bluepin.test = false;
            bluepin.debug = false;
            bluepin.loadLocalProfile = false;
            bluepin.localProfileFilename = "bluepin_backend.json";

            bluepin.start();
        } catch (Exception e) {
            Log.d("Bluepin Error", e.getMessage());
        }

        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // The listener is registered only when the device has this sensor; without it the rotation
        // vector keeps its initial values.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null) {
            mGameRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            mSensorManager
                    .registerListener(this, mGameRotationVectorSensor ,SensorManager.SENSOR_DELAY_UI);
        }

        // Runs again now that levels exist, so the path view receives the level.
        changeDisplayLevel(EVENT_MAPS[0]);
    }

    /**
     * Each back-facing camera overwrites the previous choice, so the last one in the id list wins;
     * with none, cameraId and previewSize stay unset.
     */
    private void setUpCamera() {
        try {
            for (String cameraId: cameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics  = cameraManager.getCameraCharacteristics(cameraId);

                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == cameraFacing) {
                    StreamConfigurationMap sMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    previewSize = sMap.getOutputSizes(SurfaceTexture.class)[0];

                    this.cameraId = cameraId;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without camera permission nothing happens; the texture listener tries again on each new
     * frame while no device is open.
     */
    private void openCamera() {
        Log.i("camera", "open camera");
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraManager.openCamera(cameraId, stateCallback, backgroundHandler);
            }
        } catch (CameraAccessException e) {
            Log.i("camera", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Called from each onResume; closeBackgroundThread clears both fields so the next resume
     * creates a fresh thread.
     */
    private void openBackgroundThread() {
        backgroundThread = new HandlerThread("camera_background_thread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Depth-first search over connected event ids. The list passed down is shared and holds the
     * levels of the current branch; a dead end is taken off it again. Returns null when the target
     * level cannot be reached, and recursion depth is bounded by the number of levels.
     */
    private ArrayList<LevelObject> searchLevel(LevelObject targetLevel, LevelObject thisLevel, ArrayList<LevelObject> levelStack) {
        levelStack.add(thisLevel);
        // Levels are matched by id, so equal ids end the search even if the objects differ.
        if (thisLevel.getId() == targetLevel.getId()) {
            return levelStack;
        }

        Set<Integer> connections = thisLevel.getConnectedEventId();
        for(Integer eventId : connections) {
            // Skipping levels already on the stack keeps cycles in the level links from recursing
            // forever.
            if (!levelStack.contains(levels.get(eventId))) {
                ArrayList<LevelObject> result = searchLevel(targetLevel, levels.get(eventId), levelStack);
                if (result != null) {
                    return result;
                }
            }
        }

        // A dead end is popped, so the caller sees only the path that reached the target.
        levelStack.remove(thisLevel);
        return null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        closeCamera();
        closeBackgroundThread();
    }

    private void closeCamera() {
        // The session is closed before its device.
        if (cameraCaptureSession != null) {
            cameraCaptureSession.close();
            cameraCaptureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    private void closeBackgroundThread() {
        if (backgroundHandler != null) {
            // quitSafely lets messages already queued on the camera thread finish before the
            // looper stops.
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    /**
     * Built in onCreate and used by openCamera.
     */
    CameraDevice.StateCallback stateCallback;

    /**
     * Runs from onOpened, so cameraDevice is set; it also needs previewSize from setUpCamera and
     * the texture's SurfaceTexture.
     */
    private void createPreviewSession() {
        try {
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            // The buffer takes the preview size so the camera's frames fit the texture.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);

            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(previewSurface);

            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            captureRequestBuilder.set(CaptureRequest.JPEG_QUALITY, (byte)50);

            cameraDevice.createCaptureSession(Collections.singletonList(previewSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // The device may have been closed by closeCamera or an error before the
                    // session finished configuring.
                    if (cameraDevice==null) {
                        return;
                    }
                    try {
                        captureRequest = captureRequestBuilder.build();
                        MainActivity2.this.cameraCaptureSession = cameraCaptureSession;
                        // A repeating request keeps frames streaming to the preview surface until
                        // the session is closed.
                        MainActivity2.this.cameraCaptureSession.setRepeatingRequest(captureRequest, null, backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {

                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void searchRoute() {
        // Callers check that a booth pin exists; this returns when either pin has no level yet.
        if (pinUserView.getLevel()==null || pinBoothView.getLevel()==null) {
            return;
        }

        int pinLevel = pinUserView.getLevel().getId();
        int boothLevel = pinBoothView.getLevel().getId();

        ArrayList<GraphNode> nearNodes = pinUserView.getLevel().getNearNodes(pinUserView.getX(), pinUserView.getY());
        ArrayList<GraphNode> nearBooth = pinBoothView.getLevel().getNearNodes(pinBoothView.getX(), pinBoothView.getY());
        // A level with no nodes has no route to or from it.
        if (nearNodes.isEmpty() || nearBooth.isEmpty()) {
            return;
        }
        // A temporary node with id -999 at the user's exact spot is linked both ways to each
        // nearby node so A* can start there; updateARPoint later drops negative ids from the
        // route.
        GraphNode userNode = new GraphNode(pinLevel, -999, pinUserView.getX(), pinUserView.getY());
        levels.get(pinLevel).addNode(userNode);
        for (GraphNode node : nearNodes) {
            levels.get(pinLevel).connectNodes(-999, node.getId());
            levels.get(pinLevel).connectNodes(node.getId(), -999);
        }

        if (pinLevel == boothLevel) {
            levels.get(pinLevel).clearRoute();
            // On one level, A* runs from the user node to the first node near the booth.
            levels.get(pinLevel).AstarSearch(userNode, nearBooth.get(0));
        } else {
            Log.i("Levels", "pinLevel:" + pinLevel + ", boothLevel:" + boothLevel);
            // Across levels, searchLevel gives the chain of levels from the user's to the booth's.
            ArrayList<LevelObject> levelRoute = searchLevel(levels.get(boothLevel), levels.get(pinLevel), new ArrayList<>());

            GraphNode headLevelConnection = userNode;
            // For each consecutive pair of levels, A* runs from the entry node to each connection
            // toward the next level; the route from the last connection tried is kept, and its end
            // node's link gives the entry node on the next level. For levels A, B, C this covers A
            // to B, B to C, then the booth search on C.
            for (int headLevelIndex = 0 ; headLevelIndex+1 < levelRoute.size() ; headLevelIndex++) {
                LevelObject thisLevel = levelRoute.get(headLevelIndex);
                LevelObject nextLevel = levelRoute.get(headLevelIndex+1);

                thisLevel.clearRoute();
                ArrayList<GraphNode> levelConnections = thisLevel.getConnectionNodesToEvent(nextLevel.getId());
                ArrayList<GraphNode> fastestRoute = null;
                for (GraphNode connectionNode : levelConnections) {
                    fastestRoute = thisLevel.AstarSearch(headLevelConnection, connectionNode);
                }
                headLevelConnection = nextLevel.getNodeById(fastestRoute.get(fastestRoute.size()-1).getConnectionsToEvent(nextLevel.getId()));
            }
            levels.get(boothLevel).clearRoute();
            levels.get(boothLevel).AstarSearch(headLevelConnection, nearBooth.get(0));
        }

        // The overlay draws the route of the level on screen, which may differ from the user's
        // level.
        PathView pathView = (PathView) findViewById(R.id.path);
        pathView.setLevel(levels.get(currentEvent));
        pathView.setUserPin(pinUserView);
        pathView.setBoothPin(pinBoothView);
        pathView.invalidate();
    }

    private void refreshHallList() {
        // The list always shows every shop, and the click handler indexes the same list.
        dataModels = dataModelsAll;

        CustomAdapter adapter = new CustomAdapter(dataModels,getApplicationContext());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Old routes on every level are cleared before a new destination is routed.
                for (LevelObject level : levels.values()) {
                    level.clearRoute();
                }

                ExhibitorModel dataModel= dataModels.get(position);
                ToggleButton tg = (ToggleButton) findViewById(R.id.toggleButton);
                // Unchecking before callOnClick makes the follow listener switch to the user's
                // level without recentring.
                if (tg.isChecked()) {
                    tg.setChecked(false);
                    tg.callOnClick();
                }

                if (pinBoothView == null) {
                    pinBoothView = (PinImageView)findViewById(R.id.pinShop);
                }

                // The booth pin takes the shop's level and coordinates, and its arrival flag is
                // reset so arrival can fire again.
                pinBoothView.setLevel(levels.get(dataModel.getEventId()));
                pinBoothView.setX(dataModel.getX());
                pinBoothView.setY(dataModel.getY());
                pinBoothView.setArrived(false);

                // The old AR pin is hidden and dropped so updateARPoint looks it up and shows it
                // again for the new route.
                if (pinARView != null) {
                    pinARView.setVisibility(View.GONE);
                }

                pinARView = null;

                // The booth pin is shown only when the shop is on the level on screen.
                if (dataModel.getEventId() == currentEvent) {
                    pinBoothView.setVisibility(View.VISIBLE);
                }

                searchRoute();

                // Restarts the arrow animation from 0 for the new destination.
                previousArrowAngle = 0;
                try {
                    // Throws when the user has no level or the route is empty; the error is only
                    // logged.
                    updateARPoint();
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                }

                listView.setVisibility(View.GONE);

                PathView pathView = (PathView) findViewById(R.id.path);
                pathView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Distance between the first two pointers; points (0,0) and (30,40) give 50.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Angle in degrees, -180 to 180, of the line from pointer 1 to pointer 0.
     */
    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    public void changeDisplayLevel(int eventId) {
        // -1 means no event and leaves the display unchanged.
        if (eventId==-1) {
            return;
        }
        for (Map.Entry<Integer, MapImageView> view : mapViews.entrySet()) {
            view.getValue().setVisibility(View.GONE);
        }
        pinUserView.setVisibility(View.GONE);
        if (pinBoothView!=null) {
            pinBoothView.setVisibility(View.GONE);
        }

        if (mapViews.get(eventId)!=null) {
            mapViews.get(eventId).setVisibility(View.VISIBLE);
        }

        // Pins are shown only when their level matches the requested one; everything was hidden
        // first, so off-level pins stay hidden.
        if (pinUserView.getLevel()!=null && pinUserView.getLevel().getId()==eventId) {
            pinUserView.setVisibility(View.VISIBLE);
        }

        if (pinBoothView!=null && pinBoothView.getLevel()!=null && pinBoothView.getLevel().getId()==eventId) {
            pinBoothView.setVisibility(View.VISIBLE);
        }

        // levels is null during the first call from onCreate.
        if (levels != null) {
            PathView pathView = (PathView) findViewById(R.id.path);
            pathView.setLevel(levels.get(eventId));
            pathView.invalidate();
        }
    }

    private void centralizeUserPointer(boolean animation) {
        isAnimating = true;
        float rotateBy;
        // rotateBy is the signed shortest gap from lastDirection to currentDirection: current 350
        // and last 10 give (350-10+360)%360 = 340, which is 180 or more, so rotateBy is -20 and
        // currentDirection becomes 10.
        if ((currentDirection - lastDirection + 360) % 360 < 180) {
            rotateBy = getDiffDirection(currentDirection, lastDirection);
        } else {
            rotateBy = 0 - getDiffDirection(currentDirection, lastDirection);
        }
        currentDirection = lastDirection;

        MapImageView map = (MapImageView) findViewById(R.id.map);

        // Offset from the user's coordinates to the map centre at the current scale; a map 1024
        // wide with the pin at x 312 and scale 1 gives 200.
        final float diffX = (map.getWidth()/2 - pinUserView.getCoordX())*wholeMap.getScaleX();
        final float diffY = (map.getHeight()/2 - pinUserView.getCoordY())*wholeMap.getScaleY();

        // Pivoting on the user's coordinates makes scale and rotation turn around the user pin.
        wholeMap.setPivotX(pinUserView.getCoordX());
        wholeMap.setPivotY(pinUserView.getCoordY());

        if (animation) {
            // The animated path starts after animationSpeedForFollowUser milliseconds and then
            // runs for that long, turning by rotateBy; the plain path sets an absolute rotation
            // from the pin's at once.
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wholeMap.animate().scaleX(1).scaleY(1).translationX(diffX / wholeMap.getScaleX()).translationY(diffY / wholeMap.getScaleY())
                            .rotationBy(rotateBy).setDuration(animationSpeedForFollowUser)
                            .start();
                }
            }, animationSpeedForFollowUser);

        } else {
            wholeMap.animate().scaleX(1).scaleY(1).translationX(diffX / wholeMap.getScaleX()).translationY(diffY / wholeMap.getScaleY())
                    .rotation(-pinUserView.getRotation() % 360).setDuration(0)
                    .start();
        }

        // Counter-rotates the pin by the map's rotation at this moment, before any delayed
        // animation has moved it.
        pinUserView.setRotation(-wholeMap.getRotation());

        // isAnimating clears after animationSpeedForFollowUser milliseconds, which is when the
        // delayed animation begins.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isAnimating = false;
            }
        }, animationSpeedForFollowUser);
    }

    /**
     * Same recentring as centralizeUserPointer but skipped while a recentring is in progress, and
     * the duration is chosen by the flag.
     */
    private void rotateMap(boolean animation) {
        if (!isAnimating) {
            float rotateBy;
            if ((currentDirection - lastDirection + 360) % 360 < 180) {
                rotateBy = getDiffDirection(currentDirection, lastDirection);
            } else {
                rotateBy = 0 - getDiffDirection(currentDirection, lastDirection);
            }
            currentDirection = lastDirection;

            MapImageView map = (MapImageView) findViewById(R.id.map);

            final float diffX = (map.getWidth() / 2 - pinUserView.getCoordX()) * wholeMap.getScaleX();
            final float diffY = (map.getHeight() / 2 - pinUserView.getCoordY()) * wholeMap.getScaleY();

            wholeMap.setPivotX(pinUserView.getCoordX());
            wholeMap.setPivotY(pinUserView.getCoordY());

            wholeMap.animate().scaleX(1).scaleY(1).translationX(diffX / wholeMap.getScaleX()).translationY(diffY / wholeMap.getScaleY())
                    .rotationBy(rotateBy).setDuration(animation ? animationSpeedForFollowUser : 0)
                    .start();

            pinUserView.setRotation(-wholeMap.getRotation());
        }
    }

    @Override
    public void calculateResult(final BluepinResult myResult) {
        // Posting to the main looper moves all view work onto the main thread whichever thread
        // delivers the result.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable(){
            public void run() {
                TextView textView = (TextView) findViewById(R.id.textView);

                PointD predictedPoint = PositionInfo.getInstance().getPredictedPoint();
                // A predicted point of exactly (0,0) is treated as no prediction.
                boolean noPredictedPoint = (predictedPoint.getX() == 0 && predictedPoint.getY() == 0);

                // Debug text for the text view; the out column is n/a with no prediction, no when
                // the current event's area contains the predicted point and yes otherwise.
                logText = String.format("event: %s (%2$.1f, %3$.1f)\n" +
                        "predict: (%4$.1f, %5$.1f out:%6$s)\n" +
                        "direct: %7$.2f +%8$.0f (if: %9$d, rule: %10$d), steps: %11$d\n" +
                        "a-counter: %12$d, b-counter: %13$d, \npredict: %14$d, standstill: %15$d, error: %16$d\n" +
                                "version: %17$s(sdk: %18$s)\n" +
                                "upd time:%19$s",
                        myResult.getEventId(),
                        myResult.getX(),
                        myResult.getY(),
                        predictedPoint.getX(),
                        predictedPoint.getY(),
                        noPredictedPoint ? "n/a" : (EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).contains(new Point(predictedPoint.getX(), predictedPoint.getY()))) ? "no" : "yes",
                        (myResult.getDirection() + 360) % 360,
                        PositionInfo.getInstance().getAngleFromNorth(),
                        myResult.isInterfered() ? 1 : 0,
                        PositionInfo.getInstance().getDirectionRule(),
                        PositionInfo.getInstance().getTotalStepCounter(),
                        myResult.getAdjustCounter(),
                        myResult.getBackwardCounter(),
                        myResult.isPredictedResult() ? 1 : 0,
                        myResult.isStandStill() ? 1 : 0,
                        myResult.getErrCode(),
                        "1.0",
                        myResult.getVersion(),
                        myResult.getUpdateDate().toString()
                );

                // Destination and AR point lines are put in front of the debug text when those
                // pins exist.
                if (pinBoothView!=null) {
                    logText = String.format("destination: (%1$.1f, %2$.1f)\n" + logText,
                            pinBoothView.getX(),
                            pinBoothView.getY());
                }

                if (pinARView!=null) {
                    logText = String.format("ar: (%1$.1f, %2$.1f)\n" + logText,
                            pinARView.getX(),
                            pinARView.getY());
                }

                textView.setText(logText);


                // On the first fix, each displayed level gets its map corners from the engine's
                // event data and is handed to its map view, so later coordinate mapping has the
                // corners.
                if (! startedScan) {
                    for (Integer event_id : mapViews.keySet()) {
                        Event event = EnvironmentInfo.getInstance().getEvents().get(event_id);
                        double mapX1 = event.getMapX1();
                        double mapX2 = event.getMapX2();
                        double mapY1 = event.getMapY1();
                        double mapY2 = event.getMapY2();

                        LevelObject level = levels.get(event_id);
                        level.setMapCorners(mapX1, mapY1, mapX2, mapY2);
                        mapViews.get(event_id).setLevel(level);
                    }
                    startedScan = true;
                }

                // Fixes with a nonzero error code leave the pins, level and route unchanged.
                if (myResult.getErrCode() == 0) {
                    ToggleButton follow = (ToggleButton) findViewById(R.id.toggleButton);
                    directionFromMap = PositionInfo.getInstance().getAngleFromNorth();
                    // At or below the configured direction rule the pointer icon shows a heading;
                    // above it the pin shows no heading.
                    if (PositionInfo.getInstance().getDirectionRule() <= MyConfig.getDirectionRule()) {
                        pinUserView.setImageResource(R.drawable.user_pointer);

                        // When the rule has just changed and is above 1, the pin takes the map
                        // angle plus the fix direction and the north offset is rebuilt from the
                        // current sensor heading and that direction.
                        if (BluepinResult.isDirectionRuleChanged() && PositionInfo.getInstance().getDirectionRule() > 1) {
                            pinUserView.setRotation(directionFromMap + myResult.getDirection());
                            setToNorthDirection = 0 - (getDirectionFromGameRotationVector(0) + myResult.getDirection());
                        }

                        if (PositionInfo.getInstance().getDirectionRule() == 4) {
                            pinUserView.setRotation(directionFromMap + myResult.getDirection());
                        }
                    } else {
                        pinUserView.setImageResource(R.drawable.user_no_pointer);
                    }

                    // A fix on a different event moves the pin to that level and switches the
                    // display to it.
                    if (pinUserView.getLevel() == null || pinUserView.getLevel().getId() != myResult.getEventId()) {
                        currentEvent = myResult.getEventId();
                        pinUserView.setLevel(levels.get(currentEvent));
                        changeDisplayLevel(currentEvent);
                    }

                    // The pin glides to the fix over 200 milliseconds while following and 400
                    // otherwise.
                    pinUserView.setPosition((float)myResult.getX(),(float)myResult.getY(),true, follow.isChecked() ? animationSpeed : animationSpeed*2);

                    if (follow.isChecked()) {
                        centralizeUserPointer(true);
                    }

                    // With a destination set, every fix reroutes and moves the AR point and arrow;
                    // failures are only logged.
                    if (pinBoothView!=null) {
                        searchRoute();
                        try {
                            updateARPoint();
                            processAR();
                        } catch (Exception e) {
                            Log.e("Error", e.getMessage());
                        }
                    }
                }
            }
        }, 0);
    }

    /**
     * Uses the user's level route; with an empty route nothing changes, and a missing level throws
     * into the callers' catch blocks.
     */
    private void processAR() {
        LevelObject userLevel = pinUserView.getLevel();
        ArrayList<GraphNode> route = userLevel.getRoute();
        if (!route.isEmpty()) {
            if (pinARView != null) {
                double distanceX = pinARView.getX() - pinUserView.getX();
                double distanceY = pinARView.getY() - pinUserView.getY();
                // Direction from user to AR point in map coordinates, 0 along +x, range -180 to
                // 180.
                double indexAngle = Math.atan2(distanceY, distanceX) * 180 / Math.PI;

                double angle;
                // Turns the math angle into a bearing in 0 to 360: 0 gives 90, -90 gives 180, and
                // 135 gives 450 - 135 = 315.
                if (indexAngle > 90) {
                    angle = 450 - indexAngle;
                } else {
                    angle = 90 - indexAngle;
                }
                // Bearing less the device heading with north and map offsets, wrapped to 0 to 360,
                // folded to -180 to 180 and halved: bearing 90 and heading 300 give 150, so the
                // arrow turns 75.
                arrowAngle = (float) ((angle - getDirectionFromGameRotationVector(setToNorthDirection + directionFromMap) + 360) % 360 + 360) % 360;
                if (arrowAngle > 180) {
                    arrowAngle = arrowAngle - 360;
                }
                arrowAngle = arrowAngle / 2;

                if (isInterfered && setToNorthDirection != 0) {
                    arrowAngle = 0;
                }

                Log.i("arrowAngle", String.format("%.2f", arrowAngle));

                // The arrow is updated only in camera mode; rotationX stays at 60 to tilt it, and
                // the zero duration makes the turn immediate.
                if (textureView.getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AnimatorSet set = new AnimatorSet();
                            set.play(ObjectAnimator.ofFloat(arrowImageView, "rotationX", 60, 60))
                                .with(ObjectAnimator.ofFloat(arrowImageView, "rotation", previousArrowAngle, arrowAngle));
                            set.setDuration(0);
                            set.start();

                            previousArrowAngle = arrowAngle;
                        }
                    });
                }

            }

            // Arrival is within 2 units on both axes, a square around the booth: offsets of 1.5
            // and 2 count as arrived.
            if (Math.abs(pinUserView.getX()-pinBoothView.getX()) <= 2 && Math.abs(pinUserView.getY()-pinBoothView.getY()) <= 2) {
                PathView pathView = (PathView) findViewById(R.id.path);
                // This local booth view is found by the same id the field is filled from.
                PinImageView pinBoothView = (PinImageView) findViewById(R.id.pinShop);
                ToggleButton cameraButton = (ToggleButton) findViewById(R.id.cameraButton);

                // The arrival flag keeps the message from repeating on every later fix.
                if (!pinBoothView.isArrived()) {
                    if (textureView.getVisibility() == View.VISIBLE) {
                        destinationView.setVisibility(View.VISIBLE);
                        arrowImageView.setVisibility(View.GONE);

                        // In camera mode the destination label shows first, and after two seconds
                        // the map button is clicked to close the camera, followed by the message.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ToggleButton mapButton = (ToggleButton) findViewById(R.id.mapButton);
                                mapButton.callOnClick();
                                Toast.makeText(getApplicationContext(), "Destination Arrived", Toast.LENGTH_LONG).show();
                            }
                        }, 2000);

                        cameraButton.setChecked(false);
                    } else {
                        Toast.makeText(getApplicationContext(), "Destination Arrived", Toast.LENGTH_LONG).show();
                    }
                }

                // The route overlay is hidden once arrived.
                for (LevelObject level : levels.values()) {
                    if (level != null) {
                        pathView.setLevel(levels.get(level.getId()));
                        pathView.setVisibility(View.GONE);
                        pathView.invalidate();
                    }
                }

                pinBoothView.setArrived(true);
                pinBoothView.setVisibility(View.GONE);
            } else {
                destinationView.setVisibility(View.GONE);
                arrowImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    // update AR point
    private void updateARPoint() {
        // Throws when the user has no level; both callers catch it.
        LevelObject userLevel = pinUserView.getLevel();
        ArrayList<GraphNode> route = userLevel.getRoute();

        // remove user node
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Only on Android N and later is the temporary user node taken out; on older versions
            // it can stay in the route and be probed.
            route.removeIf(new Predicate<GraphNode>() {
                @Override
                public boolean test(GraphNode n) {
                    return n.node_id < 0;
                }
            });
        }

        // binary search for the farthest route node reachable in a straight line
        GraphNode longestNode = null;
        int low= 0;
        int high = route.size() - 1;
        // The loop narrows the index range low..high to find the farthest route node the user can
        // reach in a straight line. It runs ceil(log2(size)) passes, e.g. 3 passes for 8 nodes:
        // mid = 4, then 6 on a hit or 2 on a miss. It assumes reachability holds for a prefix of
        // the route, so a hit raises low and a miss lowers high.
        int times = (int) Math.ceil(Math.log(route.size())/Math.log(2));
        for (int i=0;i<times;i++) {
            int mid = (int)Math.ceil((low+high) / 2.0);
            // Probes whether the user can go straight from the current position to the route node
            // at mid on the user's event.
            if (EnvironmentInfo.getInstance().getEvents().get(pinUserView.getLevel().getId()).checkGoDirectly(new Point(pinUserView.getX(), pinUserView.getY()), new Point(route.get(mid).getX(), route.get(mid).getY()))) {
                longestNode = route.get(mid);
                low = mid;
            }
            else
            {
                high = mid;
            }
        }

        // The loop never probes index 0, because ceil keeps mid at 1 or more while high is 1 or
        // more. With a single node it makes no pass at all, since log(1) is 0. So index 0 is
        // checked here. An empty route throws at route.get(0), and both callers wrap updateARPoint
        // in try/catch.
        if (longestNode == null && EnvironmentInfo.getInstance().getEvents().get(pinUserView.getLevel().getId()).checkGoDirectly(new Point(pinUserView.getX(), pinUserView.getY()), new Point(route.get(0).getX(), route.get(0).getY()))) {
            longestNode = route.get(0);
        }


        if (longestNode != null) {
            // The AR pin is looked up once per destination, put on the user's level and drawn at
            // alpha 127 of 255.
            if (pinARView == null) {
                pinARView = (PinImageView)findViewById(R.id.pinAR);
                pinARView.setLevel(levels.get(pinUserView.getLevel().getId()));
                pinARView.setVisibility(View.VISIBLE);

                pinARView.setImageAlpha(127);
            }

            // When no node is reachable in a straight line the AR pin keeps its last position.
            pinARView.setX(longestNode.getX());
            pinARView.setY(longestNode.getY());
        }
    }

    /**
     * Integer logarithm that truncates toward zero, so log(10, 2) is 3.
     */
    static int log(int x, int base)
    {
        return (int) (Math.log(x) / Math.log(base));
    }

    /**
     * Builds a rotation matrix from the latest rotation vector, remaps it for a device held
     * upright, and returns the azimuth in degrees plus addedDegree; the result is in 0 to 360 only
     * when that sum is above -360, and any exception gives 0.
     */
    private float getDirectionFromGameRotationVector(float addedDegree) {
        try {
            float[] values = new float[3];
            float[] rotationMatrix = new float[9];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, mGameRotationVector);
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X,
                    SensorManager.AXIS_Z, rotationMatrix);
            SensorManager.getOrientation(rotationMatrix, values);

            return (float) (Math.toDegrees(values[0]) + addedDegree + 360) % 360;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Locks on the activity so the stored rotation vector and headings are updated together.
        synchronized (this) {
            if ( event.sensor.getType()==Sensor.TYPE_GAME_ROTATION_VECTOR){
                mGameRotationVector = event.values;

                ToggleButton follow = (ToggleButton) findViewById(R.id.toggleButton);

                float direction = getDirectionFromGameRotationVector(0);
                float rotateBy;
                // The size of rotateBy is the shortest gap from getDiffDirection. Its sign is the
                // way that gap runs, so 10 to 350 across north is -20.
                if ((direction - lastDirection + 360) % 360 < 180) {
                    rotateBy = getDiffDirection(direction, lastDirection);
                } else {
                    rotateBy = 0 - getDiffDirection(direction, lastDirection);
                }
                // The heading is stored before the early return below, so the next event measures
                // its change from this one.
                lastDirection = direction;

                try {
                    // The arrow follows every heading change; errors such as a missing level are
                    // ignored here.
                    processAR();
                } catch (Exception e) {

                }

                // An unchanged heading with no pending force ends the handler, skipping the tilt
                // hint as well.
                if (rotateBy == 0 && !forceUpdate) {
                    return;
                }

                if (forceUpdate) {
                    // In free mode a forced update gives the pin the absolute heading and
                    // counter-rotates the map; in follow mode it only clears the flag.
                    if (!follow.isChecked()) {
                        pinUserView.setRotation(getDirectionFromGameRotationVector(setToNorthDirection + directionFromMap));
                        wholeMap.setRotation(-pinUserView.getRotation());
                    }
                    forceUpdate = false;
                } else {
                    // In follow mode the pin is set relative to the map's rotation plus the
                    // change; in free mode it turns by the change.
                    if (follow.isChecked()) {
                        pinUserView.animate().rotation(-wholeMap.getRotation()+rotateBy).setDuration(0).start();
                    } else {
                        pinUserView.animate().rotationBy(rotateBy).setDuration(0).start();
                    }
                }

                // Above direction rule 4 the pin's absolute heading is reapplied on the main
                // thread after this event.
                if (PositionInfo.getInstance().getDirectionRule() > 4) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pinUserView.setRotation(getDirectionFromGameRotationVector(setToNorthDirection + directionFromMap));
                        }
                    }, 0);
                }
            }

            LevelObject userLevel = pinUserView.getLevel();
            if (userLevel == null) {
                return;
            }

            ArrayList<GraphNode> route = userLevel.getRoute();
            // The tilt hint applies only in camera mode with a route and before arrival;
            // getInclination returns 50, so the hint stays hidden.
            if (!route.isEmpty() && textureView.getVisibility() == View.VISIBLE && destinationView.getVisibility() == View.GONE) {
                // check inclination
                float inclination = getInclination();
                TextView tiltView = (TextView) findViewById(R.id.tiltView);
                if (inclination < 20) {
                    tiltView.setText("Tilt up");
                    tiltView.setVisibility(View.VISIBLE);
                } else if (inclination > 100) {
                    tiltView.setText("Tilt down");
                    tiltView.setVisibility(View.VISIBLE);
                } else {
                    tiltView.setVisibility(View.GONE);
                }

                tiltView.invalidate();
            }
        }
    }

    /**
     * Gets the shortest angular distance in degrees between two angles, in the range 0 to 180 degrees.
     *
     * @param alpha The first angle in degrees.
     * @param beta The second angle in degrees.
     * @return The shortest distance between alpha and beta.
     */
    public static float getDiffDirection(float alpha, float beta) {
        float phi = Math.abs(beta - alpha) % 360;       // This is either the distance or 360 - distance
        // For 10 and 350, phi is 340, which is over 180, so the distance is 20.
        float distance = phi > 180 ? 360 - phi : phi;
        return distance;
    }

    private float getInclination() {
        // The inclination is not measured; a fixed value is returned.
        return 50;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Lines are joined without line breaks; an IOException returns null.
     */
    public String loadJSONFromAsset() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStream is = getAssets().open("navigation.json");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            bufferedReader.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return stringBuilder.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The cast requires the application class to be CyPhyApplication; it registers this
        // activity for beacon pushes.
        Application app = getApplication();
        if (app != null) {
            ((CyPhyApplication) app).setCallback(this);
        }

        // Unregistering first keeps the listener from being registered twice across pauses.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager.registerListener(this, mGameRotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
        }

        if (bluepin!=null) {
            // The engine is also started in onCreate, so the first resume starts it again.
            bluepin.start();
        }

        // The thread is opened before the camera so openCamera gets the new handler.
        openBackgroundThread();
        if (textureView.isAvailable()) {
            setUpCamera();
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }

        Log.d("resume", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Sensor and engine stop on pause; the camera stays open until onStop.
        mSensorManager.unregisterListener(this);

        if (bluepin!=null) {
            bluepin.stop();
        }

        Log.d("pause", "onPause");
    }

    @Override
    public void onBackPressed() {
        // In camera mode Back returns to the map and closes the camera instead of counting toward
        // exit.
        if (textureView.getVisibility() == View.VISIBLE) {
            textureView.setVisibility(View.GONE);
            arrowView.setVisibility(View.GONE);
            arrowView.invalidate();
            wholeMap.setVisibility(View.VISIBLE);
            wholeMap.invalidate();

            closeCamera();
            closeBackgroundThread();
            return;
        }

        // A second press within two seconds relaunches this activity with EXIT and CLEAR_TOP,
        // which makes onCreate finish it.
        if (doubleBackToExitPressedOnce) {
            Intent intent = new Intent(this, MainActivity2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXIT", true);
            startActivity(intent);
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    /**
     * Each call creates a new request queue; the response body is ignored and only success or
     * failure is shown.
     */
    private void callUrl(String url) {
        RequestQueue queue = Volley.newRequestQueue(this);
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(getApplicationContext(), "call URL ok", Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "call URL fail: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    @Override
    public void receivedCyPhyInfo(CyPhyDat info) {
        // An Eddystone push carries its id and rssi in physicalContent_es.
        boolean eddystone = info.getType() == CyPhyDat.CyPhyBeaconType.CYPHY_EDDYSTONE;
        String bid = eddystone ? info.physicalContent_es.id : info.physicalContent.bid;
        Log.d("JordanTest", "receivedCyPhyInfo : " + bid + ", rssi = " + (eddystone ? info.physicalContent_es.rssi : info.physicalContent.rssi));
        // The snackbar is rebuilt only when the reported beacon differs from the last one shown.
        if (lastNearestBeacon == null || !lastNearestBeacon.equals(bid)) {
            lastNearestBeacon = bid;

            MainActivity2.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Built on the UI thread; the custom view shows media event, description,
                    // beacon id and a preview image, and stays until its dismiss text is tapped.
                    View snackBarV = getLayoutInflater().inflate(R.layout.custom_snackbar, null, false);
                    TextView title_tv = snackBarV.findViewById(R.id.title_tv);
                    title_tv.setText(info.mediaContent.mediaEvent + " - " + info.mediaContent.mediaDesc);

                    TextView bid_tv = snackBarV.findViewById(R.id.bid_tv);
                    bid_tv.setText(bid);

                    Glide.with(snackBarV)
                            .load(info.mediaContent.mediaPreviewLargeImagePath)
                            .into((ImageView)snackBarV.findViewById(R.id.iv));

                    TextView dismiss_tv = snackBarV.findViewById(R.id.dismiss_tv);
                    dismiss_tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Snackbar.dismiss();
                        }
                    });

                    Snackbar.with(getLayoutInflater().getContext(), wholeMap);

                    Snackbar.type(Type.UPDATE);

                    Snackbar.contentView(snackBarV, Gravity.BOTTOM);
                    Snackbar.fillParent(true);
                    Snackbar.duration(Duration.INFINITE);
                    Snackbar.show();
                }
            });
        }
    }
}
