package io.agora.meta.renderer.unity.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import io.agora.meta.renderer.unity.AgoraAvatarView;
import io.agora.meta.renderer.unity.IUnityAvatarListener;
import io.agora.meta.renderer.unity.UnityPlayerManager;
import io.agora.meta.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Proxy class used to send message to Unity engine and to receive message from Unity Engine.
 */
public class UnityEngineProxy {
  /**
   * Volatile so a fully built instance is seen across threads; creation itself is guarded by the
   * synchronized getInstance.
   */
  private static volatile UnityEngineProxy sInstance;

  /**
   * Unity engine's listener to avatar related events.
   */
  private IUnityAvatarListener mAvatarListener = null;
  /**
   * activity associated with the UnityEngineProxy.
   */
  private WeakReference<Activity> activityWeakRef = null;


  private IUnityEngineMessageSender messageSender = null;

  private UnityPlayerManager playerManager = null;

  /**
   * Set only when Unity reports cb_setAvatar success; deleteAvatar and enableFacetrack refuse to
   * act (return -1) while it is false.
   */
  private boolean avatarSet = false;
  private boolean faceTrackEnabled = false;

  /**
   * Set on the UI thread once initActivity has run; until then every send, receive and frame
   * callback is dropped or rejected.
   */
  private boolean unityPlayerIsLoad = false;
  /**
   * Reset by the two-argument init so the "firstRender" message goes out exactly once per
   * initialization.
   */
  private boolean isFirstTextureComing = false;

  /**
   * A synchronized map containing the render views, keyed by view object handle
   * in insertion order.
   */
  private final Map<Long, TextureView> mViewMap = Collections
          .synchronizedMap(new LinkedHashMap<Long, TextureView>());
  /**
   * A synchronized map used to keep view object handle -> index in avatar engine's display list.
   * Indexes used for mViewMap are different from those used in avatar engine.
   */
  private final Map<Long, Integer> mViewDisplayIdxMap = Collections
    .synchronizedMap(new LinkedHashMap<Long, Integer>());
  /**
   * Bit n set means display index n is in use; a byte holds exactly MAX_MULTIVIEW_NUM_SUPPORTED
   * (8) slots. Example: 0b00000101 means indexes 0 and 2 are taken, so the next free one is 1.
   */
  private byte displayIdxBitmap;

  private static final String JSON_KEY_VIEW_INDEX = "viewIndex";
  /**
   * Upper bound on display indexes and view positions; it must not exceed the 8 bits of
   * displayIdxBitmap.
   */
  private static final int MAX_MULTIVIEW_NUM_SUPPORTED = 8;

  /**
   * get singleton instance of the class.
   * @return singleton instance of Unity Engine Proxy.
   */
  public static synchronized UnityEngineProxy getInstance() {
    if (sInstance == null) {
      sInstance = new UnityEngineProxy();
    }
    return sInstance;
  }

  private UnityEngineProxy() {
    playerManager = UnityPlayerManager.getInstance();
    displayIdxBitmap = 0;
  }

  /**
   * initialize Unity engine proxy with the activity set before.
   * @param listener listener used to retrieve messages sent from unity engine.
   *
   * @return 0 if success, negative error code otherwise.
   */
  public int init(IUnityAvatarListener listener) {
    // Requires setActivity to have been called first, otherwise returns -2 without touching the
    // player.
    if (activityWeakRef == null) {
      LogUtil.d("not set activity yet");
      return -2;
    }
    if (activityWeakRef.get() != null) {
      // initActivity must run on the UI thread, so unityPlayerIsLoad becomes true only later;
      // messages sent before that runnable executes fail with -3.
      activityWeakRef.get().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          LogUtil.d("init playermanater initActivity");
          // release or destroy may have run since this was posted; then there is nothing to start.
          if (activityWeakRef != null) {
            playerManager.initActivity(activityWeakRef.get());
            unityPlayerIsLoad = true;
          }
        }
      });
    }
    mAvatarListener = listener;
    return 0;
  }

  /**
   * initialize Unity engine proxy with the given activity.
   *
   * @param context the activity hosting the unity player.
   * @param listener listener used to retrieve messages sent from unity engine.
   *
   * @return 0 if success, negative error code otherwise.
   */
  public int init(Context context, IUnityAvatarListener listener) {
    // A plain Context cannot host the Unity player, so non-Activity contexts are rejected with -5.
    if (!(context instanceof Activity)) {
      return -5;
    }

    // Held weakly so this singleton does not keep a finished Activity alive.
    activityWeakRef = new WeakReference<Activity>((Activity) context);
    if (activityWeakRef.get() != null) {
      activityWeakRef.get().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // release or destroy may have run since this was posted; then there is nothing to start.
          if (activityWeakRef != null) {
            playerManager.initActivity(activityWeakRef.get());
            unityPlayerIsLoad = true;
          }
        }
      });
    }
    isFirstTextureComing = false;
    mAvatarListener = listener;
    playerManager.setAvatarListener(mAvatarListener);
    return 0;
  }

  public int setActivity(final Activity activity) {
    activityWeakRef = new WeakReference<Activity>(activity);
    return 0;
  }

  public int resetActivity(final Activity activity) {
    // Posts to the main looper rather than runOnUiThread, so it works with an Activity that is not
    // yet stored in activityWeakRef.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        playerManager.initActivity(activity);
      }
    });
    return 0;
  }
  /**
   * release Unity Engine Proxy, free unity engine and reset parameters.
   *
   * @return always 0.
   */
  public int release() {
    LogUtil.d("UnityEngineProxy release");
    mAvatarListener = null;
    activityWeakRef = null;
    avatarSet = false;
    faceTrackEnabled = false;
    // Sent before playerManager.release so the message can still reach Unity while the player
    // exists; if the player is not loaded, it is dropped with -3.
    sendMessageToUnity("release_live", "0");
    if (playerManager != null) {
      playerManager.release();
    }
    displayIdxBitmap = 0;
    return 0;
  }

  /**
   * Detaches every display slot marked in displayIdxBitmap, from slot 0 to 7, by clearing its
   * surface in the player.
   */
  private void unbindRenderTarget() {
    LogUtil.d("invoke unbindRenderTarget");
    byte mask = 0;
    int shiftIdx = 0;
    // The mask is cast to byte, so slot 7 gives a negative value (0x80); the test uses "!= 0"
    // rather than "> 0" so that slot is still found.
    for (mask = (byte) (1 << shiftIdx); // every existing displayIdx
         shiftIdx < MAX_MULTIVIEW_NUM_SUPPORTED;
         shiftIdx++, mask = (byte) (1 << shiftIdx)) {
      if ((displayIdxBitmap & mask) != 0) {
        decRenderView(shiftIdx);
      }
    }
  }

  /**
   * Order matters: unbindRenderTarget reads displayIdxBitmap, so the bitmap is cleared only after
   * the surfaces are detached. Synchronized like addRenderView and removeRenderView, since Unity's
   * unloadSceneResp calls it on Unity's thread.
   */
  private synchronized void reset() {
    LogUtil.d("UnityEngineProxy reset");
    activityWeakRef = null;
    LogUtil.d("current displayIdxBitmap: " + Integer.toBinaryString(displayIdxBitmap & 0xFF));
    unbindRenderTarget();
    displayIdxBitmap = 0;
    mViewMap.clear();
    mViewDisplayIdxMap.clear();
  }

  public int destroy() {
    LogUtil.d("invoke destroy");
    if (playerManager != null) {
      // Unloads Unity first; the later unloadSceneResp also calls reset, so reset must tolerate
      // running twice on already empty maps.
      playerManager.unloadUnity();
    }
    reset();
    mAvatarListener = null;
    return 0;
  }

  /**
   * Puts a placeholder entry under handle 0 for the camera texture, so that onFrameResolved gives
   * it the frames of displays that no view holds; repeated calls reuse the same key and add
   * nothing.
   */
  private void fakeInsertViewMap() {
    mViewMap.put(0L, null);
  }

  private int switchAvatarMode(final String value) {
    JSONObject jsonInfo;
    String viewAddress = "";
    int viewIndex = -1;
    try {
        jsonInfo = new JSONObject(value);
        viewAddress = jsonInfo.optString("viewAddress");
        Long viewObjectHandle = Long.valueOf(viewAddress);
        // viewIndex is the display index Unity got for the handle in addSceneView, or -1 if the
        // handle has none; a non-numeric viewAddress throws and yields -4.
        Integer displayIdx = mViewDisplayIdxMap.get(viewObjectHandle);
        viewIndex = displayIdx == null ? -1 : displayIdx;
        JSONObject json = new JSONObject();
        json.put("mode", jsonInfo.optInt("mode"));
        json.put("viewIndex", viewIndex);
        json.put("avatar", jsonInfo.optString("avatar"));
        return sendMessageToUnityInternal("switchAvatarMode", json.toString());
    } catch (Exception e) {
      LogUtil.e("addRenderViewToUnity fail, msg " + e);
      e.printStackTrace();
      return -4;
    }
  }

  private int switchAvatarModeProcess(String value) {
    JSONObject jsonInfo;
    try {
        jsonInfo = new JSONObject(value);
        String viewAddress = jsonInfo.optString("viewAddress");
        JSONObject json = new JSONObject();
        json.put("viewAddress", viewAddress);
        json.put("avatarMode", jsonInfo.optInt("avatarMode"));
        json.put("avatar", jsonInfo.optString("avatar"));
        return sendMessageToUnityInternal("switchAvatarMode", json.toString());
    } catch (Exception e) {
        LogUtil.e("addRenderViewToUnity fail, msg " + e);
        e.printStackTrace();
        return -4;
    }
  }

  /**
   * main functionality of sending message to Unity Player. Distribute messages to different
   * internal functions of the unity proxy.
   * a message is sent to specific unity player and identified with key. Keys handled specially:
   * 1. facialExpression
   * 2. setAvatar
   * 3. deleteAvatar
   * 4. need_read_texture
   * 5. switchAvatarMode
   * Other keys are forwarded as they are.
   *
   * @param key the type of message send to unity player
   * @param value json string of related information
   * @return 0 if success, negative value otherwise, representing the failure cause.
   */
  public int sendMessageToUnity(final String key, final String value) {
    // The special keys are routed to helpers that add state checks or rewrite the payload;
    // everything else goes straight through, so a null key throws NullPointerException here.
    if (key.equals("facialExpression")) {
      return updateFaceDetectionInfo(value);
    } else if (key.equals("setAvatar")) {
      return setAvatar(value);
    } else if (key.equals("deleteAvatar")) {
      return deleteAvatar();
    } else if (key.equals("need_read_texture")) {
      return setTextureSize(true);
    } else if (key.equals("switchAvatarMode")) {
      return switchAvatarMode(value);
    } else {
      // camTexture also registers the placeholder view, which takes the frames of displays that no
      // view holds.
      if (key.equals("camTexture")) {
        fakeInsertViewMap();
      }
      return sendMessageToUnityInternal(key, value);
    }
  }

  private int sendMessageToUnityInternal(final String key, final String value) {
    // Returns -3 both before the player is loaded and when no sender is registered, so callers
    // cannot tell these two cases apart.
    if (!unityPlayerIsLoad) {
      LogUtil.d("sendMessageToUnityInternal unityPlayer is no load");
      return -3;
    }

    // High-frequency keys are kept out of the log to avoid flooding it every frame.
    if (!(key.equals("facialExpression") || key.equals("recvUserState")
        || key.equals("getVideoFrameResult") || key.equals("setFGVideo"))) {
      LogUtil.d("sendMessageToUnityInternal key " + key + " value " + value);
    }

    int result = 0;
    if (messageSender != null) {
      IUnityEngineMessageSender.UnityEngineMessage msg =
          new IUnityEngineMessageSender.UnityEngineMessage(key, value);
      messageSender.sendMessageToUnity(msg);
    } else {
      result = -3;
    }
    return result;
  }

  /**
   * Send messages to unity engine and get real-time info fetched from unity.
   * @param key Key identifier, the metrics user wants to fetch from unity.
   * @param args extra info
   * @return the message content after sending, or null if nothing was sent
   */
  private String getInfoFromUnityPrivately(String key, String args) {
    String result = null;
    if (key != null && messageSender != null) {
      IUnityEngineMessageSender.UnityEngineMessage msg =
          new IUnityEngineMessageSender.UnityEngineMessage(key, args);
      messageSender.sendMessageToUnity(msg);
      // Returns whatever jsonMessage holds after the send, which is the request args unless the
      // sender replaced them.
      if (msg.jsonMessage != null) {
        result = msg.jsonMessage;
      }
    }
    return result;
  }

  /**
   * Pass the face detection result to Unity Player, info including face's position, rotation,
   * face blend shapes value etc.
   * @param faceInfo face detection info represented in string mode.
   * @return 0 if success negative error code otherwise
   */
  private int updateFaceDetectionInfo(String faceInfo) {
    return sendMessageToUnityInternal("facialExpression", faceInfo);
  }

  /**
   * register message sender interface to unity engine proxy.
   * @param sender unity message sender that implements the IUnityEngineMessageSender
   *               interface. Used by proxy to broadcast the message.
   */
  public void registerUnityMessageSender(IUnityEngineMessageSender sender) {
    LogUtil.d("registerUnityMessageSender");
    messageSender = sender;
  }

  /**
   * Set up OpenGL states.
   */
  public void setupOpenGL() {
    LogUtil.d("setupOpenGL");
    if (!unityPlayerIsLoad) {
      return;
    }
    // EGL14 exists only from API 17, so older devices skip setup and never get OnPreparedOpenGL.
    if (Build.VERSION.SDK_INT < 17) {
      return;
    }
    // Must be called on a thread with a current EGL context; otherwise it logs and returns without
    // notifying the listener.
    EGLContext sharedEglContext = EGL14.eglGetCurrentContext();
    if (sharedEglContext == EGL14.EGL_NO_CONTEXT) {
      LogUtil.e("eglGetCurrentContext failed at UnityEngineProxy");
      return;
    }
    EGLDisplay sharedEglDisplay = EGL14.eglGetCurrentDisplay();
    if (sharedEglDisplay == EGL14.EGL_NO_DISPLAY) {
      LogUtil.e("sharedEglDisplay failed");
      return;
    }
    int[] numEglConfigs = new int[1];
    EGLConfig[] eglConfigs = new EGLConfig[1];
    // Only checks that the display returns at least one config; the result is not used further.
    if (!EGL14.eglGetConfigs(sharedEglDisplay,
        eglConfigs, 0, eglConfigs.length,
        numEglConfigs, 0)) {
      LogUtil.e("eglGetConfigs failed");
      return;
    }

    if (mAvatarListener != null) {
      mAvatarListener.OnPreparedOpenGL();
    }
  }

  /**
   * Process unity engine messages. Currently supports three types of messages besides normal ones:
   * 1. Unity player loaded
   * 2. set avatar.
   * 3. UnloadSceneResp.
   * @param key key string of messages.
   * @param jsonMessage message content in string.
   */
  public void onReceiveUnityMessage(String key, String jsonMessage) {
    if (!unityPlayerIsLoad) {
      LogUtil.d("onReceiveUnityMessage unityPlayer is no load");
      return;
    }

    // Per-frame message keys are not logged, matching the filter on the sending side.
    if (!(key.equals("getVideoFrame") || key.equals("sendUserState")
        || key.equals("releaseVideoFrame") || key.equals("SetFGVideoResp"))) {
      LogUtil.d("onReceiveUnityMessage key " + key + " value " + jsonMessage);
    }

    if (key.equals("unityLoadFinish")) {
      if (mAvatarListener != null) {
        mAvatarListener.OnReceiveUnityMessage("initializeFinish", "done");
      }
    } else if (key.equals("cb_setAvatar")) {
      // A null reply, or one equal to "failed", is reported through onError and not forwarded; any
      // other non-"success" text falls through to the forward below.
      if (jsonMessage == null) {
        LogUtil.d("impossible set avatar done no msg");
        onError("unknown error");
        return;
      } else if (jsonMessage.equals("success")) {
        onUnitySetAvatarSuccess();
      } else if (jsonMessage.equals("failed")) {
        LogUtil.d("set avatar failed message : " + jsonMessage);
        onError(jsonMessage);//error message "failed"
        return;
      }
    } else if (key.equals("unloadSceneResp")) {
      // Unity has unloaded the scene, so local view and display state is cleared to match.
      reset();
    }

    if (mAvatarListener != null) {
      mAvatarListener.OnReceiveUnityMessage(key, jsonMessage);
    }
  }

  /**
   * Process unity engine function: onFrameResolved. Including receiving the rendered
   * textureId from unity engine.
   * @param displayId id of the display
   * @param texId id of the rendered frame, aka the textureId rendered in unity engine's
   *              render view.
   * @param width width of the render view.
   * @param height height of the render view.
   */
  public void onFrameResolved(int displayId, int texId, int width, int height) {
    if (!unityPlayerIsLoad) {
      LogUtil.d("onFrameResolved unityPlayer is no load");
      return;
    }
    long viewObjectHandle = 0;
    // With no views registered the handle stays 0 and displayId is not checked.
    if (mViewMap.size() > 0) {
      // displayId is the display index Unity got in addSceneView; a display that no view holds
      // goes to the camTexture placeholder's handle 0, or, without it, drops the frame, the
      // first-frame flag included, as out-of-range ids do.
      Long handle = null;
      synchronized (mViewDisplayIdxMap) {
        for (Map.Entry<Long, Integer> entry : mViewDisplayIdxMap.entrySet()) {
          if (entry.getValue() == displayId) {
            handle = entry.getKey();
          }
        }
      }
      if ((handle == null && !mViewMap.containsKey(0L)) || displayId < 0
        || displayId >= MAX_MULTIVIEW_NUM_SUPPORTED) {
        LogUtil.d("OnFrameResolved error displayId: "
          + displayId + ", map size: " + mViewMap.size());
        return;
      }
      viewObjectHandle = handle == null ? 0 : handle;
    }

    if (!isFirstTextureComing) {
      LogUtil.d("first frame onFrameResolved, width: " + width + ", height: " + height);
      isFirstTextureComing = true;
      onUnityFirstFrame("firstRender", "");
    }

    if (mAvatarListener != null) {
      mAvatarListener.OnUpdateFrameFromUnity(displayId, viewObjectHandle, texId, width, height);
    }
  }


  /**
   * When an error occurs during unity engine receiving messages or sending messages.
   * @param errorMessage error message
   */
  public void onError(String errorMessage) {
    if (!unityPlayerIsLoad) {
      LogUtil.d("onError unityPlayer is no load");
      return;
    }
    LogUtil.e("onError, msg : " + errorMessage);
    // Every error from this proxy is reported with the same code -1; only the message differs.
    final int errCode = -1;
    if (mAvatarListener != null) {
      mAvatarListener.OnError(errCode, errorMessage);
    }
  }

  private int setAvatar(String avatarInfo) {
    return sendMessageToUnityInternal("setAvatar", avatarInfo);
  }

  private int deleteAvatar() {
    if (avatarSet) {
      avatarSet = false;
      return sendMessageToUnityInternal("deleteAvatar", "0");
    }
    return -1;
  }

  private int enableFacetrack(boolean enabled) {
    if (avatarSet) {
      // enabled plus not yet active starts the idle animation; any other call turns face tracking
      // off and sends "0" as the expression.
      if (enabled && !faceTrackEnabled) {
        faceTrackEnabled = true;
        //启用默认idle动作或面捕
        return sendMessageToUnityInternal("playAnimation", "{\"name\": \"idle\"}");
      } else {
        faceTrackEnabled = false;
        return sendMessageToUnityInternal("facialExpression", "0");
      }
    }
    return -1;
  }

  /**
   * Sends as camTexture, so it goes through sendMessageToUnityInternal directly and does not
   * insert the placeholder view entry.
   */
  private int setTextureSize(boolean enabled) {
    try {
      JSONObject jsonObject = new JSONObject();
      // Values are sent as strings: "true"/"false", "720", "1280".
      jsonObject.put("enabled", String.format("%s", enabled));
      jsonObject.put("width", "720");
      jsonObject.put("height", "1280");
      return sendMessageToUnityInternal("camTexture", jsonObject.toString());
    } catch (JSONException e) {
      e.printStackTrace();
      return -1;
    }
  }

  private void resetCamera() {
    try {
      JSONObject jsonObject = new JSONObject();
      JSONArray array = new JSONArray();
      // Camera position x, y, z and euler angles x, y, z sent to Unity as two JSON number arrays.
      for (float position : new float[]{0.0f, 0.75f, 2.0f}) {
        array.put(position);
      }
      jsonObject.put("position", array);
      array = new JSONArray();
      for (float euler : new float[]{0.0f, 180.0f, 0.0f}) {
        array.put(euler);
      }
      jsonObject.put("euler", array);
      sendMessageToUnityInternal("setCam", jsonObject.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Order: avatarSet must be true before enableFacetrack, which otherwise returns -1.
   */
  private void onUnitySetAvatarSuccess() {
    avatarSet = true;
    resetCamera();
    enableFacetrack(true);
  }

  private void onUnityFirstFrame(String key, String msg) {
    if (mAvatarListener != null) {
      mAvatarListener.OnReceiveUnityMessage(key, msg);
    }
  }

  /**
   * Public API to get information from Unity. The response is passed to the avatar listener.
   * @param key the wanted information type, encoded in key string.
   * @param args optional, extra arguments could be passed through this string.
   * @return error code if any
   */
  public int getInfoFromUnity(String key, String args) {
    if (!unityPlayerIsLoad) {
      LogUtil.d("getInfoFromUnity unityPlayer is no load");
      return -2;
    }

    String response = getInfoFromUnityPrivately(key, args);

    if (mAvatarListener != null) {
      mAvatarListener.OnReceiveUnityMessage(key, response);
    }

    return 0;
  }

  /**
   * Logs the given display id and view; does not register anything.
   * @param displayId id of the display.
   * @param view an AgoraAvatarView, used to present the render result.
   * @return always 0.
   */
  public int addRenderView(int displayId, AgoraAvatarView view) {
    LogUtil.d("displayId: " + displayId + ", view: " + view);
    return 0;
  }

  /**
   * notify Unity engine to add new render view and bind the texture view to it.
   * @param textureView textureView used to bind to the renderer.
   * @param config JSON format config containing width and height of the view
   * @return true if success and false with any failure.
   */
  private boolean addRenderViewToUnity(int viewIndex,
            int displayIndex,
            long viewObjectHandle,
            TextureView textureView, String config) {
    LogUtil.d("addRenderViewToUnity viewIndex: "
        + viewIndex + ", displayIndex: " + displayIndex
        + ", view: " + textureView + ", config: " + config
        + ", address: " + viewObjectHandle);
    // Unity is told about the view before the surface is attached; if attaching fails, Unity still
    // holds the scene view. A view whose SurfaceTexture is not yet available cannot be attached,
    // so Unity is not told of it.
    final SurfaceTexture st = textureView.getSurfaceTexture();
    if (playerManager == null || st == null) {
      return false;
    }
    try {
      JSONObject jsonInfo = new JSONObject(config);
      JSONObject json = new JSONObject();
      json.put(JSON_KEY_VIEW_INDEX, displayIndex);
      json.put("viewAddress", Long.toString(viewObjectHandle));
      json.put("displayWidth", jsonInfo.optInt("width"));
      json.put("displayHeight", jsonInfo.optInt("height"));
      json.put("extraInfo", jsonInfo.optString("extraInfo"));
      sendMessageToUnity("addSceneView", json.toString());
    } catch (Exception e) {
      LogUtil.e("addRenderViewToUnity fail, msg " + e);
      e.printStackTrace();
      return false;
    }

    // Wraps the TextureView's SurfaceTexture.
    if (!playerManager.addRenderView(displayIndex, new Surface(st))) {// api 加入到 displayContext
      return false;
    }

    return true;
  }

  /**
   * focus changed callback for avatar View.
   * @param hasFocus whether the view has focus.
   */
  private void onWindowFocusChanged(boolean hasFocus) {
    if (playerManager != null) {
      playerManager.windowFocusChanged(hasFocus);
    }
  }

  private void onResume() {
    if (playerManager == null || activityWeakRef == null || activityWeakRef.get() == null) {
      return;
    }
    playerManager.onResume(activityWeakRef);
  }

  private void injectEvent(InputEvent event) {
    if (playerManager != null) {
      playerManager.injectEvent(event);
    }
  }

  /**
   * Claims the lowest free slot and sets its bit; returns -1 when all 8 are taken, leaving the
   * bitmap unchanged.
   */
  private int getDisplayIdx() {
    byte mask = 0;
    int shiftIdx = 0;
    // The loop body is empty: it only advances shiftIdx while the slot is taken. Example: bitmap
    // 0b011 stops at shiftIdx 2.
    for (mask = (byte) (1 << shiftIdx); // next free displayIdx
      (displayIdxBitmap & mask) != 0 && shiftIdx < (MAX_MULTIVIEW_NUM_SUPPORTED);
      shiftIdx++, mask = (byte) (1 << shiftIdx)) {
    }

    if (shiftIdx >= MAX_MULTIVIEW_NUM_SUPPORTED) {
      shiftIdx = -1;
    } else {
      displayIdxBitmap |= (byte) (1 << shiftIdx);
    }
    return shiftIdx;
  }


  /**
   * add the view to current avatar engine.
   * @param viewObjectHandle the handle identifying the target view.
   * @param textureView The target TextureView which is bond with the view.
   * @param config JSON string with the information of textureView like width, height ...
   * @return 0 if success, non-zero on failure.
   */
  public synchronized int addRenderView(long viewObjectHandle,
                            final TextureView textureView, String config) {
    LogUtil.d("addRenderView, width: " + textureView.getWidth()
      + ", height: " + textureView.getHeight());
    int viewIndex = 0;
    int displayIndex = 0;
    boolean bAddView = false;

    // Re-adding a known view only recomputes its position and re-binds focus, resume and touch;
    // displayIndex stays 0 and nothing is sent to Unity.
    if (mViewMap.containsValue(textureView)) {
      LogUtil.d("add render view, view already exists");
      for (Map.Entry<Long, TextureView> entry : mViewMap.entrySet()) {
        if (textureView.equals(entry.getValue())) {
          break;
        }
        viewIndex++;
      }
    } else {
      bAddView = true;
      // A new view is recorded before Unity is contacted; on failure, or with no free display index,
      // it leaves both maps and the bitmap again, so a retry adds it anew, and -1 is returned.
      mViewMap.put(viewObjectHandle, textureView);
      viewIndex = mViewMap.size() - 1;
      displayIndex = getDisplayIdx();
      LogUtil.d("got displayIndex: " + displayIndex
        + ", current displayBitmap: " + Integer.toBinaryString(displayIdxBitmap & 0xFF));
      mViewDisplayIdxMap.put(viewObjectHandle, displayIndex);
    }

    if (bAddView && (displayIndex == -1
      || !addRenderViewToUnity(viewIndex, displayIndex, viewObjectHandle, textureView, config))) {
      mViewMap.remove(viewObjectHandle);
      mViewDisplayIdxMap.remove(viewObjectHandle);
      // For -1 the byte mask is 0 (1 << -1 is bit 31), so the bitmap is left as it is.
      displayIdxBitmap &= ~((byte) (1 << displayIndex));
      return -1;
    }
    onWindowFocusChanged(true);
    onResume();

    // Every touch is consumed and forwarded to the Unity player, so other touch handling on this
    // view does not see the event.
    textureView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        injectEvent(event);
        return true;
      }
    });
    LogUtil.d("added render view, viewIndex: " + viewIndex);
    return 0;
  }

  /**
   * Avatar engine proxy interface for requestTexture to unity.
   * @param info the info of the target.
   * @return error code if any
   */
  public int requestTexture(String info) {
    LogUtil.d("requestTexture, info: " + info);
    sendMessageToUnity("requestTexture", info);
    // Without a listener, info is not parsed, so malformed JSON still returns 0.
    if (mAvatarListener != null) {
      int index = 0;
      boolean enable = false;
      try {
        JSONObject jsonInfo = new JSONObject(info);
        index = jsonInfo.optInt("index");
        enable = jsonInfo.optBoolean("enable");
      } catch (Exception e) {
        e.printStackTrace();
        // The request has already been sent to Unity when parsing fails, so -1 means only the
        // listener was not notified.
        return -1;
      }
      mAvatarListener.NotifyEnabledViewId(index, enable);
    }
    return 0;
  }

  /**
   * Avatar engine proxy interface for enableVideoFrame to unity.
   *
   * @param view target object. For now, it is a TextureView
   * @param enable whether enable the frame or not.
   * @return error code if any
   */
  public int enableVideoFrame(Object view, final boolean enable) {
    if (!mViewMap.containsValue(view)) {
      LogUtil.d("enableVideoFrame not found view");
      return -1;
    }
    // Unity knows the view by the display index it got in addSceneView, not by its position in
    // mViewMap, which shifts when an earlier view is removed.
    int position = new ArrayList<>(mViewMap.values()).indexOf(view);
    int viewIndex = mViewDisplayIdxMap.get(new ArrayList<>(mViewMap.keySet()).get(position));
    LogUtil.d("enableVideoFrame, viewIndex: " + viewIndex + ", enable : " + enable);
    if (viewIndex >= MAX_MULTIVIEW_NUM_SUPPORTED) {
      return -6;
    }
    try {
      JSONObject json = new JSONObject();
      json.put(JSON_KEY_VIEW_INDEX, viewIndex);
      json.put("enable", enable);
      sendMessageToUnity("enableSceneVideo", json.toString());
    } catch (Exception e) {
      LogUtil.e("enableVideoFrame fail with: " + e);
      e.printStackTrace();
      return -1;
    }

    if (mAvatarListener != null) {
      mAvatarListener.NotifyEnabledViewId(viewIndex, enable);
    }
    return 0;
  }

  private boolean decRenderView(int displayIdx) {
    if (playerManager != null) {
      LogUtil.d("decRenderView: " + displayIdx);
      return playerManager.displayChanged(displayIdx, null);
    }
    return false;
  }

  /**
   * remove the render view and release its display index in the avatar engine.
   * @param object the old textureView used to render
   * @return 0 if success, negative error code otherwise.
   */
  public synchronized int removeRenderView(final Object object) {
    // The cast throws ClassCastException for non-TextureView arguments before the lookup.
    if (!mViewMap.containsValue(((TextureView) object))) {
      LogUtil.i("removing render view, did not find view ");
      return -5;
    }
    int viewIndex = new ArrayList<>(mViewMap.values()).indexOf(object);
    long viewAddress = new ArrayList<>(mViewMap.keySet()).get(viewIndex);

    LogUtil.d("removing render view Index: " + viewIndex + ", viewAddress: " + viewAddress);
    // Auto-unboxing throws NullPointerException if the handle has no display index, such as the
    // camTexture placeholder entry.
    int displayIdx = mViewDisplayIdxMap.get(viewAddress);
    // The bit is freed before Unity is told; if sending or decRenderView fails, the slot can be
    // reused while the view stays in mViewMap.
    displayIdxBitmap &= ~((byte) (1 << displayIdx));

    try {
      JSONObject json = new JSONObject();
      json.put(JSON_KEY_VIEW_INDEX, displayIdx);
      json.put("viewAddress", Long.toString(viewAddress));
      sendMessageToUnity("removeSceneView", json.toString());
    } catch (Exception e) {
      LogUtil.e("MESSAGE_TO_UNITY_ADD_SCENE_VIEW fail with: " + e);
      e.printStackTrace();
      return -1;
    }
    LogUtil.d("removed displayIdx: " + displayIdx + ", displayBitmap: "
      + Integer.toBinaryString(displayIdxBitmap & 0xFF));
    // Maps are pruned only after the player has released the surface; on failure the view remains
    // registered.
    if (!decRenderView(displayIdx)) {
      return -1;
    }
    mViewMap.remove(viewAddress);
    mViewDisplayIdxMap.remove(viewAddress);
    LogUtil.d("removed render view, viewIndex: " + viewIndex + ", display idx: " + displayIdx);
    return 0;
  }
}
