/*
 * Loopback TCP server that serves one client at a time. It reads a URL-encoded message ending in
 * "|eom", turns its "key=value|key=value" pairs into JSON and hands them to the CSM feature's
 * fmResult JavaScript function. The client socket then stays open in static fields until
 * sendResponse writes the reply and closes it. While waitingForRes is set, the accept loop pauses,
 * so only one request is in flight. startServer and stopServer replace or shut down the single
 * instance kept in srvc.
 */
package com.evlenex.internal.apps.csm;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.json.JSONException;
import oracle.adfmf.json.JSONObject;

public class MFSTCPServer implements Runnable {
	/**
	 * Decimal port string; startServer overwrites it, and activate reuses it.
	 */
	static String           mfsPort  = "9876";
	/**
	 * Static so that sendResponse, which is called outside the server thread, can reply on the
	 * connection that handleClientRequest left open.
	 */
	private static Socket   sc       = null;
	private static ServerSocket ssc = null;
	private static InputStream is= null;
	private static OutputStream os = null;
	/**
	 * True from the hand-off to JavaScript until sendResponse finishes; read and written through
	 * the synchronized accessors.
	 */
	static boolean waitingForRes=false;
	static Thread tcpThread;
	static MFSTCPServer srvc;
	/**
	 * Set by startServer and never cleared in this class.
	 */
	static boolean isServerStarted =false;
	 public void run()
	  {
		try {            
		      System.out.println("Open port done=============");
		      // a stopped or replaced server's thread ends here
		      while(srvc == this)
		      {
			        if(isWaitingForRes())
			        {
			        	 // Polls every 200 ms instead of accepting another client while a reply is
			        	 // pending.
			        	 Thread.sleep(200);
			        }
					else {
						System.out.println("Open port done=============Waiting for Connection");
				        // Blocks here; closing ssc in stopServer makes accept throw, and the catch
				        // below ends the thread.
				        sc  = ssc.accept();
						System.out.println("Inbound connect received client connection.. Handle Request");
						handleClientRequest();
					}
		      }
		} catch(Exception ex) {
			System.out.println("Connection closed ::"+ex.getMessage());
		}
	}

	public void handleClientRequest()
	{
		try
		{
			StringBuffer lineBuffer = new StringBuffer(256);
			byte [] buffer = new byte[1024];
		    int bytes;
             String result;
                is = sc.getInputStream();
				// a client that leaves before the end marker is closed and the next one accepted
				while ((bytes = is.read(buffer)) != -1) {
						String res = new String(buffer, 0, bytes);
						lineBuffer.append(res);
						System.out.println("Received Data::"+lineBuffer.toString());
						// decode once the end marker may have come, not inside an escape split over reads
						if (!lineBuffer.toString().endsWith("eom")) continue;
						result= URLDecoder.decode(lineBuffer.toString(),"UTF-8");
	
						// A raw tail of "eom" that does not decode to "|eom" keeps the loop
						// reading.
						if (result.endsWith("|eom")) {
							// Hand the received message to the CSM feature; the reply comes back through sendResponse
							AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
									"CSM", "fmResult",
									new Object[] { splitURL(result.substring(0, result.lastIndexOf("|eom"))).toString() });
							setWaitingForRes(true);
							// Returns without closing sc, so sendResponse can still write on it.
							return;
						}
				}
				sc.close();
		} catch(Exception e) {
			e.printStackTrace(System.out);
			try { sc.close(); } catch (Exception ce) { }
		}
		
	}

	/**
	 * Meant to be called after handleClientRequest has set waitingForRes. If sc is null, the
	 * exception path runs, and the finally block still resets the fields.
	 */
	public static void sendResponse (String response) {
		try {
			System.out.println("Sending response ::"+response);
			os = sc.getOutputStream();
			if (os!=null)
			{
				os.write(response.getBytes());
				os.flush();
				os.close();
			}
			if(is!=null)
				is.close();
			
			if(sc!=null)
				sc.close();
			
			System.out.println("Closed Cient connection...");
		}
		catch(Exception e)
		{
			System.out.println("Exception ..."+e.getMessage());
			e.printStackTrace(System.out);
		} finally {
	          os=null;
	          is=null;
	          sc=null;
	          // Clearing the flag in finally lets run accept the next client even when the write
	          // failed.
	          setWaitingForRes(false);
		}
	}
	
	public static synchronized void setWaitingForRes(boolean flag) {
		waitingForRes=flag;
	}

	public static synchronized boolean isWaitingForRes() {
		return waitingForRes;
	}

	public static void startServer(String port)
	{
		// Stopping the old server changes srvc, which also makes the old thread's loop exit.
		if(srvc!=null)
		{
			stopServer();
		}
		if(tcpThread!=null)
		{
			tcpThread=null;
		}
		srvc = new MFSTCPServer();
		mfsPort = port;
		isServerStarted = true;
		// bound here, so that a stopServer right after this closes it; loopback only, for the apps on this device
		try {
			// The backlog is 50. If binding fails, the method returns before any thread is
			// created.
			ssc = new ServerSocket(Integer.parseInt(mfsPort,10), 50, InetAddress.getLoopbackAddress());
		} catch (Exception ex) {
			System.out.println("Connection closed ::"+ex.getMessage());
			return;
		}
		tcpThread =  new Thread(srvc);
		tcpThread.start();	
	}

	public static void stopServer()
	{
		if(ssc!=null)
		{
			System.out.println("Stopping Server");
			try {
				ssc.close();
				srvc=null;
			    if(tcpThread!=null)
					tcpThread = null;
				ssc=null;
				System.out.println("Server Stopped");
			} catch (Exception e) {
				System.out.println("Exception while closing the connection..."+e.getMessage());
				e.printStackTrace(System.out);
			}
			ssc=null;
		}
	    
	}

	// Turns "key=value|key=value" into a JSON object
	 public static JSONObject splitURL (String url) {
		 StringTokenizer st = new StringTokenizer(url,"|");
         JSONObject jo = new JSONObject();
			while(st.hasMoreTokens())
			{
				String result= st.nextToken();
				// A token without '=' becomes a key with an empty value, so "flag" gives flag =
				// "".
				if (result.indexOf("=") < 0) result += "=";   // a key without a value
				int i = result.indexOf("=");
				try {
					// Splits at the first '=', so "a=b=c" gives key "a" and value "b=c".
					jo.put(result.substring(0,i), result.substring(i+1));
				} catch (JSONException e) {
					CSMDBUtil.log("Exception while converting the url::"+e.getMessage());
				}
			}
		  return jo;

	}

	
}
