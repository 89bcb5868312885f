/*
 * Bridges JavaScript calls on a UZModule to a GLPeerClient that runs one peer-to-peer call, and
 * turns the client's state callbacks into named events for JavaScript. jsmethod_init must run
 * first: it discards any earlier client and every registered listener, then builds a new client
 * from the "session" JSON and registers this module as its listener. The call-control methods do
 * nothing while no client exists. Error, disconnect and module cleanup release the client and
 * remove both renderer views, so init is needed again after any of them. login and queryUserList
 * answer their own context through sendCallback, while events go to every context stored under the
 * event's name.
 */
package com.norravo.live.apicloud.rtcp2p;

import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.ViewGroup;

import apicloud.live.rtc.com.rtccore.RTCCore;

import com.norravo.live.core.GLRoomSession;
import com.taldelor.live.core.socketIO.packet.LoginAck;
import com.norravo.live.peerconnection.GLPeerClient;
import com.norravo.live.peerconnection.GLPeerRoom;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RTCP2P extends UZModule implements GLPeerClient.OnPConnectionStateListener {

	/**
	 * Maps an event name to the contexts registered for it. The same context can be added twice
	 * and then receives each event twice.
	 */
	private Map<String, List<UZModuleContext>> mEventMap = new HashMap<>();

	private GLPeerClient mPeerClient;
	private SurfaceView localSurfaceView;
	private SurfaceView remoteSurfaceView;

	public RTCP2P(UZWebView webView) {
		super(webView);
	}

	@Override
	protected void onClean() {
		super.onClean();
		// Uses disposePeerClient rather than clean, so the renderer views are removed but the
		// registered listeners are left in place.
		disposePeerClient();
	}

	public void jsmethod_init(UZModuleContext moduleContext) {
		// clean also empties mEventMap, so listeners added before init are lost and must be added
		// again after it.
		clean();
		JSONObject session = moduleContext.optJSONObject("session");
		// Without a "session" object no client is created, and every later call that needs the
		// client returns silently.
		if (session != null) {
			GLRoomSession glRoomSession = RTCCore.findSession(session);
			boolean videoEnabled = true;
			mPeerClient = new GLPeerClient(moduleContext.getContext(),videoEnabled, glRoomSession);

			mPeerClient.setListener(this);
		}
	}

	public void jsmethod_inviteUser(UZModuleContext moduleContext) {
		String remoteId = moduleContext.optString("account");
		// An empty or missing account is ignored without any reply to JavaScript.
		if (!TextUtils.isEmpty(remoteId) && mPeerClient != null) {
			mPeerClient.inviteUser(remoteId);
		}
	}

	public void jsmethod_acceptInvitation(UZModuleContext moduleContext) {
		if (mPeerClient != null) {
			mPeerClient.acceptInvitation();
		}
	}

	public void jsmethod_denyInvitation(UZModuleContext moduleContext) {
		if (mPeerClient != null) {
			mPeerClient.denyInvitation();
		}
	}

	public void jsmethod_endPeerConnection(UZModuleContext moduleContext) {
		if (mPeerClient != null) {
			mPeerClient.endPeerConnection();
		}
	}

	public void jsmethod_login(final UZModuleContext moduleContext) {
		if (mPeerClient != null) {
			mPeerClient.login(new GLPeerClient.Callback<Void>() {
				@Override
				public void onCallback(int errCode, Void result) {
					// Login has no result data, so a success carries null and a failure carries
					// only the code and description from getError.
					sendCallback(moduleContext, errCode, null, true);
				}
			});
		}
	}

	public void jsmethod_logout(UZModuleContext moduleContext) {
		if (mPeerClient != null) {
			mPeerClient.logout();
		}
	}

	public void jsmethod_switchCamera(UZModuleContext moduleContext) {
		if (mPeerClient != null) {
			mPeerClient.switchCamera();
		}
	}

	public void jsmethod_toggleMic(UZModuleContext moduleContext) {
		boolean enableMic = moduleContext.optBoolean("enableMic");
		if (mPeerClient != null) {
			mPeerClient.toggleMic(enableMic);
		}
	}

	/**
	 * Only NOT_LOGIN and VERIFY_FAILED have fixed texts. Any other code gets a generic prefix
	 * followed by the number, so code 500 yields that prefix plus "500".
	 */
	private static String getErrorDescription(int code) {
		String description;
		switch (code) {
			case GLPeerClient.Code.NOT_LOGIN:
				description = "获取服务器地址失败";
				break;
			case GLPeerClient.Code.VERIFY_FAILED:
				description = "无效token";
				break;
			default:
				description = "未知错误: " + code;
				break;
		}
		return description;
	}

	/**
	 * Builds the {code, description} object passed as the error argument. A JSONException is
	 * printed, and whatever was already put is still returned.
	 */
	private static JSONObject getError(int code) {
		JSONObject error = new JSONObject();
		try {
			error.put("code", code);
			error.put("description", getErrorDescription(code));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return error;
	}

	/**
	 * Only two types carry data: a LoginAck becomes a new object holding account and nickname, and
	 * a JSONObject is returned unchanged. Null or any other type yields null. A failure partway
	 * through the puts returns a partly filled object.
	 */
	private static JSONObject convertToJson(Object o) {
		if (o == null) {
			return null;
		}
		JSONObject jsonObject = new JSONObject();
		try {
			if (o instanceof LoginAck) {
				LoginAck ack = (LoginAck) o;
				jsonObject.put("account", ack.getAccount());
				jsonObject.put("nickname", ack.getNickname());
			} else if (o instanceof JSONObject) {
				return (JSONObject) o;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * A SUCCESS code sends the converted result as data. Any other code sends that same data
	 * together with the error object from getError.
	 */
	private static void sendCallback(UZModuleContext callback, int errCode, Object result, boolean deleteFuture) {
		JSONObject jsonObject = convertToJson(result);
		if (errCode == GLPeerClient.Code.SUCCESS) {
			callback.success(jsonObject, deleteFuture);
		} else {
			JSONObject error = getError(errCode);
			callback.error(jsonObject, error, deleteFuture);
		}
	}


	public void jsmethod_queryUserList(final UZModuleContext moduleContext) {
		// JavaScript's "index" and "total" are passed unchanged as page index and page size.
		int pageIndex = moduleContext.optInt("index");
		int pageSize = moduleContext.optInt("total");
		if (mPeerClient != null) {
			mPeerClient.queryUserList(pageIndex, pageSize, new GLPeerClient.Callback<JSONObject>() {
				@Override
				public void onCallback(int errCode, JSONObject result) {
					// Any other code than 200 reaches JS as an error.
					sendCallback(moduleContext, errCode, result, true);
				}
			});
		}
	}

	/**
	 * Unlike disposePeerClient, this leaves the surface views in the window but clears every event
	 * listener.
	 */
	private void clean() {
		if (mPeerClient != null) {
			mPeerClient.disconnect();
			mPeerClient.release();
			mPeerClient = null;
		}
		mEventMap.clear();
	}

	/**
	 * Each side is optional. Only the views named in this call are replaced, the other keeps its
	 * earlier view (possibly null), and setView always receives both fields together.
	 */
	public void jsmethod_setRendererView(UZModuleContext moduleContext) {
		if (mPeerClient != null) {
			JSONObject localRendererView = moduleContext.optJSONObject("localView");
			if (localRendererView != null) {
				String localFixedOn = localRendererView.optString("fixedOn");
				boolean localFixed = localRendererView.optBoolean("fixed", true);
				// A view from an earlier call is taken out of the window before it is replaced.
				if (localSurfaceView != null) {
					removeViewFromCurWindow(localSurfaceView);
				}
				localSurfaceView = mPeerClient.createRenderView();
				// The view fills its container. "fixed" defaults to true.
				insertViewToCurWindow(localSurfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), localFixedOn, localFixed);
			}

			JSONObject remoteRendererView = moduleContext.optJSONObject("remoteView");
			if (remoteRendererView != null) {
				String remoteFixedOn = remoteRendererView.optString("fixedOn");
				boolean remoteFixed = remoteRendererView.optBoolean("fixed", true);
				if (remoteSurfaceView != null) {
					removeViewFromCurWindow(remoteSurfaceView);
				}
				remoteSurfaceView = mPeerClient.createRenderView();
				insertViewToCurWindow(remoteSurfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), remoteFixedOn, remoteFixed);
			}
			mPeerClient.setView(localSurfaceView, remoteSurfaceView);
		}
	}


	public void jsmethod_addEventListener(UZModuleContext moduleContext) {
		String eventName = moduleContext.optString("name");
		if (TextUtils.isEmpty(eventName)) {
			return;
		}
		List<UZModuleContext> moduleContexts = mEventMap.get(eventName);
		if (moduleContexts == null) {
			moduleContexts = new ArrayList<>();
			mEventMap.put(eventName, moduleContexts);
		}
		moduleContexts.add(moduleContext);
	}

	public void jsmethod_removeEventListener(UZModuleContext moduleContext) {
		String eventName = moduleContext.optString("name");
		if (TextUtils.isEmpty(eventName)) {
			return;
		}
		// Removes every context registered under the name, not just the calling one.
		mEventMap.remove(eventName);
	}

	public void jsmethod_removeAllEventListeners(UZModuleContext moduleContext) {
		mEventMap.clear();
	}

	@Override
	public void onPConnectionError(String err) {
		// The client is disposed before the event is sent, so JavaScript handlers find no live
		// client. Code -2 marks this path, and the description is the client's own text.
		disposePeerClient();
		JSONObject data = new JSONObject();
		try {
			data.put("code", -2);
			data.put("description", err);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatchEvent("error", data);
	}

	@Override
	public void onP2PConnected(int ms) {
		JSONObject data = new JSONObject();
		try {
			// The peer id is read from the still-live client, because this callback does not
			// dispose it.
			data.put("remoteId", mPeerClient.getPeerId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatchEvent("connected", data);
	}

    @Override
    public void onP2PDisconnected() {
		// The client is disposed first, but listeners survive disposal, so "disconnected" is still
		// delivered.
		disposePeerClient();
		dispatchEvent("disconnected", null);
	}

	@Override
	public void onPConnectEventInviteCallback(GLPeerRoom room, String sendId, String sendName) {
		JSONObject jobject = new JSONObject();
		try {
			// The GLPeerRoom argument is not forwarded to JavaScript; only the sender's id and
			// name are.
			jobject.put("sendId",sendId);
			jobject.put("sendName",sendName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatchEvent("inviteCall", jobject);
    }

    @Override
    public void onPConnectSentAcceptEventCallback(int acceptFlag) {
		JSONObject jobject = new JSONObject();
		try {
			// The accept flag reaches JavaScript unchanged under the key "code".
			jobject.put("code",acceptFlag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatchEvent("sentAcceptCall", jobject);
	}

    @Override
    public void onPConnectEventAcceptCallback(String sendName) {
		JSONObject jobject = new JSONObject();
		try {
			jobject.put("sendName",sendName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatchEvent("acceptCall", jobject);
	}

    @Override
    public void onPConnectEventDenyCallback(String sendName) {
		JSONObject jobject = new JSONObject();
		try {
			jobject.put("sendName",sendName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatchEvent("denyCall", jobject);
	}

    @Override
    public void onPConnectEventEndCallback() {
		// Unlike "disconnected", "endCall" leaves the client and views in place.
		dispatchEvent("endCall", null);
	}

	/**
	 * Each step checks for null first, so a second call after an earlier dispose, for example
	 * onClean after onP2PDisconnected, does nothing.
	 */
	private void disposePeerClient() {
		if (mPeerClient != null) {
			mPeerClient.disconnect();
			mPeerClient.release();
			mPeerClient = null;
		}
		if (localSurfaceView != null) {
			removeViewFromCurWindow(localSurfaceView);
			localSurfaceView = null;
		}
		if (remoteSurfaceView !=null){
			removeViewFromCurWindow(remoteSurfaceView);
			remoteSurfaceView = null;
		}
	}

	/**
	 * Events with no registered contexts are dropped. Every registered context is answered with
	 * deleteFuture false, whereas the replies from sendCallback pass true.
	 */
	private void dispatchEvent(String eventName, JSONObject data) {
		List<UZModuleContext> moduleContexts = mEventMap.get(eventName);
		if (moduleContexts != null) {
			for (UZModuleContext moduleContext : moduleContexts) {
				moduleContext.success(data, false);
			}
		}
	}
}
