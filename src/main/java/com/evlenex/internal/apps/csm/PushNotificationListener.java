/*
 * Buffers incoming native push payloads with the time each arrived. When CSMDBUtil has a state, it
 * flushes them half a second later into the CSM_PUSH_NFN_INFO table and then notifies the CSM
 * feature's JavaScript through pushMessageReceived. The flushable flag allows only one pending
 * flush at a time; messages that arrive meanwhile join the buffer and go out with that flush.
 * onOpen stores the push token and, under the same state condition, passes it to JavaScript.
 */
package com.evlenex.internal.apps.csm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.event.Event;
import oracle.adfmf.framework.event.EventListener;
import oracle.adfmf.framework.exception.AdfException;

public class PushNotificationListener implements EventListener {
	/**
	 * False while a flush timer is pending; reset in the finally block of flushPushMsgsToJS.
	 */
	private static boolean flushable = true;
	/**
	 * Parallel list to pushTimestamp: the timestamp at index i belongs to the payload at index i.
	 */
	private static ArrayList pushMsgList = new ArrayList();
	private static ArrayList pushTimestamp = new ArrayList();

	public PushNotificationListener() {
		super();
	}

	/**
	 * Synchronized with flushPushMsgsToJS, so no message can be added between the inserts and the
	 * clear.
	 */
	public static synchronized void savePushMsgReceived(String payload) {
		try {
			pushMsgList.add(payload);
			pushTimestamp.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new Date()));
			System.out.println("OMFS:CSM_PUSH: Push Message saved - curr size -"
					+ pushMsgList.size());
		} catch (Exception e) {
			System.out
					.println("OMFS:CSM_PUSH:Exception while saving push message- "
							+ e.getMessage());
		}
	}

	public static void insertPushMsgtoDB(String payload, String timestamp) {
		try {
			String res = CSMDBUtil.executeSql(
					"insert into CSM_PUSH_NFN_INFO(JSON_DATA,CREATION_DATE) values(?,?)",
					new String[] { payload, timestamp }, "N");
			// Any result other than "S:" is logged.
			if (!"S:".equals(res)) {
				System.out
						.println("OMFS:insertPushMsgtoDB:ExecuteSQL to insert push msg failed - "
								+ res);
			}
		} catch (Exception e) {
			System.out
					.println("OMFS:insertPushMsgtoDB:Exception caught "
							+ e.getMessage());
		}
	}

	public static void conveyPushMsgToJS() {
		try {
			AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
					"CSM", "pushMessageReceived",
					new Object[] {});
		} catch (Exception e) {
			System.out
					.println("OMFS:conveyPushMsgToJS:Call to CSM feature's JS pushMessageReceived failed as "
							+ e.getMessage());
		}
	}

	public static synchronized void flushPushMsgsToJS() {
		try {
			String payload;
			if (!pushMsgList.isEmpty()) {
				for (int i = 0; i < pushMsgList.size(); i++) {
					payload = (String) pushMsgList.get(i);
					insertPushMsgtoDB(payload, (String) pushTimestamp.get(i));
				}
				// Cleared even when some inserts failed, because insertPushMsgtoDB catches and
				// logs its own errors.
				pushMsgList.clear();
				pushTimestamp.clear();
				conveyPushMsgToJS();
			}
		} catch (Exception e) {
			System.out
					.println("OMFS:flushPushMsgsToJS:Exception caught "
							+ e.getMessage());
		} finally {
			flushable = true;
		}
	}

	public void onMessage(Event event) {
		System.out.println("OMFS:CSM_PUSH:onMessage called - "
				+ event.getPayload());
		savePushMsgReceived(event.getPayload());
		// When getState returns null, the message stays buffered until a later message arrives
		// while state is set.
		if (flushable && CSMDBUtil.getState() != null) {
			flushable = false;
			// Daemon timer, cancelled after its single run so its thread ends.
			final Timer timer = new Timer(true);
			timer.schedule(new TimerTask() {
				public void run() {
					flushPushMsgsToJS();
					timer.cancel();
				}
			}, 500L);
		}
	}

	public void onError(AdfException adfException) {
		System.out.println("OMFS:CSM_PUSH:onError called - "
				+ adfException.getMessage());
	}

	public void onOpen(String token) {
		System.out.println("OMFS:CSM_PUSH:onOPen called with token:" + token);
		CSMDBUtil.pushToken = token;
		if (CSMDBUtil.getState() != null) {
			// Escape the token so it stays inside the JS string literal
			String safeToken = token == null ? null
					: token.replace("\\", "\\\\").replace("'", "\\'");
			CSMDBUtil.executeJS("pushTokenReceived('" + safeToken + "')");
		}
	}

}
