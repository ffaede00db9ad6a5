/*
 * Bridges the hybrid app's JavaScript layer and on-device storage: it creates, encrypts and opens
 * SQLite databases, turns query results into JavaScript source, extracts setup and page files from
 * bundled or downloaded databases, and exchanges sync data with a server. Most public methods
 * report through status strings rather than exceptions: "S:" plus a payload, "E:" plus a message,
 * or "O:" on memory exhaustion. All state is static and shared, including the connections appsdb
 * and userdb, the appsDB key in state, isAndroid, the storage roots and the log writer. Marker
 * files under the app or device root carry progress between launches. codePath is assigned only by
 * hasDBSetupDone and hasGoneOffline.
 */
package com.evlenex.internal.apps.csm;

import SQLite.JDBCDataSource;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.GeneratedPassword;
import oracle.adfmf.util.Utility;

/**
 * Every member is static, so all callers share one set of connections, paths and flags. Only the
 * four logging methods are synchronized.
 */
public class CSMDBUtil {

   
    /**
     * Configuration key read from csmconfig.properties. openDatabase opens appsDB without a key
     * only when its value is exactly "false". copyDBToSend treats a missing value as "true" and
     * any other text as unencrypted.
     */
    private static final String DB_ENCRYPTION = "oracle.mfs.db.option.encryption";
    
    /**
     * Comma-separated protocol list written to the https.protocols system property before outgoing
     * connections. Because it is a JVM-wide property, it applies to every later HTTPS connection
     * in the process.
     */
    private static final  String HTTPSProtocols = "TLSv1,TLSv1.1,TLSv1.2";
    /**
     * Shared application connection used by executeSql, quickSelectNV, processSqlBatch and
     * prepareSyncData. openDatabase opens it on appsDB.db with the key in state. When state is
     * empty, the attachment and vacuum methods swap in the web view database through
     * getHTM5DbConnection.
     */
    protected static Connection appsdb = null;
    /**
     * Connection to the per-user database whose security table holds the appsDB key. createUserDB
     * and readFromUserDB leave it open so that rekey(String) can re-encrypt it afterwards.
     */
    protected static Connection userdb = null;
    private static Connection htm5DB = null;
    /**
     * Two container storage roots. Throughout the class, Android paths are built from appDir and
     * iOS paths from deviceDir, chosen by the isAndroid flag.
     */
    private static String deviceDir = AdfmfJavaUtilities.getDirectoryPathRoot(2);
    private static String appDir = AdfmfJavaUtilities.getDirectoryPathRoot(1);
    /**
     * Keys in the "aes256:" form handed to the SQLite JDBC layer. setupPass opens the bundled and
     * downloaded setup databases and encrypts MFS_SETUP. debugPass encrypts the database copies
     * that sendEmailFromJava2 attaches.
     */
    private static String setupPass = "aes256:SETUP_DB_PASSWORD";
    private static String debugPass = "aes256:DEBUG_DB_PASSWORD";
    private static String deviceType = "";
    /**
     * User name read from the offline marker by hasGoneOffline. openDatabase falls back to it when
     * no user name is passed while offline. It also names the user database that
     * cleanupOfflineFiles removes and that the offline upgrade check looks for.
     */
    private static String gUserName;
    /**
     * User whose database openDatabase opened last; hasGoneOffline and changePassword reuse it.
     */
    public static String activeUserName;
    /**
     * The log file lives under appDir and is written through logFW, which csmLog opens lazily and
     * csmClearLogs closes. logDF stamps each line written by log and logTestConnection.
     */
    public static String logFileLocation = appDir + "/CSM.log";
    public static FileWriter logFW = null;
    public static SimpleDateFormat logDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Filled once by getConfigProps in the static initializer. It stays empty if the properties
     * resource is absent, and lookups then return null.
     */
    private static Properties configuration = new Properties();
    /**
     * Key for appsDB, read from the user database by openDatabase. A non-empty value means the app
     * database is in use. Several methods test it with isNullOrEmpty to choose between appsDB.db
     * and the web view database.
     */
    static String state = null;
    /**
     * Executor behind startCapturingLocation, kept so a new call can shut the previous one down.
     */
    private static ScheduledExecutorService locationScheduler = null;
    /**
     * Password last passed to openDatabase; hasGoneOffline slices part of it into its "S:P" reply.
     */
    static String userState = null;
    /**
     * Locations of the web view's own database: the Android path hangs off the parent of appDir
     * and the iOS folder off the parent of deviceDir. Example: with appDir "/data/app/files",
     * android5DBSrc is "/data/app/app_webview/databases/file__0/1".
     */
    private static String android5DBSrc = appDir.substring(0,appDir.lastIndexOf('/'))+"/app_webview/databases/file__0/1";
    private static String iOS5DBSrc = deviceDir.substring(0, deviceDir.lastIndexOf("/") + 1) + "Caches/file__0/";
    private static String codePath;
    private static String dbPath;
    /**
     * Returned by getPushToken as "S:" plus the token, or as "E:" while it is still null.
     */
    protected static String pushToken = null;
    /**
     * Starts true, so log writes to the console and the log file until setDebugMode(false) is
     * called.
     */
    protected static boolean debugMode = true;
    /**
     * Set on the first call to checkNetworkConnectivity or connectToServer, so the protocol and
     * keep-alive system properties are written only once through those two methods.
     */
    protected static boolean trustAllSSL = false;
    /**
     * Request headers collected by connectToServer and replayed by downloadPageFilesLob, so a page
     * file download carries the headers of the last sync request. Entries are added or replaced
     * here but never removed.
     */
    protected static HashMap<String, String> httpHeaders = new HashMap<String, String>();
    protected static boolean dbOperationReqd = false;
    /**
     * Cached relative path of the web view database as listed in its Databases.db index.
     * getiOSHTML5DBStream fills it, and getHTML5DBPath returns it once it is non-empty.
     */
    protected static String html5DBPath="";
    public static final Charset CSET = Charset.forName("UTF-8");
    /**
     * Auto sync timer, the time it fires next, and its task. scheduleAutoSync replaces all three,
     * and getRemainingASTimeInMSecs reads the first two.
     */
    private static Timer autoSyncTimer = null;
    private static Date nextScheduledDate = null;
    private static TimerTask autoSync = null;
    /**
     * canTimerTaskExecute gates the auto sync JavaScript call. autoSyncTask clears it when a call
     * fails while isAppActive is false.
     */
    static boolean isAppActive = false;
    protected static boolean canTimerTaskExecute = true;
    /**
     * Starts from comparing the container's OS family code with 1. hasDBSetupDone overwrites it
     * from the device type string, and nearly every path built in the class branches on it.
     */
    private static boolean isAndroid = Utility.getOSFamily() == 1;
    /**
     * True selects appDir and false selects deviceDir in getChosenLocation. setDbLocation sets it
     * and persists it in the dbLoc marker, and hasGoneOffline restores it from there.
     */
    private static boolean forceInternal = true;
    /**
     * Set after a page file database is downloaded, so hasLocalPageFilesDB stops preferring the
     * bundled copy for the rest of the process.
     */
    private static boolean serverPageFileAvailable = false;
    private static String serverURL = "";
    
    
    /**
     * Timer task that asks the web layer to run a timed sync once per interval. The interval in
     * minutes is passed into the JavaScript call as well.
     */
    private static class autoSyncTask extends TimerTask{
        private int asTimerInterval = 0;
        public autoSyncTask(int mins) {
            asTimerInterval = mins;
        }
        
        public void run(){
            log("OMFS:autoSyncTask: Java Timer Fired :@ "+new Date());
            try {
                // Advanced before the JavaScript call so getRemainingASTimeInMSecs counts toward
                // the next firing even if the call fails. With an interval of 15, the next firing
                // lies 900000 ms ahead.
                nextScheduledDate = new Date(System.currentTimeMillis() + (asTimerInterval*60*1000));
                // While this is false, firings still happen and still move nextScheduledDate, but
                // no JavaScript runs.
                if(canTimerTaskExecute){
                    executeJS("sync.timedAutoSync("+asTimerInterval+")");
                }
                else{
                    log("OMFS:autoSyncTask: Skipping Timer Task Execution since App is in background");
                }
              }
              catch(Exception e){
                log("OMFS:autoSyncTask: Exception in executeJS -"+e.getMessage());
                // A failure while the app is inactive turns off later JavaScript calls. A failure
                // while the app is active leaves the flag as it was.
                if(!isAppActive){
                    canTimerTaskExecute = false;
                }
              }
        }
    }

    /**
     * Milliseconds until the next auto sync, or -1 when none is scheduled. Example: fired at
     * 10:00:00 with a 15 minute interval and queried at 10:05:00, it returns 600000. The result
     * can drop below zero if the timer runs late.
     */
    public static long getRemainingASTimeInMSecs(){
		if (autoSyncTimer != null && nextScheduledDate != null){
            return nextScheduledDate.getTime() - System.currentTimeMillis();
        }
        return -1;
    }

	public static void setDebugMode(boolean flag){
		debugMode = flag;
	}
    static {
        // Runs once when the class loads. Configuration is loaded first so later lookups see it,
        // then the log file is recreated empty so each process starts a fresh log. On iOS a
        // placeholder application.log is created when missing, because sendEmailFromJava2 copies
        // that file as an attachment.
        getConfigProps();
        createTempFile(logFileLocation, "");
        if(!isAndroid){
            if(!new File(appDir+"/logs/application.log").exists()){
                createTempFile(appDir+"/logs/application.log", "this application.log file was created by static code as it was found missing in the first launch."); 
            }
        }
    }
    /**
     * This clears the content in logging file
     * @return
     */
    public static synchronized String csmClearLogs() {
        // Closes the shared writer before recreating the file, so the next csmLog opens a new
        // writer on the empty file. Returns "S:", or "E:" with the error message.
        try {
            if(logFW!=null){
                logFW.close();
                logFW = null;
            }
            createNewFile(logFileLocation);
            return "S:";
        } catch(Exception e) {
            return "E:"+e.getMessage();
        }
    }
    
    /**
     * This logs incoming string to a text file
     * @param msg
     * @return
     */
    public static synchronized String csmLog(String msg) {	
        try {
            // The writer opens without append mode, which truncates the file. Content accumulates
            // only because the same writer stays open between calls, so after startup or
            // csmClearLogs the file starts empty.
            if(logFW==null) {
                logFW = new FileWriter(logFileLocation);
            }
            logFW.write(msg+"\n");
            logFW.flush();
            return "S:";
        } catch(Exception e) {
            return "E:"+e.getMessage();
        }
    }
    
    /**
     * Writes each message on its own line and flushes once after the batch. It shares the writer
     * and its lazy opening with csmLog(String).
     */
    public static synchronized String csmLog(String[] msgs) {
        try {
            if(logFW==null) {
                logFW = new FileWriter(logFileLocation);
            }
            for (String s : msgs) {
                logFW.write(s+"\n");
            }
            logFW.flush();
            return "S:";
        } catch(Exception e) {
            return "E:"+e.getMessage();
        }
    }
    
    /**
     * Outputs given message on console as well as log file
     * @param msg
     */
    public static synchronized void log(String msg) {
        	// Prefixes a timestamp, prints to the console and appends to the log file, but only
        	// while debugMode is true. The status from csmLog is discarded, so a failing log write
        	// never reaches the caller.
        	if(debugMode){
				String mesg = "[Java]["+logDF.format(new Date())+"] "+msg;
				System.out.println(mesg);
				csmLog(mesg);
			}
    }
    
    
    /**
     * Copies complete streams content to destination path.
     * @param in
     * @param destPath
     * @return
     */
    public static String copyFiles(InputStream in, String destPath){
        // The destination is deleted and recreated before copying in 2048-byte chunks. Both
        // streams are closed after the last chunk, and any failure returns "E:" plus the message
        // instead of throwing.
        try {    
            FileOutputStream out = new FileOutputStream(CSMDBUtil.createNewFile(destPath));
            byte[] b = new byte[2048];
            int i = 0;
            while((i=in.read(b))!=-1) {
                out.write(b, 0, i);
            }
            in.close();
            out.close();
            return "S:";
        } catch(Exception e) {
            log("copyFiles :: Exception ::"+e.getMessage());
            return "E:"+e.getMessage();
        }
    }

    /**
     * Looks up the row named appsDB in the web view's Databases.db index and returns its path
     * column. The index sits under app_webview/databases on Android and under Caches on iOS.
     * Returns the cached value when set, and "" when the lookup fails, including when no such row
     * exists and getString throws.
     */
    public static String getHTML5DBPath() {
        if(!isNullOrEmpty(html5DBPath)){
            return html5DBPath;
        }
        String path = "";
        try {
            
            Connection appsdbconn = new JDBCDataSource("jdbc:sqlite:"+(isAndroid?appDir.substring(0,appDir.lastIndexOf('/'))+"/app_webview/databases/":
                                                                                  deviceDir.substring(0, deviceDir.lastIndexOf("/") + 1) + "Caches/")+"Databases.db").getConnection();
            Statement st = appsdbconn.createStatement();
            ResultSet rs = st.executeQuery("select path from databases where name = 'appsDB'");
            rs.next();
            path = rs.getString("path");
            rs.close();
            st.close();
            appsdbconn.close();
            
        } catch(Exception e) {
            System.out.println("Exception while getting the path...."+e.getMessage());
        }
        return path;
    }
    
    /**
     * Resolves and caches the web database name, then opens Caches/file__0/<name> under the parent
     * of deviceDir. A missing file reaches the caller as FileNotFoundException.
     */
    public static InputStream getiOSHTML5DBStream() 
        throws Exception {
      if(isNullOrEmpty(html5DBPath)){
        html5DBPath = getHTML5DBPath();
      }
      String path = deviceDir.substring(0, deviceDir.lastIndexOf("/"));
      File f = new File(path);
      String[] fileName = f.list();
      f = new File(path + "/WebKit");
      fileName = f.list();
      f = new File(path + "/Caches");
      fileName = f.list();
      f = new File(path + "/Caches/file__0");
      fileName = f.list();
      
      f = new File(path +"/Caches/file__0/" + html5DBPath);
      return new FileInputStream(f);
    }
    
    /**
     * Logs the name and directory flag of each entry directly inside dirPath. Missing paths and
     * plain files are logged and skipped, while exceptions are logged and rethrown.
     */
    public static void printFolderContents(String dirPath) throws Exception{
        try{
        File f = new File(dirPath);
        log("OMFS:"+dirPath+"::"+f.exists());
        if(!f.exists()){
            log("OMFS:returning from printFolderContents as path is not found:"+dirPath);
            return;
        }
        if(!f.isDirectory()){
            log("OMFS:returning from printFolderContents as path is not a directory:"+dirPath);
            return;
        }
        String[] list = f.list();
        if(list!=null && list.length>0){
            for (String id : list) {
                log("FileName:"+id+" isDirectory:"+(new File(dirPath+"/"+id).isDirectory()));
            }       
        }
        }
        catch(Exception e){
            log("OMFS:Caught Exception@printFolderContents - "+e.getMessage());
            throw e;
        }
    }
    
    /**
     * Checks each ancestor of fullPath from the root down, logs whether it exists, and stops at
     * the first missing one. Example: "/a/b/c" checks "/a", then "/a/b", then "/a/b/c"; if "/a/b"
     * is absent, it returns after logging that prefix.
     */
    public static void walkThroughFolder(String fullPath) throws Exception{
        StringTokenizer st = new StringTokenizer(fullPath, "/");
        String path = "";
        try{
        while(st.hasMoreTokens()){
            path+= "/"+st.nextToken();
            File f = new File(path);
            log("OMFS:"+path+"::"+f.exists());
            if(!f.exists()){
                log("OMFS:returning from walkThroughFolder as path is not found:"+path);
                return;
            }
            if(f.isDirectory()){
                String[] list = f.list();
            }
        }
        }
        catch(Exception e){
            log("OMFS:Caught Exception@walkThroughFolder - "+e.getMessage());
            throw e;
        }
    }
    
    
    
    /**
     * Opens the Android web view database file, the same file android5DBSrc names, for copying.
     */
    public static InputStream getAndroidHTML5DBStream()
        throws Exception {
      String path = appDir.substring(0, appDir.lastIndexOf("/"));
      File f = new File(path);
      String[] fileName = f.list();
      f = new File(path + "/app_webview/databases/file__0");
      fileName = f.list();

      f = new File(path + "/app_webview/databases/file__0/1");
      return new FileInputStream(f);
    }
    
    /**
     * Logs every entry under path and recurses into subdirectories, listing the whole tree depth
     * first. A starting path that is not a directory makes list() return null, and the loop then
     * throws NullPointerException.
     */
    public static void listAllFilesinDir(String path){
        File f = new File(path);
        String[] fileName = f.list();
        log("Browsing Directory ::"+path);
        String folder = path.substring(path.lastIndexOf("/")+1);
        for(int i=0;i<fileName.length;i++){
            f = new File(path+"/"+fileName[i]);
            log ("Folder:"+folder+" - has File Name ::"+fileName[i]+"::isDir-"+f.isDirectory());
            if(f.isDirectory())
                listAllFilesinDir(path+"/"+fileName[i]);
        }
    }
    
    
    /**
     * Copies complete file content  to destination path.
     * @param sourcePath
     * @param destPath
     * @return
     */
    public static String copyFiles(String sourcePath, String destPath){
        // Returns "E:File not exists" for a missing source. Otherwise it hands an open stream to
        // copyFiles(InputStream, String), which closes it.
        try {  
            File source = new File(sourcePath);
            if(!source.exists()){
                return "E:File not exists";
            }
            FileInputStream in = new FileInputStream(source);
            return copyFiles(in, destPath);
        } catch(Exception e) {
            return "E:"+e.getMessage();
        }
    }
    
    /**
     * Restores the web view's Databases.db index from the bundled copy and makes sure the file__0
     * folder beside it exists. On Android both go under app_database next to appDir; on iOS they
     * go directly into deviceDir.
     */
    public static String copyHTM5PointerDB() throws Exception{
        log("copyHTM5PointerDB: Start time ::"+(new Date()));
        String  dest = "";
        String  dest2="";
        
        if(isAndroid){
            dest = appDir.substring(0,appDir.lastIndexOf('/'))+"/app_database/Databases.db";
        }
        else{
            dest = deviceDir+"/Databases.db";
        }
        
        if(isAndroid){
            dest2 = appDir.substring(0,appDir.lastIndexOf('/'))+"/app_database";
        }
        else{
            dest2 = deviceDir;
        }
        
        
        log("copyHTM5PointerDB: DEST :: DEVICE TYPE ::"+dest+" :: isAndroid-"+isAndroid);
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream in = cl.getResourceAsStream(".adf/META-INF/Databases.db");
            if(in==null){
                throw new Exception("CSM Database pointer Setup File is missing !");
            }
            File f = new File(dest2+"/file__0");
            if(!f.exists()){
                log("copyHTM5PointerDB:Creating folder structure");
                f.mkdirs();
            }
            else{
                log("copyHTM5PointerDB: Folder structure Exists");
            }
            
            // copyFiles already returns "S:" or "E:"; the error form is passed through unchanged.
            String ret = copyFiles(in, dest);
            
            if(ret.startsWith("E:")) {
                return ret;
            }
            
            log("copyHTM5PointerDB: End time ::"+(new Date()));
            return "S:";
        } catch(Exception e) {
            return "E:"+e.getMessage();
        }
    }
    
    /**
     * Fills 40 bytes from SecureRandom and renders each as two lower-case hex digits, giving an
     * 80-character string. The mask with 0xff turns each signed byte into an int from 0 to 255, so
     * it always prints as exactly two digits.
     */
    private static String getRandom(){
        byte[] b = new byte[40];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder(2 * b.length);
        for (byte i : b)
            sb.append(String.format("%02x", i & 0xff));
       return sb.toString();
    }
    
     /**
      * Opens the web view database directly over JDBC into htm5DB and returns the probe status
      * with the path appended, such as "S:" followed by the path. A failed probe closes the
      * connection and returns "E:" and the message, still followed by the path.
      */
     public static String createHTM5DB() throws Exception{
         
         String dest = "";
    
         if(isAndroid){
           dest = android5DBSrc;
         }
         else{
           dest = iOS5DBSrc+getHTML5DBPath();
         }
    
         log("createHTM5DB-  DEST :: DEVICE TYPE ::"+dest+" :: isAndroid -"+isAndroid);
         try {
             htm5DB = new JDBCDataSource("jdbc:sqlite:"+dest).getConnection();
             return executeTestSql(htm5DB)+dest;
         } catch(Exception e) {
             return "E:"+e.getMessage();
         }
       }
    
    /**
     * Copies the bundled demo database to appsDB.db in the chosen location and encrypts the copy
     * in place with the demo key before closing it. A missing resource or copy error returns "E:".
     */
    public static String copyDemoDB() {
        String dest = getChosenLocation()+"/appsDB.db";
        log("copyDemoDB: DEST :: DEVICE TYPE ::"+dest+" :: isAndroid-"+isAndroid);
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream in = cl.getResourceAsStream(".adf/META-INF/Demo.db");
            if(in==null){
                throw new Exception("CSM Demo Data File is missing !");
            }
            String ret = copyFiles(in, dest);
            if(ret.startsWith("E:")) {
                return ret;
            }
            Connection appdb = new JDBCDataSource("jdbc:sqlite:"+dest).getConnection();
            AdfmfJavaUtilities.encryptDatabase(appdb, "aes256:"+"DEMO_DB_PASSWORD");
            appdb.close();
            return "S:";
        } catch(Exception e) {
            return "E:"+e.getMessage();
        }
    }

    /**
     * Records the device type and sets isAndroid and codePath from it. Reports "S:Y" when the
     * offline marker exists and "S:N" when it does not. Because it rewrites isAndroid, later path
     * choices follow this argument rather than the OS family check.
     */
    public static String hasDBSetupDone(String type){
        log("hasDBSetupDone called with type:"+type);
        deviceType = type;
        isAndroid = deviceType.equalsIgnoreCase("android");
        codePath = (isAndroid?appDir:deviceDir) + "/MFS_FILES/";
        try {
            String oName = (isAndroid?appDir:deviceDir) + "/offline";
            File oFile = new File(oName);
            if(!oFile.exists()){
                return "S:N";
            }
            
            log("hasDBSetupDone :: File exists ");
            return "S:Y";
        } catch(Exception e) {
            log("hasDBSetupDone :: Exception ::"+e.getMessage());
            return "E:"+e.getMessage();
        }
    }
    
    public static String createSetupDB() {
        log("Start time ::"+(new Date()));
        String dest = System.getProperty("user.home")+"/Desktop/MFS_SETUP";
        String ret = "";
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream in = cl.getResourceAsStream(".adf/META-INF/MFS_SETUP");
            if(in==null){
                throw new Exception("CSM Setup Files are missing !");
            }
            ret = copyFiles(in, dest);
            if(ret.startsWith("E:")) {
                return ret;
            }
            appsdb = new JDBCDataSource("jdbc:sqlite:"+dest).getConnection();
            String res = executeTestSql(appsdb);
            if(res.substring(0, 1).equals("E")){
                return res+":@1:\n"+dest;
            }
            AdfmfJavaUtilities.encryptDatabase(appsdb, setupPass);
            log("End time ::"+(new Date()));
            return (executeTestSql(appsdb))+":@2:\n"+dest;
        } catch(Exception e) {
            return "E:"+e.getMessage()+":@3:\n"+dest;
        }
    }

    /**
     * Extracts the init files into MFS_INIT_FILES. copyFilesFromDB derives the bundled resource
     * from the destination name: "MFS_SETUP.db" loses its extension, so ".adf/META-INF/MFS_SETUP"
     * is copied there and opened with setupPass. Only after a successful extraction is the init
     * marker written and the temporary database deleted. A failure throws, with the message
     * following the two-character status.
     */
    public static String createsetupFiles(String deviceType) throws Exception{
        log("OMFS:createsetupFiles - Entered");
        String dest = (isAndroid?appDir:deviceDir)+"/MFS_SETUP.db";
        String path = (isAndroid?appDir:deviceDir)+"/MFS_INIT_FILES/";
        String query = "select file_name,file_data from CSM_INIT_FILES order by file_name";
        String response = copyFilesFromDB(path, dest, query,true,false);
        log("OMFS:createsetupFiles - copyFiles response -"+response);
        if(response.charAt(0)!='S'){
            throw new Exception("createsetupFiles failed with error -"+response.substring(2));
        }
        markInitSetupDone("15");
        deleteFile(dest);
        return response;
    }
    
    /**
     * True when the first 500 characters of the marker differ, ignoring case, from "15", the value
     * markInitSetupDone writes. Any read failure yields false. That includes an empty file, where
     * read returns -1 and building the string throws.
     */
    public static boolean checkIfUpgradeNeeded(String oName){
        File oFile = new File(oName);
        try{
            FileReader fr = new FileReader(oFile);
            char[] c = new char[500];
            int i = fr.read(c, 0, 500);
            fr.close();
            String appVersion = new String(c, 0, i);
            System.out.println("App version::"+appVersion);
            if(!appVersion.equalsIgnoreCase("15")){
                return true;
            }
            else{
                return false;
            }
        }
        catch(Exception e){
            return false;
        }
    }
    /**
     * Shows a progress message in the container without delay, then reruns createsetupFiles. A
     * failed JavaScript call is only printed, while a failed extraction propagates as an
     * exception.
     */
    private static String upgradeSetup(String deviceType) throws Exception{
        try{
            callTimedJSCodeInternal("CSM", "updateText", new Object[]{"Upgrading the container..."}, 0);
        }
        catch(Exception e){
            System.out.println("Unable to call JS method..."+e.getMessage());
        }
        String ret = createsetupFiles(deviceType);
        if(ret.startsWith("S:")){
            return "S";
        }
        else{
            return "E";
        }
        
    }
    /**
     * Returns "S:N" when the init marker is missing. Otherwise it returns
     * "S:Y:<alta>:<upgrade>:<init folder>", where alta is Y when the alta marker exists and
     * upgrade is N or the letter from upgradeSetup. Example: an outdated marker on Android without
     * the alta marker gives "S:Y:N:S:" plus appDir and "/MFS_INIT_FILES/". Exceptions become "E:"
     * with their message.
     */
    public static String checkInitSetupDone(String deviceType){
    
        try {
            String oName = (isAndroid?appDir:deviceDir)+"/init";
            String upGradedSetup = "N";
            File oFile = new File(oName);
            oName = (isAndroid?appDir:deviceDir)+"/alta";
            if(!oFile.exists()){
               return "S:N";
            }
            boolean chkUpgrade = checkIfUpgradeNeeded((isAndroid?appDir:deviceDir)+"/init");
            if(chkUpgrade){
                upGradedSetup = upgradeSetup(deviceType);
            }
            
            String path = (isAndroid?appDir:deviceDir)+"/MFS_INIT_FILES/";
            log("OMFS:checkInitSetupDone :: Code path ::"+path);
            String isAlta ="N";
            oFile = new File((isAndroid?appDir:deviceDir)+"/alta");
            if(oFile.exists()){
                isAlta ="Y";
            }
            return "S:Y:"+isAlta+":"+upGradedSetup+":"+path;
        } catch(Exception e) {
            return "E:"+e.getMessage();
        }
    }
    
    public static String markInitSetupDone(String path){
        // The marker always holds "15", the value checkIfUpgradeNeeded compares against, so the
        // two must change together.
        String oName = (isAndroid?appDir:deviceDir)+"/init";
        return createTempFile(oName, "15");
    }
 
    public static String markIsAlta(){
        String oName = (isAndroid?appDir:deviceDir)+"/alta";
        return createTempFile(oName, "Y");
    }
    
    public static String markSyncServerVersion(String version){
        // Records the sync server version in the syncV marker. doCodeFileSetup skips page file
        // extraction while this marker exists, and deleteSyncServerVersion removes it.
        String oName = (isAndroid?appDir:deviceDir)+"/syncV";
        return createTempFile(oName, version);
    }

    public static void deleteSyncServerVersion(){
        File f = new File((isAndroid?appDir:deviceDir)+"/syncV");
        if(f.exists()){
            f.delete();
        }
    }
    
    public static String getSyncServerVersion() throws Exception{
        // Returns "S:N" without the marker, otherwise "S:Y:" plus its first line. doCodeFileSetup
        // reads only the character after "S:".
        File f = new File((isAndroid?appDir:deviceDir)+"/syncV");
        if(!f.exists()){
            return "S:N";
        }
        BufferedReader br = new BufferedReader(new FileReader(f));
        String res = br.readLine();
        br.close();
        log("getSyncServerVersion: found files from server version:"+res);
        return "S:Y:"+res;
    }
    
    public static String getInitFileNameArr(String deviceType){
        // Joins the names in MFS_INIT_FILES with colons, in whatever order File.list returns them.
        // Example: files a.js and b.css give "S:a.js:b.css", and an empty folder gives "S:". A
        // missing folder throws NullPointerException from the null list.
        String path = (isAndroid?appDir:deviceDir)+"/MFS_INIT_FILES/";
        File f = new File(path);
        String[] fileName = f.list();
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<fileName.length;i++){
            sb.append(fileName[i] + (i<fileName.length-1?":":""));
        }
        return "S:"+sb.toString();
    }
    
    /**
     * Opens MFS_PAGE_FILES.db without a key and counts sqlite_master rows for the table
     * CSM_UPG_SETUP_FILES; exactly one means upgrade setup files are present. When the table is
     * absent, the file size is logged as well.
     */
    public static boolean hasSetupUpgradeFiles() throws Exception{
        boolean res = false;
        Connection appsdbconn = new JDBCDataSource("jdbc:sqlite:"+(isAndroid?appDir:deviceDir)+"/MFS_PAGE_FILES.db").getConnection();
        Statement st = appsdbconn.createStatement();
        ResultSet rs = st.executeQuery("SELECT COUNT(1) FROM SQLITE_MASTER WHERE TYPE='table' AND NAME='CSM_UPG_SETUP_FILES'");
        rs.next();
        if(rs.getInt(1)==1){
            res = true;
        }
        rs.close();
        st.close();
        appsdbconn.close();
        log("OMFS:hasSetupUpgradeFiles: returning result as: "+res);
        if(!res){
            log("OMFS:hasSetupUpgradeFiles:MFS_PAGE_FILES.db size: "+new File((isAndroid?appDir:deviceDir)+"/MFS_PAGE_FILES.db").length());
        }
        return res;
    }
    
    /**
     * Extracts csm_page_files rows into codePath from MFS_PAGE_FILES.db. When hasLocalPageFilesDB
     * says the bundled copy applies, the database is first restored from the bundled wrapper;
     * otherwise the copy already downloaded to that path is read.
     */
    public static String createPageFiles() throws Exception{
        String dest = (isAndroid?appDir:deviceDir)+"/MFS_PAGE_FILES.db";
        String path = codePath;
        String query = "select file_name,file_data from csm_page_files";
        return copyFilesFromDB(path, dest, query,hasLocalPageFilesDB(), true);
    }

    /**
     * Deletes the file if present. Failures are printed and never thrown, so callers cannot tell
     * whether deletion happened.
     */
    public static void deleteFile(String path) {
        try{
            File f = new File(path);
            if(f.exists()){
                f.delete();
            }
        } catch(Exception ex) {
            System.out.println("Unable to delete the file ::"+ex.getMessage());
        }
    }

    /**
     * Copies upgrade setup files from the page file database into MFS_INIT_FILES, then deletes
     * that database whether or not extraction succeeded.
     */
    public static String createSetupUpgFiles() throws Exception{
        String dest = (isAndroid?appDir:deviceDir)+"/MFS_PAGE_FILES.db";
        String path = (isAndroid?appDir:deviceDir)+"/MFS_INIT_FILES/";
        String query = "select file_name,file_data from CSM_UPG_SETUP_FILES";
        String ret = copyFilesFromDB(path, dest, query,false,true);
        deleteFile(dest);
        return ret;
    }
    
    public static String copyFilesFromDB(String path, String dest, String query, boolean isLocal, boolean isPageFileDB) throws Exception{
        try{
            File f2 = new File(path);
            if(!f2.exists()){
                f2.mkdirs();
            }
            
            log("OMFS:copyFilesFromDB called with params : path:"+path+"\ndest:"+dest+"\nquery:"+query+"\nisLocal:"+isLocal+"\nisPageFileDB:"+isPageFileDB+"@"+new Date());
            if(isLocal) {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                // The bundled resource name is the destination file name without its extension:
                // "/x/MFS_PAGE_FILES.db" gives "MFS_PAGE_FILES".
                String dbName = dest.substring(dest.lastIndexOf('/')+1);
                dbName = dbName.substring(0, dbName.lastIndexOf('.'));
                log("OMFS:copyFilesFromDB dbName:"+dbName);
                InputStream in = cl.getResourceAsStream(".adf/META-INF/"+dbName);
                if(in==null){
                    throw new Exception("CSM Setup Files are missing !");
                }
                String ret = copyFiles(in, dest);
                if(ret.startsWith("E:")) {
                    return ret;
                }
                // A bundled page file database is a wrapper holding a zip. getZippedPageFileFromDB
                // unpacks it over MFS_PAGE_FILES.db under the app or device root, so dest must be
                // that same file for the following open to read the unpacked data.
                if(isPageFileDB) {
                    ret = getZippedPageFileFromDB(dest);
                }
                if(ret.startsWith("E:")) {
                    return ret;
                }
            }
            Connection appsdbconn = null;
            // Page file databases are read without a key; all others are read with setupPass.
            if(isPageFileDB) {
                appsdbconn = new JDBCDataSource("jdbc:sqlite:"+dest).getConnection();
            }else{
                appsdbconn = new JDBCDataSource("jdbc:sqlite:"+dest).getConnection(null, setupPass);
            }
            String res = executeTestSql(appsdbconn);
            if(res.substring(0, 1).equals("E")){
                appsdbconn.close();
                return res+":@1:\n"+dest;
            }
            ResultSet c = null;
            PreparedStatement st = null;
            File f = null;
            String fileName = "";
            int i=0;
            
            st = appsdbconn.prepareStatement(query);
            c = st.executeQuery();
            while(c.next()){
                 fileName = c.getString("file_name");
                 // resolveInsideFolder rejects names that would land outside path. createNewFile
                 // then replaces any existing file. A name with a subfolder that does not exist
                 // yet makes createNewFile throw, which fails the whole extraction.
                 f = createNewFile(resolveInsideFolder(path, fileName).getPath());
                 FileOutputStream out = new FileOutputStream(f);
                 // The data column is read as text and written with the platform default charset.
                 out.write((c.getString("file_data")).getBytes());
                 out.close();
            }
            appsdbconn.close();
            
            log("OMFS:copyFilesFromDB Successfully completed@"+new Date());
            return "S:"+path;
        } catch(Exception e) {
            return "E:"+e.getMessage()+":@3:\n"+dest;
        }
    }
    
    /**
     * Canonicalizes both paths and requires the target to sit strictly below the base. Example:
     * base "/app/MFS_FILES/" with name "../init" resolves to "/app/init" and is rejected. An empty
     * name is also rejected, since it resolves to the base itself. "js/a.js" passes as
     * "/app/MFS_FILES/js/a.js".
     */
    private static File resolveInsideFolder(String base, String name) throws Exception{
        File baseDir = new File(base).getCanonicalFile();
        File target = new File(baseDir, name).getCanonicalFile();
        if(!target.getPath().startsWith(baseDir.getPath() + File.separator)){
            throw new Exception("Invalid file name: "+name);
        }
        return target;
    }
    
    /**
     * A recorded sync server version ("S:Y:...") means code from an earlier install is reused, and
     * "S:N" is returned. Otherwise page files are extracted into codePath, and the alta marker is
     * written when csm5adf-alta.css arrived. When upgrade setup files are present, they are
     * extracted and "S:U" is returned. Otherwise the page file database is deleted and "S:" plus
     * codePath is returned. Each error reply carries a suffix naming the failing step.
     */
    public static String doCodeFileSetup() throws Exception{
        String ret = "S";
        try{ 
         if('Y' == getSyncServerVersion().substring(2).charAt(0)){ 
		 	log("doCodeFileSetup: return since latest code exists from previous installation.");
		 	return "S:N";
		 }
		 
            ret = createPageFiles();
            if(ret.substring(0, 1).equals("E")) {
                return ret+":@createPageFiles";
            }
            if(new File(codePath+"csm5adf-alta.css").exists()){
                markIsAlta();
            }
            if(hasSetupUpgradeFiles()){
                ret = createSetupUpgFiles();
                if(ret.substring(0, 1).equals("E")) {
                    return ret+":@createSetupUpgFiles";
                }
                return "S:U";
            }
            deleteFile((isAndroid?appDir:deviceDir)+"/MFS_PAGE_FILES.db");
            return ret;
        } catch(Exception e) {
            return "E:"+e.getMessage()+":@exception block";
        }
    }
    
    /**
     * Computed once from forceInternal and cached in dbPath. A later setDbLocation call or dbLoc
     * read changes forceInternal but not the cached location for the rest of the process.
     */
    public static String getChosenLocation(){
        if(isNullOrEmpty(dbPath)){
            dbPath = forceInternal?appDir:deviceDir;
            
            log("getChosenLocation: User's Chosen DB location:"+dbPath);
        }
        return dbPath;
    }
    
    
    public static void setVaccumPragmaParams(Connection con) {
        try{
            Statement st = con.createStatement();
            st.execute("PRAGMA temp_store = FILE");
            st.execute("PRAGMA temp_store_directory = \""+
            AdfmfJavaUtilities.getDirectoryPathRoot(0)+"\"");
            st.execute("PRAGMA journal_mode = PERSIST");
            st.close();
        }
         catch(Exception e){
         }                       
    }
    
    /**
     * Opens its own connection with state as the key: to appsDB.db when state is set, otherwise to
     * the iOS web database. It sets auto_vacuum to 1 before VACUUM, because SQLite applies a
     * changed auto_vacuum mode to an existing database only when VACUUM rebuilds it. Returns a
     * fixed marker string; failures propagate as exceptions.
     */
    public static String runVaccum() throws Exception{
        boolean isMAFDB = !(isNullOrEmpty(state));
        String path = (isMAFDB?(getChosenLocation()+"/appsDB.db"):iOS5DBSrc+getHTML5DBPath());
        
        String jdbcDummyURL = "jdbc:sqlite:" + path;
       
                System.out.println("activeUserName:" + activeUserName);
               
               boolean result = false;
               Connection appsDB = new JDBCDataSource (jdbcDummyURL).getConnection(null, state);
               Statement statement = appsDB.createStatement();
               result = statement.execute("pragma auto_vacuum = 1");
               System.out.println("Jordan JDBC executing pragma  " + result);
               result = statement.execute("vacuum");
               System.out.println("Jordan JDBC executing vacuum  " + result);
               appsDB.close();
               
                return "execVacuumWorked";  
    }
    
    public static String sainadhsample() {
       
              return "jordansampleWorked100920181347";  
    }
    
    /**
     * Main login path. hasGoneOffline decides offline mode from the first three characters of its
     * reply, "S:Y" or "S:P". Online logins first delete all earlier offline data. An offline login
     * without a user database migrates: a new main key is stored and appsDB is rekeyed from the
     * password to it. The key is then read into state and appsDB is reopened with it, unless
     * encryption is configured off. Returns "S:" plus the database path, or "E:" with the message.
     */
    public static String openDatabase(String user_name, String password) throws Exception{
        try {
            log("openDatabase#2 entered.");
            if(isNullOrEmpty(password))
                throw new Exception("Password can not be null or empty@openDatabase.");
            String result = hasGoneOffline(null).substring(0,3);
            boolean offline = result.equals("S:Y") || result.equals("S:P");
            String[] p;
            if(isNullOrEmpty(user_name)){
                // A null user name resolves to gUserName offline, otherwise to the text after the
                // last underscore: password "aes256:abc_user1" yields "user1".
                p = password.split("_");
                user_name = offline ? gUserName : p[p.length-1];
                log("openDatabase#2: user_name was passed as NULL..resolved username:"+user_name);
            }
            
            String dbName = getChosenLocation()+"/appsDB.db";
            // Without an offline marker, leftover user databases, the group list and appsDB itself
            // are removed before a fresh login.
            if(!offline){
                cleanupOfflineFiles();
            }
            else{
                File f = new File(getChosenLocation()+"/"+gUserName+".db");
                if(!f.exists()){
                    log("Upgrade required");
                    String res = createUserDB(user_name, password);
                    if(res.charAt(0)!='S'){
                        return res+":Upgrade Failed";
                    }
                    // During migration appsDB is still keyed with the login password. It is opened
                    // with that password and re-encrypted with the new main key, which follows the
                    // "S:" of createUserDB's reply.
                    appsdb = new JDBCDataSource("jdbc:sqlite:"+dbName).getConnection(null, password);
                    rekey("", res.substring(2));
                    appsdb.close();
                    log("Upgrade completed");
                }
            }
            activeUserName = user_name;
            String res = readFromUserDB(user_name, password);
            if(res.charAt(0)!='S'){
                return res;
            }
            // state now holds the appsDB key, and userState keeps the login password for
            // hasGoneOffline.
            state = res.substring(2);
            userState = password;
	    // Only the exact string "false" disables the key; a missing property keeps encryption on.
	    if("false".equals(configuration.getProperty(DB_ENCRYPTION))){
            log("OMFS WARNING: Database Encryption is turned OFF");
            appsdb = new JDBCDataSource("jdbc:sqlite:"+dbName).getConnection();
            } else {
            appsdb = new JDBCDataSource("jdbc:sqlite:"+dbName).getConnection(null, state);
        }
            setVaccumPragmaParams(appsdb);
            return executeTestSql(appsdb)+dbName;
        } catch(Exception e) {
            log("Exception in openDatabase#2:"+e.getMessage());
            return "E:"+e.getMessage();
        }
    }
    
    /**
     * Reads the whole file line by line and joins the lines without separators, so "ab\ncd" comes
     * back as "abcd".
     */
    public static String getFileContents(File f) throws Exception{
        BufferedReader br = new BufferedReader(new FileReader(f));
        String line = null;
        StringBuilder sb = new StringBuilder();
        while ((line = br.readLine()) != null)   
        {
            sb.append(line);
        }
        br.close();
        
        return sb.toString();
    }
    
    /**
     * Produces the appsDB key. A mainKey file left by an earlier failure wins. Otherwise
     * GeneratedPassword returns a stored password for gUserName or creates one for user_name, and
     * the result gets the "aes256:" prefix. If GeneratedPassword throws, its message goes to
     * GeneratedPasswordException and an 80-hex-digit random key is written to mainKey, so later
     * calls take the first branch and return the same key.
     */
    public static String getMainDBPassword(String user_name) throws Exception{
        char[] c;
        File f = new File(deviceDir+"/mainKey");
        if(f.exists()){
            log("getMainDBPassword: reading from keyfile because generatedPassword had following exception at the time of creation."+getFileContents(new File(deviceDir+"/GeneratedPasswordException")));
            return getFileContents(f);
        }
        try{
            c = GeneratedPassword.getPassword(gUserName);
            log("getMainDBPassword: "+ ((c != null)?"Password already generated":" Generate new password")+ " using GeneratedPassword class");            
        
            return  "aes256:"+new String( (c!=null)?c:GeneratedPassword.setPassword(user_name, user_name));     
        } catch (Exception e) {
            log("getMainDBPassword:Exception in GeneratedPassword:"+e.getMessage());
            createTempFile(deviceDir+"/GeneratedPasswordException", e.getMessage());
            String mainKey = getRandom();
            createTempFile(deviceDir+"/mainKey", "aes256:"+mainKey);
            return "aes256:"+mainKey;
        }
    }
    
    /**
     * Recreates <user>.db in the chosen location, encrypted with the login password. It holds a
     * one-column security table with a single row: the main key. Returns "S:" plus that key so
     * openDatabase can use it at once. Database errors return "E:", while an exception from the
     * key lookup is thrown before the file is touched.
     */
    public static String createUserDB(String user_name, String userDBPass) throws Exception
    {
        PreparedStatement ps = null;
        log("createUserDB:entered");
        String mainDBPass = getMainDBPassword(user_name);
        log("createUserDB:password ready");
        try{
            String userDbName = getChosenLocation()+"/"+user_name+".db";
            File f = new File(userDbName);
            log("createUserDB("+userDbName+"): exists:"+f.exists());
            if(f.exists()){
                f.delete();
            }
            userdb = new JDBCDataSource("jdbc:sqlite:"+userDbName).getConnection(null, userDBPass);
            userdb.createStatement().execute("create table security(value text)");
            log("createUserDB("+user_name+"): Table Creation success");
            ps = userdb.prepareStatement("insert into security(value) values(?)");
            ps.setString(1, mainDBPass);
            ps.execute();
            log("createUserDB("+user_name+"): Record Creation success");
        } catch(Exception e) {
            log("Exception in createUserDB:"+e.getMessage());
            return "E:"+e.getMessage();
        } finally {
            if(ps!=null){
                ps.close();
            }
        }
        return "S:"+mainDBPass;
    }
    
    /**
     * Returns "S:" plus the first stored key, creating the user database when its file is missing.
     * Any driver error surfaces as "E:" with its message, and an empty table gives the "No value
     * to read" error. The connection stays in userdb.
     */
    public static String readFromUserDB(String user_name, String userDBPass) throws Exception
    {
        ResultSet rs = null;
        try{
            String userDbName = getChosenLocation()+"/"+user_name+".db";
            File f = new File(userDbName);
            if(!f.exists()){
                log("Unable to find db file, so Proceed to create new user database:"+userDbName);
                return createUserDB(user_name, userDBPass);
            }
            userdb = new JDBCDataSource("jdbc:sqlite:"+userDbName).getConnection(null, userDBPass);
            rs = userdb.createStatement().executeQuery("select value from security");
            if(rs.next()){
                return "S:"+rs.getString(1);
            }
        } catch(Exception e) {
            log("Exception in readFromUserDB:"+e.getMessage());
            return "E:"+e.getMessage();
        } finally {
            if(rs!=null)
                rs.close();
        }
        return "E:No value to read from User Database of "+user_name;
    }
    
    
    /**
     * Forwards with a null user name, so the name is resolved from the password or from the
     * offline marker.
     */
    public static String openDatabase(String password) throws Exception{
        log("openDatabase#1: old pagefile calls this api in build>=17...forward to new api version");
        return CSMDBUtil.openDatabase(null, password);
    }
    
    /**
     * Probes a connection by creating the table temp if it does not exist, which needs a readable
     * and writable database. On failure the connection is closed; on success it stays open.
     */
    public static String executeTestSql(Connection con) throws Exception {
        try{
            Statement st = con.createStatement();
            st.execute("create table if not exists temp(id number)");
            st.close();
            return "S:";
        }catch(Exception e){
            if(con != null)
                con.close();
            return "E:"+e.getMessage();
        }
        
    }
    
    /**
     * Same probe, but it also closes the connection after success when closeAfterTest is true.
     */
    public static String executeTestSql(Connection con, boolean closeAfterTest) throws Exception {
        try{
            Statement st = con.createStatement();
            st.execute("create table if not exists temp(id number)");
            st.close();
            if(closeAfterTest)
            con.close();
            return "S:";
        }catch(Exception e){
            if(con != null)
                con.close();
            return "E:"+e.getMessage();
        }
        
    }
    
    /**
     * "Y", in any case, selects the internal location and any other text selects the other root.
     * The choice is kept in forceInternal and written to the dbLoc marker, which hasGoneOffline
     * reads back.
     */
    public static String setDbLocation(String forceIM){
        forceInternal = forceIM.equalsIgnoreCase("Y") ? true : false;
        String oName = (isAndroid?appDir:deviceDir)+"/dbLoc";
        
        return  createTempFile(oName, forceIM);
    }
    
    /**
     * Copies the live database to destPath and prepares the copy for sharing. With encrypt, the
     * copy is re-keyed with debugPass; otherwise a copy of an encrypted appsDB is decrypted. The
     * copy is opened with state only when it comes from appsDB with encryption on; a web database
     * copy opens without a key. The final probe closes the copy's connection.
     */
    public static String copyDBToSend(String destPath, boolean encrypt)
    {
        boolean isMAFDB = !(isNullOrEmpty(state));
        String path = (isMAFDB?(getChosenLocation()+"/appsDB.db"):isAndroid?android5DBSrc:iOS5DBSrc+getHTML5DBPath());
        try {
            String ret = copyFiles(path, destPath);
            if(ret.startsWith("E:")) {
                return ret;
            }
            Connection myDB = null;
            // A missing property counts as "true". Any other text, including "false", opens the
            // copy without a key.
            if(isMAFDB && "true".equals(nonNull(configuration.getProperty(DB_ENCRYPTION),"true")))
            {
                myDB = new JDBCDataSource("jdbc:sqlite:"+destPath).getConnection(null, state);
	    }
	    else
	    {
		    myDB= new JDBCDataSource("jdbc:sqlite:"+destPath).getConnection();
            }
            log("DB copied from path("+path+") to path("+destPath+").Open Connection call before encrypt/decrypt return status:"+executeTestSql(myDB));
            
            if(encrypt){
                	AdfmfJavaUtilities.encryptDatabase(myDB, CSMDBUtil.debugPass);
            }
            else if(isMAFDB && "true".equals(nonNull(configuration.getProperty(DB_ENCRYPTION),"true"))){
                	AdfmfJavaUtilities.decryptDatabase(myDB);
                }
            
            return  executeTestSql(myDB, true);
        } catch(Exception e) {
            return "E:"+e.getMessage();
        }
    }


    @Deprecated
    public static String deleteDB(boolean isAndroid) {
        try{
            File f = new File(CSMDeviceManager.attCacheLocation+"/myDB.db");
            if(f.exists()){
                f.delete();
            }
            return "S:";
        } catch(Exception e) {
            return "E:"+e.getMessage();
        }
    }

    /**
     * Copies the web database to logs.db, reads the messages of module LOG in sequence order, and
     * deletes the copy. Example: rows (3, "start") and (4, "done") give "S:#3) start\n#4) done\n".
     * No rows give "S:No Debug Logs Found.".
     */
    public static String prepareLogs() {
        dbOperationReqd = true;
        String dest = "";

        dest = (isAndroid?appDir:deviceDir)+"/logs.db";
        try {
            String ret = copyFiles(isAndroid?getAndroidHTML5DBStream():getiOSHTML5DBStream(),dest);
            if(ret.startsWith("E:")) {
                return ret;
            }
            Connection appDB = new JDBCDataSource("jdbc:sqlite:"+dest).getConnection();
            String returnVal = executeTestSql(appDB);
            if(!returnVal.startsWith("S:")){
                return returnVal;
            }
            PreparedStatement st = appDB.prepareStatement("SELECT LOG_SEQUENCE,MESSAGE from CSM_SYSTEM_LOG where MODULE = ? ORDER BY LOG_SEQUENCE");
            st.setString(1, "LOG");
            ResultSet rs = st.executeQuery();
            String message ="";
            while(rs.next()){
                message +="#"+rs.getInt("LOG_SEQUENCE")+") "+rs.getString("MESSAGE")+"\n";
            }
            rs.close();
            st.close();
            appDB.close();
            new File(dest).delete();
            return "S:"+nonNull(message,"No Debug Logs Found.");
        } catch(Exception e) {
            return  "E:"+e.getMessage();
        } 
    }

    /**
     * Both forms treat "" like null: nonNull("", "x") returns "x".
     */
    public static String nonNull(String inp){
        return isNullOrEmpty(inp) ? "" : inp;
    }

    public static String nonNull(String inp, String rep){
        return isNullOrEmpty(inp) ? rep : inp;
    }
    
    /**
     * Forwards to CSMDeviceManager.sendEmail when genericUse is set or a recipient is given.
     * Otherwise it calls sendEmailFromJava2, attaching the database when pass is non-empty, always
     * encrypted.
     */
    @Deprecated
    public static String sendEmailFromJava(String pass, String toemailid, String subject, String msg, boolean genericUse){
        boolean genericMail = genericUse || !CSMDBUtil.isNullOrEmpty(toemailid);
        log("sendEmailFromJava: old pagefile calls this api in build>=17...forward to new api " + (genericMail?"CSMDeviceManager.sendEmail":"sendEmailFromJava2"));
        return genericMail ? CSMDeviceManager.sendEmail(toemailid, subject, msg, null) : sendEmailFromJava2(toemailid, subject, msg, !CSMDBUtil.isNullOrEmpty(pass), true);
    }

    /**
     * Gathers attachments as a comma-separated path list and opens the device email composer.
     * Android attaches the app log from the download folder, or from the files folder beside
     * deviceDir when absent, plus its .bak copy when present. iOS copies logs/application.log into
     * the attachment cache. The optional database copy and a copy of the debug log follow, e.g.
     * "a.txt,a.txt.bak,<cache>/myDB.db,<cache>/MFSDebugLogs.txt".
     */
    public static String sendEmailFromJava2(String toemailid, String subject, String msg, boolean attachDB, boolean encrypt){
        String message = msg;
        String ret = "S:";
        String path="";
        log("isMAFDB:"+!(CSMDBUtil.isNullOrEmpty(CSMDBUtil.state))+"\ndeviceDir:"+CSMDBUtil.deviceDir+"\nappDir:"+CSMDBUtil.appDir);
        if(CSMDBUtil.isAndroid){
            try{
                String log = CSMDBUtil.getDownloadDir().substring(9)+"/"+AdfmfContainerUtilities.getApplicationInformation().getName()+".txt";
                if(new File(log).exists()){
                    if(new File(log+".bak").exists()){
                        log=log+","+log+".bak";
                    }
                }
                else{
                    log = CSMDBUtil.deviceDir.substring(0, CSMDBUtil.deviceDir.lastIndexOf("/")) + "/files/" + 
                          AdfmfContainerUtilities.getApplicationInformation().getName() + ".txt";
                    if(new File(log+".bak").exists()){
                        log=log+","+log+".bak";
                    }
                    path = log;
                }
                path = log;
            }
            catch(Exception e){
                ret = "E:Exception while getting log file:"+e.getMessage();
            }
        }
        else{
            ret = CSMDBUtil.copyFiles(CSMDBUtil.appDir+"/logs/application.log", path=(CSMDeviceManager.attCacheLocation +"/application.log"));
        }
        if(ret.startsWith("E:")) {
            return ret;
        }
        if(attachDB){
            //copy myDB file to device location.
            String p = CSMDeviceManager.attCacheLocation+"/myDB"+(encrypt?"":"_D")+".db";
            // The copy is named myDB.db when encrypted and myDB_D.db otherwise. A failed copy
            // aborts the email with its error.
            ret = copyDBToSend(p, encrypt);
            log("attachDB true: copyDBToSend returned status as:"+ret);
            if(ret.startsWith("E:")) {
                return ret;
            }
            path+=","+p;
        }
        else{
            log("attachDB param is false");
        }
        
        // The debug log is copied rather than attached in place. A failed copy aborts before the
        // composer opens.
        String mfsLog = CSMDeviceManager.attCacheLocation +"/MFSDebugLogs.txt";
        ret = CSMDBUtil.copyFiles(CSMDBUtil.logFileLocation, mfsLog);
        if(ret.startsWith("E:")) {
            return ret;
        }
        path +=","+mfsLog;
        log("Email attachments:"+path);
        try{
            DeviceManagerFactory.getDeviceManager().sendEmail(toemailid, null, subject,message, null, path, null);
            return "S:";
        }
        catch(Exception e){
            return "E:"+e.getMessage();
        }
    }
    
    /**
     * Re-encrypts appsdb with newP. When no connection exists, it first opens one through
     * openDatabase with the old password. If appsdb is still null afterwards, openDatabase's reply
     * is returned after an "E:" prefix.
     */
    private static String changePassword(String old, String newP) throws Exception{
        if(appsdb==null) {
            String str = openDatabase(activeUserName, old);
            if(appsdb == null)
                return "E:"+str;
        }
        AdfmfJavaUtilities.encryptDatabase(appsdb, newP);
        return executeTestSql(appsdb);
    }
    

    /**
     * Wraps changePassword so any exception becomes "E:" plus its message; otherwise the reply is
     * the probe status after re-keying.
     */
    public static String rekey(String old, String newP) throws Exception {
        try{
            return changePassword( old, newP);
        }
        catch(Exception e){
            return "E:"+e.getMessage();
        }
    }

    
    /**
     * Re-keys the user database connection left open by createUserDB or readFromUserDB, then
     * probes it.
     */
    public static String rekey(String newP) throws Exception {
        try{
            AdfmfJavaUtilities.encryptDatabase(userdb, newP);
            return executeTestSql(userdb);
        }
        catch(Exception e){
            return "E:"+e.getMessage();
        }
    }
    

    /**
     * Removes encryption from the open appsdb connection and returns "S" without a colon on
     * success.
     */
    public static String decryptDatabase() throws Exception {
        try{
            AdfmfJavaUtilities.decryptDatabase(appsdb);
            return "S";
        }catch(Exception e){
            return "E:"+e.getMessage();
        }
    }
    
    /**
     * Replaces any existing file and writes data, leaving an empty file when data is null. The
     * marker methods build on it, and an I/O error returns "E:" plus the message.
     */
    public static String createTempFile(String path, String data) {
        try{
            File oFile = CSMDBUtil.createNewFile(path);
            if(data!=null){
                FileWriter fw = new FileWriter(oFile);
                fw.write(data, 0, data.length());
                fw.close();
            }
            log("Create temp file called with path:"+path);
            return "S:";
        }
        catch (Exception e) {
            return "E:"+e.getMessage();
        }
    }

    /**
     * Marker files in the app or device root record EULA acceptance, the comma-separated group
     * users and the offline user name; hasGoneOffline and cleanupOfflineFiles read them back.
     */
    public static String markEulaAccepted() {
        String oName = (isAndroid?appDir:deviceDir)+"/eula";
        return createTempFile(oName, "Y");
    }
    
    public static String markGroupUsers(String users) {
        String oName = (isAndroid?appDir:deviceDir) + "/group_users";
        return createTempFile(oName, users);
    }

    public static String markGoneOffline(String username) {
        String oName = (isAndroid?appDir:deviceDir)+"/offline";
        return createTempFile(oName, username);
    }
    /**
     * Startup probe used before login. Without the offline marker it returns "S:N:", then L or D
     * for bundled page files usable or download needed, Y or N for EULA acceptance, then codePath.
     * With the marker, a dbLoc file restores the location choice, and "S:E" reports a missing
     * appsDB. The stored user becomes gUserName and is replaced in the reply by the group users
     * list when present. A loaded key gives "S:P:"; otherwise the reply is "S:Y:" plus the users
     * and codePath.
     */
    public static String hasGoneOffline(String device) {
        // A null device keeps the previous device type; codePath is rebuilt either way.
        deviceType = device !=null?device:deviceType;
        codePath = (isAndroid?appDir:deviceDir) + "/MFS_FILES/";
        try{
            String oName = (isAndroid?appDir:deviceDir) + "/offline";
            File oFile = new File(oName);
            if(!oFile.exists()){
                oName = (isAndroid?appDir:deviceDir)+"/eula";
                oFile = new File(oName);
                return "S:N:"+(hasLocalPageFilesDB()?"L:":"D:")+(!oFile.exists()?"N:":"Y:")+codePath;
            }
            File locFile = new File((isAndroid?appDir:deviceDir)+"/dbLoc");
            if(locFile.exists()){
                FileReader fr0 = new FileReader(locFile);
                char[] c = new char[20];
                // Up to 20 characters are read. An empty dbLoc makes read return -1, the string
                // constructor then throws, and the reply becomes "E:".
                int i = fr0.read(c, 0, 20);
                String dbLoc = new String(c, 0, i);
                System.out.println("dbLoc ::"+dbLoc);
                forceInternal = dbLoc.equalsIgnoreCase("Y") ? true : false;
                fr0.close();
                if(!(new File(getChosenLocation()+"/appsDB.db").exists())) {
                    return "S:E";
                }
            } 
            FileReader fr = new FileReader(oFile);
            char[] c = new char[500];
            int i = fr.read(c, 0, 500);
            
            String returnUser = gUserName = i==-1?"":new String(c, 0, i);
            fr.close();
            
            File f = new File((isAndroid?appDir:deviceDir)+"/group_users");
            if(f.exists()){
                fr = new FileReader(f);
                char[] c2 = new char[2000];
                i = fr.read(c2, 0, 2000);
                returnUser = i==-1?"":new String(c2, 0, i);
                fr.close();
            }
            if(state!=null){
                log("Went into a new condition that was added to avoid login ::");
                // Example: userState "aes256:abc_user1" with activeUserName "user1" takes
                // substring(7, 11-1), "abc". The reply is then "S:P:user1:abc:" followed by
                // codePath.
                return "S:P:"+ (i==-1?"":(activeUserName+":"+userState.substring(7,userState.lastIndexOf(activeUserName)-1)))+":"+codePath;
            }
            log("Auto login else case");
            return "S:Y:"+(i==-1?"":returnUser)+":"+codePath;
        }
        catch (Exception e) {
            return "E:"+e.getMessage();
        }
    }
    
    /**
     * Removes all offline data in this order: the offline marker, the database of gUserName, and
     * every user database named in the first line of group_users, split on commas and trimmed.
     * Then the group list itself goes, and finally appsDB in the chosen location.
     */
    public static void cleanupOfflineFiles()throws Exception
    {
        File oFile = new File((isAndroid?appDir:deviceDir)+"/offline");
        if(oFile.exists()) 
            oFile.delete();
        oFile = new File(getChosenLocation()+"/"+gUserName+".db");
        if(oFile.exists()) 
            oFile.delete();
        oFile = new File((isAndroid?appDir:deviceDir)+"/group_users");
        if(oFile.exists()){
            BufferedReader br = new BufferedReader(new FileReader(oFile));
            String users = br.readLine();
            br.close();
            StringTokenizer st = new StringTokenizer(users,",");
            while(st.hasMoreTokens()){
                File f = new File(getChosenLocation()+"/"+st.nextToken().trim()+".db");
                if(f.exists()){
                    f.delete();
                }
            }
            oFile.delete();
        }
        oFile = new File(getChosenLocation()+"/appsDB.db");
        if(oFile.exists()) 
            oFile.delete();
    }
    
    public static String uninstallApp() 
    {
        try{
            cleanupOfflineFiles();
            return "S:";
        } catch(Exception e) {
            return "E:"+e.getMessage();
        }
    }
    
    public static String getS(){
        try{return state;}
        catch(Exception e){return "getS Excep "+e.getMessage();}
    }

    /**
     * Passes the JavaScript source as the single argument to the container function JSCBInvoker of
     * feature CSM. autoSyncTask and processSqlBatch call back into the web layer through it.
     */
    public static void executeJS(String js){
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction("CSM", "JSCBInvoker", new Object[]{js});
    }
    
    public static boolean isNullOrEmpty(String str){
        if(null == str || ("").equals(str)){
            return true;
        }
        return false;
    }
    
    /**
     * Replaces every literal occurrence of pat, without regular expressions. The next search
     * starts after the inserted text, so a replacement that contains the pattern is not scanned
     * again. Example: replacing a double quote with backslash-quote in a"b finds the quote at 1,
     * builds a\"b and resumes at index 3.
     */
    public static String replaceAll(String str, String pat, String y){
        if (isNullOrEmpty(str) || isNullOrEmpty(pat))
            return str;
        int l = str.indexOf(pat);
        while (l >= 0) {
            String pfx = str.substring(0, l);
            String sfx = str.substring(l + pat.length());
            str = pfx + y + sfx;
            l = str.indexOf(pat, l + y.length());
        }
        return str;
    }
    
    /**
     * Escapes text for a quoted JavaScript literal. Backslashes are doubled first, so the
     * backslashes added afterwards for quotes, newlines and apostrophes are not doubled again.
     * Example: say "hi" becomes say \"hi\".
     */
    private static String translateData(String inp){
       return replaceAll(replaceAll(replaceAll(replaceAll(inp,"\\","\\\\"), "\"","\\\""),"\n", "\\n"), "'", "\\'");
    }
    
    /**
     * Keeps the text after the last dot, so "T.NAME" gives "NAME" and "NAME" stays as is. null and
     * "" come back unchanged.
     */
    private static String getNameWithoutPrefix(String inp){
        if(isNullOrEmpty(inp))
            return inp;
        int l = inp.lastIndexOf('.') + 1;
        return inp.substring(l>0 ? l : 0);
    }

    /**
     * Builds a %u escape padded to four lower-case hex digits: 0x41 gives "%u0041" and 0x20AC
     * gives "%u20ac".
     */
    public static String unicodeEscaped(char ch) {
        if (ch < 0x10) 
            return "%u000" + Integer.toHexString(ch);
        else if (ch < 0x100) 
            return "%u00" + Integer.toHexString(ch);
        else if (ch < 0x1000) 
            return "%u0" + Integer.toHexString(ch);
        return "%u" + Integer.toHexString(ch);
    }

    /**
     * Encodes in the format JavaScript's unescape reads. ASCII stays as is, characters from 128 to
     * 255 become % plus two upper-case hex digits, and higher ones use unicodeEscaped. Example:
     * "é€" becomes "%E9%u20ac". null passes through.
     */
    private static String escapeNonAscii(String s) { 
        if(s==null){
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length()*7);
        for(int i=0;i<s.length();i++) {
            int j=s.charAt(i);
            String hx = Integer.toHexString(j).toUpperCase();
            sb.append(j > 127 ? (j>255 ? unicodeEscaped(s.charAt(i)) : "%"+hx) : ""+s.charAt(i));
        }

        return sb.toString();
    }
    
    /**execuetSql is used for processing MAF applications sqls.
     * It will process one sql with the parameters being passed.
     * In case of select it prepares the result set to generate the JS file.
     * @param query
     * @param bindArgs
     * @param pdebug (If Y sends full exception information for better debugging purpose)
     * @param start row of a resultset
     * @param end row of a resultset number of rows)
     * @return
     * @throws Exception
     */
    public static String executeSql(String query, String[] bindArgs, String pdebug, int start, int end) throws Exception{
        // Runs one statement on appsdb with string or NULL binds. Text containing "select"
        // anywhere, in any case, runs as a query; anything else executes and returns "S:". Results
        // become JavaScript defining rows, with count (all rows), length (rows emitted) and
        // item(i). Rows are numbered from 1, and only those from start to end inclusive are
        // emitted: 25 rows with start 11 and end 20 give count 25 and length 10, and item(0) is
        // row 11.
        ResultSet c = null;
        boolean Qry = false;
        String log = "";
        String str="";
        boolean debug = pdebug.equals("Y");
        PreparedStatement st = null;
        int rowCount=0;
        try {
            dbOperationReqd = true;
            
           
            log = "BindArgs-"+ (bindArgs!=null? (""+bindArgs.length) : "null");
            st = appsdb.prepareStatement(query);
            Qry = query.toLowerCase().indexOf("select") >= 0;
            log += ":isQuery-"+(Qry?"Y":"N");
            if (bindArgs != null && bindArgs.length > 0) {
                for (int i = 0; i < bindArgs.length; i++) {
                    if (bindArgs[i] == null) 
                        st.setNull(i + 1, Types.NULL);
                    else 
                            st.setString(i + 1, bindArgs[i]);
                }
            }
            if (Qry) {
                c = st.executeQuery();
            } else {
                st.execute();
            }
            
            if(!Qry){
                return "S:";
            }
            ResultSetMetaData rsmd = c.getMetaData();
            str = ",item:function(i){var x=[";
            int idxCount=0;
            while(c.next())
            {
                // all rows are counted; only those within start..end are emitted
                if(++idxCount<start || idxCount>end)
                    continue;
                rowCount++;
                log += ":Row-"+rowCount+":";
                if (rowCount>1) str += ",";
                str += "{";
                for(int i=0;i<rsmd.getColumnCount();i++)
                {
                    if (rowCount==1){ 
                        log += ";"+rsmd.getColumnName(i+1)+";";
                    }
                    // Each value is escaped to ASCII and then Base64-encoded, and the generated
                    // code wraps it in unescape(atob(...)) so the web layer decodes it back. A SQL
                    // NULL becomes JavaScript null.
                    String colV = escapeNonAscii(c.getString(i+1));
                    String temp = (colV == null) ? null :Base64.getEncoder().encodeToString(colV.getBytes());
                    
                    // Column names lose any prefix up to the last dot and are quoted as object
                    // keys.
                    str += ((i==0?"":",")+"\""+getNameWithoutPrefix(rsmd.getColumnName(i+1))+ ((temp==null)?"\":null" : "\":unescape(atob(\""+temp+"\"))"));
                }
                str +="}";
            }
            str += "];return x[i];}};";
            str = "var rows={count:"+idxCount+",length:"+rowCount+str;
            c.close();
            return "S:"+str;
        }catch(Exception e){
            if(debug){
                log("executeSql Log ::"+log);
                log("executeSql Exception ::"+e.getMessage());
                log("executeSql Query ::"+query);
            }
            // translateData keeps quotes and newlines in the driver message from breaking the
            // generated string literal. Memory exhaustion takes the "O:" branch below instead.
            return  "E:error={message:\""+translateData(e.getMessage())+"\"};";
        }catch(OutOfMemoryError e){
            System.out.println("OutOfMemoryError ::"+e.getMessage());
            System.out.println("Query ::"+query);
            log("executeSql Log ::"+log);
            return  "O:error={message:\""+translateData(e.getMessage())+"\"};";
        }finally{
            if(st != null)
                st.close();
            if(c != null)
                c.close();
        }
    }
    
    
    /**
     * execuetSql is used for processing MAF applications sqls.
     * It will process one sql with the parameters being passed.
     * In case of select it prepares the result set to generate the JS file.
     * @param query
     * @param bindArgs
     * @param pdebug (If Y sends full exception information for better debugging purpose)
     * @return
     * @throws Exception
     */
    
    public static String executeSql(String query, String[] bindArgs, String pdebug) throws Exception{
        // This form emits all rows, and rows has only length and item(i). Before the statement
        // runs, a pending LOB buffer replaces a bind value for statements on CSF_M_LOBS: the 13th
        // for an INSERT and the 1st for an UPDATE, judged by the first six characters. The buffer
        // is cleared once it has been considered for such a statement. Reply formats match the
        // paged form.
        ResultSet c = null;
        boolean Qry = false;
        String log = "";
        String str="";
        boolean debug = pdebug.equals("Y");
        PreparedStatement st = null;
        try {
        	String dataBuffer = CSMCommonUtil.getLobsDataBuffer();
            // The buffer counts as empty when it holds the text "null". The table name must appear
            // after the first character of the query.
            if(!dataBuffer.equalsIgnoreCase("null") && query.toUpperCase().indexOf("CSF_M_LOBS")>0){
                log("executeSql: LOBS injection using dataBuffer -> query:"+query);
                if(query.substring(0, 6).equalsIgnoreCase("INSERT")){
                	log("executeSql: query type=INSERT with dataBuffer.length="+dataBuffer.length());
                    bindArgs[12] = dataBuffer;
                }
                else if(query.substring(0, 6).equalsIgnoreCase("UPDATE")){
                    log("executeSql: query type=UPDATE with dataBuffer.length="+dataBuffer.length());
                    bindArgs[0] = dataBuffer;
                }
                CSMCommonUtil.clearLobsDataBuffer();
            }
        	dbOperationReqd = true;
            
           
            log = "BindArgs-"+ (bindArgs!=null? (""+bindArgs.length) : "null");
            st = appsdb.prepareStatement(query);
            Qry = query.toLowerCase().indexOf("select") >= 0;
            log += ":isQuery-"+(Qry?"Y":"N");
            if (bindArgs != null && bindArgs.length > 0) {
                for (int i = 0; i < bindArgs.length; i++) {
                    if (bindArgs[i] == null) 
                        st.setNull(i + 1, Types.NULL);
                    else 
                            st.setString(i + 1, bindArgs[i]);
                }
            }
            if (Qry) {
                c = st.executeQuery();
            } else {
                st.execute();
            }
            
            if(!Qry){
                st.close();
                return "S:";
            }
            ResultSetMetaData rsmd = c.getMetaData();
            str = ",item:function(i){var x=[";
            int i=0;
            int rowCount=0;
            while(c.next())
            {
                rowCount++;
                log += ":Row-"+rowCount+":";
                // isFirst decides the comma, so rows are separated without a leading comma.
                if (!c.isFirst()) str += ",";
                str += "{";
                for(i=0;i<rsmd.getColumnCount();i++)
                {
                    if (rowCount==1){ 
                        log += ";"+rsmd.getColumnName(i+1)+";";
                    }
                    String colV = escapeNonAscii(c.getString(i+1));
                    String temp = (colV == null) ? null :Base64.getEncoder().encodeToString(colV.getBytes());
                    
                    str += ((i==0?"":",")+"\""+getNameWithoutPrefix(rsmd.getColumnName(i+1))+ ((temp==null)?"\":null" : "\":unescape(atob(\""+temp+"\"))"));
                }
                str +="}";
            }
            str += "];return x[i];}};";
            str = "var rows={length:"+rowCount+str;
            c.close();
            st.close();
            return "S:"+str;
        }catch(Exception e){
            if(debug){
                log("executeSql Log ::"+log);
                log("executeSql Exception ::"+e.getMessage());
                log("executeSql Query ::"+query);
            }
            return  "E:error={message:\""+translateData(e.getMessage())+"\"};";
        }catch(OutOfMemoryError e){
            System.out.println("OutOfMemoryError ::"+e.getMessage());
            System.out.println("Query ::"+query);
            log("executeSql Log ::"+log);
            return  "O:error={message:\""+translateData(e.getMessage())+"\"};";
        }finally{
            if(st != null)
                st.close();
            if(c != null)
                c.close();
        }
    }
    
    /**
     * Runs parallel arrays of statements and bind rows through executeSql. Unless alwaysCommitF is
     * "Y", auto-commit is turned off and one commit follows the loop, so failed statements do not
     * roll back the others. Indices of failures whose text does not start with upper-case "DROP"
     * or "SELECT" go to the web layer: failures at 2 and 5 give "SSEFN2([2,5])". Returns "S" and
     * rethrows connection exceptions.
     */
    public static String processSqlBatch(String[] query, String[][] bindArgs, String alwaysCommitF, String pDebug) throws Exception{
        
        try{
            boolean alwaysCommit = alwaysCommitF.equals("Y");
            String s= null;
            ArrayList a = new ArrayList();
            if(!alwaysCommit){
                appsdb.setAutoCommit(false);
            }
            for(int i=0;i<query.length;i++){
                s = executeSql(query[i], bindArgs==null? null : bindArgs[i],pDebug);
                if(s.charAt(0)=='E' && !(query[i].startsWith("DROP") || query[i].startsWith("SELECT"))){
                    a.add(new Integer(i));
                }
            }
            if(!alwaysCommit){
                appsdb.commit();
                appsdb.setAutoCommit(true);
            }
            if(a.size()>0){
                StringBuffer sb = new StringBuffer(a.size()*3);
                for(int i=0;i<a.size();i++){
                    sb.append((i==0 ? "" : ",")+a.get(i));
                }
                executeJS("SSEFN2(["+sb.toString()+"])");
            }
            return "S";
        }catch(Exception e){
            log("processSqlBatch Exception ::"+e.getMessage());
            throw e;
        }
    }
    
    public static String resetState() {
        // Clearing state sends later isMAFDB checks to the web database paths.
        state = null;
        return "S";
    }

    public static void setState(String state){
        CSMDBUtil.state = state;
    }
    
    public static String getState(){
        return CSMDBUtil.state;
    }

    public static String getPushToken() {
        // Pushes any queued push messages to the web layer before reporting the token.
        PushNotificationListener.flushPushMsgsToJS();
        return pushToken == null ? "E:" : "S:"+pushToken;
    }

    public static String getDownloadDir(){
        String s="S:file://"+AdfmfJavaUtilities.getDirectoryPathRoot(3);
        log("OMFS:MAF returned download dir- "+s);
        if(isAndroid && s.endsWith("/cache")){
            s = s.substring(0, s.indexOf("Android")-1);
            log("OMFS:Resetting download dir to sd card loc - "+s);
        }
        return s;
    }
    
    /**
     * Used when no app database is open. The iOS web database stream is opened and closed to
     * resolve and cache html5DBPath, and it throws if the file is missing. A JDBC connection to
     * that file is then stored in appsdb and reused.
     */
    public static Connection getHTM5DbConnection() throws Exception{
        if(appsdb==null){
            getiOSHTML5DBStream().close();
            String path = deviceDir.substring(0, deviceDir.lastIndexOf("/")) + "/Caches/file__0/" + html5DBPath;
            appsdb = new JDBCDataSource("jdbc:sqlite:"+path).getConnection();
        }
        return appsdb;
    }

    public static String displayFile(String completeFileName) throws Exception{
        try{
            log("OMFS:displayFile called  with file Name :"+completeFileName);
            File f = new File(completeFileName.startsWith("file://")?completeFileName.substring(7):completeFileName);
            if(f.exists()){
                CSMDeviceManager.displayFile(f,completeFileName.substring(completeFileName.lastIndexOf('/')+1));
                return "S:";
            }
            else{
                return "E:File to display is not found: "+completeFileName;
            }
        }catch(Exception e){
            System.out.println("Exception caught@CSMDBUtil.displayFile: "+e.getMessage());
            return "E:"+e.getMessage();
        }
    }


    /**
     * Displays an attachment, preferring the device manager's file cache for accessId. Otherwise
     * the CSF_M_LOBS row is loaded, from the web database when no key is loaded. It is passed on
     * with a flag that is true for any content type other than text/plain. Empty data returns
     * "E:", while a missing row still returns "S:".
     */
    public static String displayAttachment(String accessId, String fileName) throws Exception{
        dbOperationReqd = true;
        ResultSet c = null;
        PreparedStatement st = null;
        log("OMFS:displayAttachment called  with accessId:"+accessId);
        File f = CSMDeviceManager.getFromFileCache(accessId);
        if(f!=null && f.exists()){
            log("OMFS:displayAttachment - found in cache");
            CSMDeviceManager.displayFile(f, fileName);
            return "S:";
        }
        try {
            if(isNullOrEmpty(CSMDBUtil.state)){
               appsdb = getHTM5DbConnection();
            }
            st = appsdb.prepareStatement("SELECT FILE_NAME,FILE_DATA,FILE_CONTENT_TYPE,USER_NAME ,TITLE FROM CSF_M_LOBS WHERE ACCESS_ID=?");
            st.setString(1, accessId);
            c = st.executeQuery();
            if(c.next()){
                if(isNullOrEmpty(c.getString("FILE_DATA"))){
                    return "E:Sorry this attachment data is NULL.";
                }
                CSMDeviceManager.loadAndDisplayFile(accessId, c.getString("FILE_NAME"), c.getString("FILE_DATA"), !c.getString("FILE_CONTENT_TYPE").equalsIgnoreCase("text/plain"));
            }
        }catch(Exception e){
            log("OMFS:Exception caught@displayAttachment: "+e.getMessage());
            return "E:"+e.getMessage();
        }
        finally{
            if(st != null)
                st.close();
            if(c != null)
                c.close();
        }
        return "S:";
    }
    
    public static String saveAttachment(String documentId, String pFileName, String fileMime, int fileSize) throws Exception{
        dbOperationReqd = true;
        PreparedStatement st = null;
        log("OMFS:saveAttachment called  with documentId :"+documentId+" ::"+pFileName+"::"+fileMime+"::"+fileSize);
        String fileName = pFileName.startsWith("file://")?pFileName.substring(7):pFileName;
        fileName = (fileName.startsWith("file:")?fileName.substring(5):fileName).replaceAll("%20", " ");
        try{
            File f = new File(fileName);
            if(!f.exists()){
                    walkThroughFolder(fileName);
                    f = new File(fileName);
                    if(!f.exists()){
                        return "E:Unable to find the file - "+ fileName;
                    }
            }
            if(isNullOrEmpty(CSMDBUtil.state)){
               appsdb = getHTM5DbConnection();
            }
            String contentType = fileMime;
            if(isNullOrEmpty(fileMime) || fileMime.indexOf("null")>=0){
                 contentType = CSMDeviceManager.getMimeType(fileName);
            }
            st = appsdb.prepareStatement("UPDATE CSF_M_LOBS SET FILE_DATA=?,FILE_CONTENT_TYPE=? WHERE DOCUMENT_ID=?");
            log("OMFS:getFileData is being called with file -"+fileName+" at "+(new Date()));
            st.setString(1,CSMDeviceManager.getFileData(fileName, fileSize, !contentType.equalsIgnoreCase("text/plain")));
            log("OMFS:getFileData success at "+(new Date()));
            st.setString(2,contentType);
            st.setString(3,documentId);
            st.executeUpdate();
            st.close();
            return "S:";
        }catch(Exception e){
            log("OMFS:Exception caught@saveAttachment: "+e.getMessage());
            return "E:"+e.getMessage();
        }
        finally{
            if(st != null)
                st.close();
        }
    }
    
    /**
     * Retries a failed query up to three times, sleeping 1, 1 and then 2 seconds before the
     * attempts, 4 seconds in all. The first success returns its result set; otherwise the last
     * SQLException is thrown.
     */
    public static ResultSet iOSRetryCreateLobX(PreparedStatement st) throws Exception{
        Exception ret = new Exception("iOSRetryCreateLobX unsuccessful");
        ResultSet rs=null;
        int max_read_retry_count = 3;
        int retry_counter = 1;
        while(retry_counter < max_read_retry_count+1){
                long num_of_sec = (retry_counter>1)?(retry_counter -1):retry_counter;
                log("iOSRetryCreateLobX: Sleeping for "+num_of_sec+"s and retrying. Re-Try#"+retry_counter);
                try{
                    Thread.sleep(1000*num_of_sec);
                }catch (Exception te){}
                try{
                    rs = st.executeQuery();
                    log("iOSRetryCreateLobX: LobX read successfully in Re-Try#"+retry_counter);
                    return rs;
                }catch (SQLException se){
                    ret = se;
                    retry_counter++;
                }
        }
        throw ret;
    }
    /**
     * Writes one lob_<access id>.txt per id into lob_cache under codePath, skipping files that
     * already exist. Plain text and signature data are written as hex of their UTF-8 bytes, other
     * data as stored. On the web database a failed query is retried through iOSRetryCreateLobX; on
     * the app database it aborts. The folder is made with mkdir, so codePath must already exist.
     * Returns "S:" plus the folder.
     */
    public static String createLobXFile(String[] accessList) throws Exception{
        dbOperationReqd = true;
        log("OMFS:createLobXFile entered with access length - "+accessList.length);
        PreparedStatement st = null;
        ResultSet rs = null;
        String lobPath = codePath+"lob_cache";
        FileWriter fw=null;
        String param="";
        try{
            boolean isMAFDB = !(isNullOrEmpty(CSMDBUtil.state));
            if(!isMAFDB){
                log("OMFS:createLobXFile Obtaining htm5 db connection ");
                appsdb = getHTM5DbConnection();
            }
            File f = new File(lobPath);
            if(!f.exists()){
                f.mkdir();
            }
            log("OMFS:createLobXFile Preparing statement");
            st = appsdb.prepareStatement("SELECT ACCESS_ID,FILE_DATA,FILE_CONTENT_TYPE,USER_NAME FROM CSF_M_LOBS WHERE ACCESS_ID = ?");
            for(int i=0;i<accessList.length;i++){
                param = accessList[i];
                log("OMFS:createLobXFile Processing access Id - "+accessList[i]);
                st.setString(1, accessList[i]);
                log("OMFS:createLobXFile Processing Query");
                try{
                    rs = st.executeQuery();
                }catch (SQLException se){
                    log("OMFS:createLobXFile Exception while executing Query. "+se.getMessage());
                    if(isMAFDB){
                        throw se;
                    }
                    rs = iOSRetryCreateLobX(st);
                }
                
                while(rs.next()){
                    f = new File(lobPath+"/lob_"+rs.getString("ACCESS_ID")+".txt");
                    if(!f.exists()){
                        f.createNewFile();
                        fw = new FileWriter(f);
                        if(rs.getString("FILE_CONTENT_TYPE").equalsIgnoreCase("text/plain") || 
                           rs.getString("USER_NAME").equals("SIGNATURE")){
                            fw.write(CSMDeviceManager.byteArrayToHexString(rs.getString("FILE_DATA").getBytes("UTF-8")));
                        }
                        else{
                            fw.write(rs.getString("FILE_DATA"));
                        }
                        fw.close();
                        log("OMFS:createLobXFile Created lob cache file - "+f.getAbsolutePath());
                    }
                }
                rs.close();
            }
            return "S:"+lobPath;
        } catch(Exception e) {
            log("OMFS:Exception caught@createLobXFile: "+e.getMessage());
            log("OMFS:Exception caught@createLobXFile: Qry Param:|"+param+"|");
            return "E:"+e.getMessage();
        }
        finally{
            if(st != null)
                st.close();
            if(rs != null)
                rs.close();
            if(fw != null)
                fw.close();
        }
        
    }
 
    /**
     * Deletes lob_<id>.txt in the lob cache for each id; files that do not exist are skipped.
     */
    public static String deleteLobXFile(String[] accList) throws Exception{
        log("OMFS:deleteLobXFile invoked ");
        int i=0;
        try{
            for(;i<accList.length;i++){
                File f = new File(codePath+"lob_cache/lob_"+accList[i]+".txt");
                log("OMFS:deleteLobXFile Deleing lob cache file - "+f.getName());
                if(f.exists()){
                    f.delete();    
                }                   
            }
            return "S:";
        } catch(Exception e) {
            log("OMFS:deleteLobXFile Exception Caught -"+e.getMessage());
            return "E:"+e.getMessage();
        }
    }
    
    /**
     * Returns "I" or "U" for the location choice, then the database path and its size in bytes,
     * e.g. "I|/app/appsDB.db|409600". File.length gives 0 for a path that does not exist.
     */
    public static String getDBInfo(){
        String dbPath = (!isNullOrEmpty(CSMDBUtil.state)?(getChosenLocation()+"/appsDB.db"):getHTML5DBPath());
        return (forceInternal?"I":"U")+ "|"+dbPath+"|"+new File(dbPath).length();
    }
    
    /**
     * Size in bytes of appsDB.db in the chosen location, or 0 when it is absent.
     */
    public static long getDBSize(){
        return new File(getChosenLocation()+"/appsDB.db").length();
    }
    
    public static String vacuumDatabase() {
        log("OMFS:vacuumDatabase - called  @"+(new Date()));
        long oldS = getDBSize();
        log("OMFS:vacuumDatabase - before vacuum, DB Size:"+oldS);
        try{
        try{
            if(isNullOrEmpty(CSMDBUtil.state)){
               appsdb = getHTM5DbConnection();
            }
            if(appsdb == null || appsdb.isClosed()){
                log("OMFS:vacuumDatabase - database is not yet opened");
                return "E:Database is not yet opened";
            }
            Statement st = appsdb.createStatement();
            log("OMFS:vacuum execution result - "+st.execute("vacuum")+"@"+new Date());
            long newS = getDBSize();
            log("OMFS:vacuumDatabase - after vacuum, DB Size:"+newS+" reduction:"+(oldS-newS)+" bytes.");
            return "S:";
        } catch(Exception e) {
            log("OMFS:vacuumDatabase- Caught Exception: "+e.getMessage());
            return "E:Exception@1"+e.getMessage();
        }
        catch (Error e){          
            log("OMFS:vacuumDatabase- Caught Error: "+e.getMessage());
            return "E:Not Exception but Error:"+e.getMessage();
        }
    }
        catch(Exception e){
                log("OMFS:vacuumDatabase@2 - Caught Exception: "+e.getMessage());
                return "E:Exception@2"+e.getMessage();
            }
        
    }
    
    
    /**
     * Reachability check with a 30 second connect timeout. 200, 301 and 302 count as success; any
     * other code or an exception returns "F:Failure".
     */
    public static String checkNetworkConnectivity(String url){
        HttpURLConnection conn = null;
        try{
            if(!trustAllSSL){
                trustAllSSL = true;
                System.setProperty("https.protocols",HTTPSProtocols);
                System.setProperty("http.keepAlive", "false");
            }
            log("OMFS Connection TEST started for URL:\n"+url);
            URL link = new URL(url);
            conn = (HttpURLConnection) link.openConnection();   
            conn.setConnectTimeout(30000);
            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_OK:
                    return "S:Success";
            }
            log("OMFS Connection TEST result:"+conn.getResponseCode());
            return "F:Failure";
        }   
        catch(Exception e){
            log("OMFS Connection TEST Exception :"+e.getMessage());
            return "F:Failure";
        }
    }

    /**
     * Cancels any running timer and task first, so at most one schedule exists, and stops there
     * when ON is false. Otherwise a daemon timer fires after the interval and then every interval:
     * 15 minutes gives a delay and period of 900000 ms. A zero or negative interval makes Timer
     * reject the schedule, and the reply is "E:".
     */
    public static String scheduleAutoSync(boolean ON, int minutes){
        
        log("OMFS:scheduleAutoSync :Entered with ON-"+ON+"::interval-"+minutes);
        if(autoSyncTimer!=null){
            autoSyncTimer.cancel();
            autoSyncTimer = null;
        }
        if(autoSync!=null){
            autoSync.cancel();
            autoSync = null;
        }
        if(!ON){
            return "S:";
        }
        
        try{
            autoSync = new autoSyncTask(minutes);
            autoSyncTimer = new Timer(true);
            long delay = 60000 * minutes;
            autoSyncTimer.schedule(autoSync, delay, delay);
            nextScheduledDate = new Date(System.currentTimeMillis() + delay); 
            log("OMFS:scheduleAutoSync :Java Timer Initiated:@ "+new Date());
            return "S:"+minutes;
        }
        catch(Exception e){
            log("OMFS:scheduleAutoSync - Exception :"+e.getMessage());
            return "E:"+e.getMessage();
        }
    }

    public static String saveGCMClientId(String gcmId) {
        // Stores the push client id in the gcm marker under appDir on both platforms.
        return createTempFile(appDir + "/gcm", gcmId);
    }
    
    public static String getGCMClientId() {
        // Returns the first 500 characters of the marker, or null when it is missing, empty or
        // unreadable.
        try{
            File f = new File(appDir + "/gcm");
            if(!f.exists()){
                return null;
            }
            FileReader fr = new FileReader(f);
            char[] c = new char[500];
            int i = fr.read(c, 0, 500);
            fr.close();
            log("OMFS:getGCMClientId - returning value : "+ new String(c, 0, i));
            return new String(c, 0, i);
        }catch(Exception e){
            log("OMFS:getGCMClientId - Exception thrown -"+e.getMessage());
            return null;
        }
    }
    
    public static boolean hasLocalPageFilesDB(){
        // True only when the bundled page file resource exists and no page file database has been
        // downloaded in this process.
        try{
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream in = cl.getResourceAsStream(".adf/META-INF/MFS_PAGE_FILES");
            if(in!=null){
                log("OMFS:hasLocalPageFilesDB - Local Pagefile DB Found but serverDBDownloaded:"+serverPageFileAvailable);
                return !serverPageFileAvailable;
            }
        }catch(Exception e){
            log("OMFS:hasLocalPageFilesDB - Exception thrown -"+e.getMessage());
        }
        log("OMFS:hasLocalPageFilesDB - Need to Download Pagefile DB from server");
        return false;
    }
    
    public static String pageFileDownloadRequired(){
        return "S:"+(hasLocalPageFilesDB()?"N":"Y");
    }
    
    public static void callTimedJSCodeInternal(final String feature, final String api, final Object[] params, long delay){
        // Each call creates its own daemon Timer and runs the container call once after delay
        // milliseconds. Failures are printed only and never reach the caller.
        new Timer(true).schedule(new TimerTask(){
            public void run() {
                try{
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(feature, api, params);
                }
                catch(Exception e){
                    System.out.println("OMFS:CSMDBUTIL.callTimedJSCodeInternal: call to feature "+feature+"'s JS callback failed as "+e.getMessage());
                }
            }
            }, delay);
    }
    
    public static String getZippedPageFileFromDB(String fileName) throws Exception{
        
        // Unpacks a wrapper database. The first row's file_data blob from mfs_page_file_wrapper,
        // read with setupPass, is written to CSMPF.zip and then extracted to MFS_PAGE_FILES.db.
        // The connection is closed before extraction because every caller passes that same
        // MFS_PAGE_FILES.db, and extraction replaces it.
        log("OMFS:getZippedPageFileFromDB Entered with fileName :"+fileName+"@"+(new Date()));
        try{
            Connection c = new JDBCDataSource("jdbc:sqlite:"+fileName).getConnection(null, setupPass);
            Statement st = c.createStatement();
            st.execute("select file_data from mfs_page_file_wrapper");
            ResultSet rs = st.getResultSet();
            rs.next();
            byte[] b = rs.getBytes(1);
            c.close();
            File localFile = CSMDBUtil.createNewFile((isAndroid?appDir:deviceDir) + "/CSMPF.zip");
            FileOutputStream fop = new FileOutputStream(localFile);
            fop.write(b);
            fop.flush();
            fop.close();
            return unzipPageFile(localFile);
        }
        catch(Exception e){
            log("OMFS:getZippedPageFileFromDB Exception:"+e.getMessage());
            return "E:"+e.getMessage();
        }
    }
    
    public static String unzipPageFile(File in) throws Exception{
        
        // Extracts only the first zip entry, whatever its name, to MFS_PAGE_FILES.db and deletes
        // the zip afterwards. An archive with no entries returns "S:" without writing anything.
        log("OMFS:unzipPageFile Entered with file :"+in.getAbsolutePath()+" of size-"+in.length()+"@"+(new Date()));
        FileInputStream fis = null;
        ZipInputStream zipIs = null;
        ZipEntry zEntry = null;
        try {
            fis = new FileInputStream(in);
            zipIs = new ZipInputStream(new BufferedInputStream(fis));
            if((zEntry = zipIs.getNextEntry()) != null) {
                try{
                    byte[] tmp = new byte[4096];
                    FileOutputStream fos = null;
                    String opFilePath = (CSMDBUtil.isAndroid?CSMDBUtil.appDir:CSMDBUtil.deviceDir) + "/MFS_PAGE_FILES.db";
                    System.out.println("OMFS: Extracting file to "+opFilePath);
                    File f = CSMDBUtil.createNewFile(opFilePath);
                    fos = new FileOutputStream(opFilePath);
                    int size = 0;
                    while((size = zipIs.read(tmp)) != -1){
                        fos.write(tmp, 0 , size);
                    }
                    fos.flush();
                    fos.close();
                    log("OMFS:unzipPageFile Created Page file db with size(bytes) :"+f.length()+"@"+(new Date()));
                    in.delete();
                }catch(Exception ex){
                    System.out.println("OMFS: Exception@ unzipPageFile "+ex.getMessage());
                    return "E:"+ex.getMessage();
                }
            }
            zipIs.close();
        } catch(FileNotFoundException e) {
            System.out.println("OMFS: FileNotFoundException@ unzipPageFile "+e.getMessage());
                e.printStackTrace();
                return "E:"+e.getMessage();
        } catch(IOException e) {
            System.out.println("OMFS: IOException@ unzipPageFile "+e.getMessage());
                e.printStackTrace();
                return "E:"+e.getMessage();
        }
        return "S:";
    }
    
    public static String downloadPageFilesLob(String p_url, int size) throws Exception{
        // Downloads the page file database with GET, using the headers saved from the last sync,
        // into MFS_PAGE_FILES.db, reporting progress every 10000 bytes. Only 200, 301 and 302 are
        // read as data. The file is then opened with setupPass: a wrapper table means it gets
        // unpacked. A "file is encrypted" error retries via downloadPageFiles with queryId=35 in
        // place of 37, and any other error decrypts the file and returns "S:". Failures delete the
        // partial file.
        BufferedInputStream br = null;
        FileOutputStream fop = null;
        int batchSize = 10000;
        try{
            log("OMFS:downloadPageFilesLob called with url:"+p_url.substring(1, Math.min(p_url.length(), 150))+" :-: Size:"+size);
            callTimedJSCodeInternal("CSM", "downloadPFProgress", new Object[]{"Connecting to Server to download MFS modules", "-1"}, 0);
            URL link = new URL(p_url);
            HttpURLConnection conn = (HttpURLConnection) link.openConnection();   
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setConnectTimeout(10000);//10s;
            for (String header : httpHeaders.keySet()) {
                conn.setRequestProperty(header, httpHeaders.get(header));
            }
            log("OMFS downloadPageFilesLob establish connection@"+new Date());
            conn.connect();
            
            int respCode = conn.getResponseCode();
            log("OMFS downloadPageFilesLob gotResponseCode:"+respCode+"@"+new Date());
            switch (respCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    br = new BufferedInputStream(conn.getInputStream());
                    callTimedJSCodeInternal("CSM", "downloadPFProgress", new Object[]{"Initiating data transfer", "-1"}, 500);
                    int available = size;
                    System.out.println("OMFS: downloadPageFilesLob Available data-size: "+available);
                    File localFile = CSMDBUtil.createNewFile((isAndroid?appDir:deviceDir) + "/MFS_PAGE_FILES.db");
                    fop = new FileOutputStream(localFile);
                    int i = 0;
                    int callToJSReady = 0;
                    byte[] c = new byte[batchSize];
                    int written = 0;
                    while((i=br.read(c, 0, batchSize))!=-1){
                        fop.write(c,0,i);
                        written += i;
                        callToJSReady += i;
                        if(callToJSReady >= batchSize){
                            callToJSReady -= batchSize;
                            // Percent done is written/10.24/(available/1024). Example: 51200 of
                            // 102400 bytes gives 5000/100 = 50.0. An available size under 1024
                            // makes the divisor 0, and the value becomes Infinity.
                            callTimedJSCodeInternal("CSM", "downloadPFProgress", new Object[]{"Downloaded "+written/1024+"KB / "+available/1024+"KB", ""+(written/10.24/(available/1024))}, 500);
                        }
                        log("OMFS:downloadPageFilesLob:Written "+written+"/"+available+" \t callToJSReady:"+callToJSReady+" \t current batch processed:"+i);
                    }
					if(callToJSReady >= batchSize){
                        callTimedJSCodeInternal("CSM", "downloadPFProgress", new Object[]{"Downloaded "+written/1024+"KB / "+available/1024+"KB", ""+(written/10.24/(available/1024))}, 500);
                    }
                    // An empty body counts as failure; the catch below then deletes the empty
                    // file.
                    if (written == 0){
                        throw new Exception("No response received from server while downloading setup files.");
                    }
                    fop.flush();
                    br.close();
                    fop.close();
                    conn.disconnect();
                    log("OMFS:downloadPageFilesLob:Pagefile wrapper database download complete @"+new Date());
					// Set before validation, so hasLocalPageFilesDB already prefers this download.
					serverPageFileAvailable=true;
                    Connection pfCon = new JDBCDataSource("jdbc:sqlite:"+((CSMDBUtil.isAndroid?CSMDBUtil.appDir:CSMDBUtil.deviceDir) + "/MFS_PAGE_FILES.db")).getConnection(null, setupPass);
                    Statement st = pfCon.createStatement();
                    try{
                        st.execute("select 1 from MFS_PAGE_FILE_WRAPPER");
                        st.close();
                        pfCon.close();
                        log("OMFS:downloadPageFilesLob:Extracting Pagefile from wrapper database @"+new Date());
                        return getZippedPageFileFromDB((isAndroid?appDir:deviceDir)+"/MFS_PAGE_FILES.db");
                    }
                    catch(SQLException e){
                        if(e.getMessage().indexOf("file is encrypted")>0){
                            log("Servlet is missing patch with support for queryId 37. Fallback to old approach");
                            return downloadPageFiles(p_url.replaceAll("queryId=37", "queryId=35"));
                        }
                        log("OMFS:Old version of page file db since MFS_PAGE_FILE_WRAPPER not found:"+e.getMessage());
                        AdfmfJavaUtilities.decryptDatabase(pfCon);
                        return "S:";
                    }
                
                default:
                    conn.disconnect();
                    return "E: Download failed with respcode "+respCode;
                
            }
        }
        catch (Exception e){
            File localFile = new File((CSMDBUtil.isAndroid?CSMDBUtil.appDir:CSMDBUtil.deviceDir) + "/MFS_PAGE_FILES.db");
            if(localFile.exists()){
                localFile.delete();
            }
            log("OMFS:downloadPageFilesLob: java Exception ::"+e.getMessage());
            callTimedJSCodeInternal("CSM", "downloadPFProgress", new Object[]{"Setup files download failed with java exception : "+e.getMessage(), "-1"}, 500);
            return  "E:"+e.getMessage();
        }
        catch(java.lang.OutOfMemoryError e){
            File localFile = new File((CSMDBUtil.isAndroid?CSMDBUtil.appDir:CSMDBUtil.deviceDir) + "/MFS_PAGE_FILES.db");
            if(localFile.exists()){
                localFile.delete();
            }
            log("OMFS:downloadPageFilesLob: OutOfMemoryError ::"+e.getMessage());
            callTimedJSCodeInternal("CSM", "downloadPFProgress", new Object[]{"Setup files download failed with jvm OutofMemory error : "+e.getMessage(), "-1"}, 500);
            return  "E:"+e.getMessage();
        }finally{
        if(fop != null)
            fop.close();
        if(br != null)
            br.close();
        }
    }
    
    public static String downloadPageFiles (String p_url) throws Exception{
        // A "&size=" parameter switches to the binary form: "...&size=2048" calls
        // downloadPageFilesLob with the URL before it and 2048. Otherwise the body is text. A
        // first character other than S marks an error whose text follows one separator. A success
        // looks like "S:<size>:<hex>", and the hex is decoded into MFS_PAGE_FILES.db.
        int idx = p_url.indexOf("&size=");
        if(idx>=0){
			return downloadPageFilesLob(p_url.substring(0, idx), Integer.parseInt(p_url.substring(idx+6)));
		}
		
        BufferedReader br = null;
        FileOutputStream fop = null;
        int batchSize = 10000;
        try{
            log("OMFS:downloadPageFiles called with url:"+p_url.substring(1, Math.min(p_url.length(), 150)));
            callTimedJSCodeInternal("CSM", "downloadPFProgress", new Object[]{"Connecting to Server to download MFS modules", "-1"}, 0);
            br = new BufferedReader(new InputStreamReader(new URL(p_url).openStream(),"UTF-8"));
            callTimedJSCodeInternal("CSM", "downloadPFProgress", new Object[]{"Initiating data transfer", "-1"}, 500);
            // The loop that follows has an empty body and leaves in j the first character that is
            // not a newline, carriage return or space.
            int j=0;
            while((j=br.read()) == '\n' || j =='\r' || j == ' ');
            char ch = (char)j;
            StringBuffer avl = new StringBuffer();
            if(ch!='S'){
                ch = (char)br.read();
                avl = new StringBuffer();
                int i=0;
                while((i = br.read())!=-1){
                    avl.append((char)i);
                }
                log("OMFS:downloadPageFiles: MQ returned status "+ch+". Failed to Download from server. Error msg recvd:"+avl);
                callTimedJSCodeInternal("CSM", "downloadPFProgress", new Object[]{"Setup files download failed with servlet error : "+avl.toString(), "-1"}, 500);
                return "E:"+avl.toString();
            }
            // Skips the separator after S. Digits are then collected up to the next colon, and the
            // end of the stream before that colon throws.
            ch = (char)br.read();
            while((ch=(char)br.read())!=':'){
                if(ch==(char)-1) throw new Exception("Response ended before the size of the page files");
                avl.append(ch);
            }
            // Example: a body "S:4:0A1B" gives available 4 and hex "0A1B", which is written as two
            // bytes.
            int available = Integer.parseInt(avl.toString());
            System.out.println("OMFS: downloadPageFiles Available data-size: "+available);
            
            
            StringBuffer res = new StringBuffer();
            int i = 0;
            int callToJSReady = 0;
            char[] c = new char[batchSize];
            int written = 0;
            while((i=br.read(c, 0, batchSize))!=-1){
                res.append(new String(c, 0, i));
                written += i;
                callToJSReady += i;
				if(callToJSReady >= batchSize){
                    callToJSReady -= batchSize;
					callTimedJSCodeInternal("CSM", "downloadPFProgress", new Object[]{"Downloaded "+written/1024+"KB / "+available/1024+"KB", ""+(written/10.24/(available/1024))}, 500);
                }
                log("OMFS:downloadPageFiles:Written "+written+"/"+available+" \t callToJSReady:"+callToJSReady+" \t current batch processed:"+i);
            }
            if(callToJSReady >= batchSize){
                callTimedJSCodeInternal("CSM", "downloadPFProgress", new Object[]{"Downloaded "+written/1024+"KB / "+available/1024+"KB", ""+(written/10.24/(available/1024))}, 500);
            }
            br.close();
            // Trimming drops surrounding line breaks and blanks so they are not fed to the hex
            // decoder.
            String result = res.toString().trim();
            System.out.println("OMFS:downloadPageFiles:Received String size: "+result.length());
            File localFile = CSMDBUtil.createNewFile((isAndroid?appDir:deviceDir) + "/MFS_PAGE_FILES.db");
            fop = new FileOutputStream(localFile);
            fop.write(CSMDeviceManager.hexStringToByteArray(result));
            fop.flush();
            fop.close();
            serverPageFileAvailable=true;
            Connection pfCon = new JDBCDataSource("jdbc:sqlite:"+((CSMDBUtil.isAndroid?CSMDBUtil.appDir:CSMDBUtil.deviceDir) + "/MFS_PAGE_FILES.db")).getConnection(null, setupPass);
            Statement st = pfCon.createStatement();
            try{
                st.execute("select 1 from MFS_PAGE_FILE_WRAPPER");
                st.close();
                pfCon.close();
                return getZippedPageFileFromDB((isAndroid?appDir:deviceDir)+"/MFS_PAGE_FILES.db");
            }
            catch(SQLException e){
                log("OMFS:Old version of page file db since MFS_PAGE_FILE_WRAPPER not found:"+e.getMessage());
                AdfmfJavaUtilities.decryptDatabase(pfCon);
                return "S:";
            }
            
        }
        catch (Exception e){
            File localFile = new File((CSMDBUtil.isAndroid?CSMDBUtil.appDir:CSMDBUtil.deviceDir) + "/MFS_PAGE_FILES.db");
            if(localFile.exists()){
                localFile.delete();
            }
            log("OMFS:downloadPageFiles: java Exception ::"+e.getMessage());
            callTimedJSCodeInternal("CSM", "downloadPFProgress", new Object[]{"Setup files download failed with java exception : "+e.getMessage(), "-1"}, 500);
            return  "E:"+e.getMessage();
        }
        catch(java.lang.OutOfMemoryError e){
            File localFile = new File((CSMDBUtil.isAndroid?CSMDBUtil.appDir:CSMDBUtil.deviceDir) + "/MFS_PAGE_FILES.db");
            if(localFile.exists()){
                localFile.delete();
            }
            log("OMFS:downloadPageFiles: OutOfMemoryError ::"+e.getMessage());
            callTimedJSCodeInternal("CSM", "downloadPFProgress", new Object[]{"Setup files download failed with jvm OutofMemory error : "+e.getMessage(), "-1"}, 500);
            return  "E:"+e.getMessage();
        }finally{
        if(fop != null)
            fop.close();
        if(br != null)
            br.close();
        }
    }
    
    public static String getQueryParam(String qStr, String param){
        // Returns the value of the first pair whose key matches, or null when none does:
        // "a=1&queryId=11" with "queryId" gives "11". A matching key without "=" throws
        // ArrayIndexOutOfBoundsException, and a value containing "=" is cut at it.
        String[] params = qStr.split("&");
        for (String xy : params) {
            String[] ab = xy.split("=");
            if(ab[0].equals(param)){
                return ab[1];
            }
        }
        return null;
    }
    
    public static File unzipData(InputStream in, String opFilePath) throws Exception{
        // Extracts only the first entry of the stream to opFilePath, reading entry names as UTF-8,
        // and returns that file. Returns null when the archive has no entries. Each failure is
        // rethrown as a plain Exception whose message names the step.
        log("OMFS:unzipData Entered @"+(new Date()));
        ZipInputStream zipIs = null;
        ZipEntry zEntry = null;
        File f = null;
        try {
            zipIs = new ZipInputStream(new BufferedInputStream(in), CSET);
            if((zEntry = zipIs.getNextEntry()) != null) {
                try{
                    byte[] tmp = new byte[4096];
                    System.out.println("OMFS: Extracting data to "+opFilePath);
                    FileOutputStream fos = new FileOutputStream(f = new File(opFilePath));
                    int size = 0;
                    while((size = zipIs.read(tmp)) != -1){
                        fos.write(tmp, 0 , size);
                    }
                    fos.flush();
                    fos.close();
                    log("OMFS:unzipData extracted data file of size(bytes) :"+f.length()+"@"+(new Date()));
                }catch(Exception ex){
                    throw new Exception("OMFS: Exception@ unzipData "+ex.getMessage());
                }
            }
            zipIs.close();
        } catch(FileNotFoundException e) {
            throw new Exception("OMFS: FileNotFoundException@ unzipData "+e.getMessage());
        } catch(IOException e) {
            throw new Exception("OMFS: IOException@ unzipPageFile "+e.getMessage());
        }
        return f;
    }
    
    public static void zipPostQueryString(OutputStream out, String qStr) throws Exception{
        // Writes qStr as UTF-8 into a single zip entry named syncdata. Closing the zip stream also
        // closes out, which ends the request body when out is a connection stream.
        log("OMFS:zipPostQueryString Entered @"+(new Date()));
        
        try{
            ZipOutputStream zos = new ZipOutputStream(out, CSET);
            InputStream is = new ByteArrayInputStream(qStr.getBytes(CSET));
            zos.putNextEntry(new ZipEntry("syncdata"));
            byte[] buffer = new byte[4096];
            int length = 0;
            while ((length = is.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
            zos.closeEntry();
            is.close();
            zos.close();
        } catch(IOException e) {
            throw new Exception("OMFS: IOException@ zipPostQueryString "+e.getMessage());
        }
        log("OMFS:zipPostQueryString Leaving @"+(new Date()));
    }
    
    public static File createNewFile(String fileName) throws Exception{
        // Always starts from an empty file, deleting any existing one first. The parent folder
        // must exist, otherwise createNewFile throws IOException.
        File f = new File(fileName);
        if(f.exists()){
            f.delete();
        }
        f.createNewFile();
        return f;
    }
    
    public static String connectToServer(String p_url, String queryStr, String[][] headers, String postDataFileURI, boolean debug)  throws Exception{
        // Posts sync data and stores the reply under codePath. The post data is read from a file
        // when postDataFileURI starts with "/", and that file is deleted. Otherwise the argument
        // itself is the data, or queryStr when it is null. Headers are sent and remembered for
        // page file downloads. Replies 200, 301 and 302 are saved to syncData<millis>, and the
        // result is "200:" plus that name. Other codes return "<code>:"; exceptions and errors
        // return "0:" with the class name and message.
        HttpURLConnection conn = null;
        String qStr = queryStr;
        String l_url = p_url;
        String fileName = "syncData"+System.currentTimeMillis();
        Exception exception = null;
        if(!trustAllSSL){
            trustAllSSL = true;
            System.setProperty("https.protocols",HTTPSProtocols);
            System.setProperty("http.keepAlive", "false");
        }
        try {
            if(postDataFileURI!=null){
                if(postDataFileURI.charAt(0)=='/'){
                    if(debug) 
                        log("postDataFileURI:"+postDataFileURI);
                    File f = new File(postDataFileURI);
                    if(debug) 
                        log("Reading Post data from file:"+f.getAbsolutePath()+":"+f.exists());
                    FileReader fr = new FileReader(f);
                    char[] c = new char[1024];
                    int read = 0;
                    qStr = "";
                    StringBuffer sbr = new StringBuffer();
                    while((read = fr.read(c,0,1024))!=-1){
                        sbr.append(new String(c, 0, read));
                    }
                    if(debug) 
                        log("after   while loop : sbr.length is: " + sbr.length());
                    qStr = sbr.toString();
                    fr.close();
                    f.delete();
                } 
                else{
                    if(debug)
                        log("postDataFileURI contains data and not fileURI");
                    qStr = postDataFileURI;
                }
            }
            
            // Only the first 25 characters are searched for queryId. A body over 1024 characters
            // with queryId 11 is zipped, and the URL gains "?queryId=3", or "&queryId=3" when it
            // already has a query.
            String queryId = isNullOrEmpty(qStr)?"-1":getQueryParam(qStr.substring(0, Math.min(qStr.length(), 25)),"queryId");
            boolean uploadAsZip = (!isNullOrEmpty(qStr) && qStr.length()>1024 && "11".equals(queryId)) ? true:false;
            if(uploadAsZip){
                l_url += (l_url.lastIndexOf("?")>=0?"&":"?")+"queryId=3";
            }
            if(debug)
                log("OMFS connectToServer started for URL:"+l_url+"\n@"+(new Date()));
            URL link = new URL(l_url);
            conn = (HttpURLConnection) link.openConnection();   
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(10000);//10s;
            for(int i=0; i<headers.length; i++){
                log("Adding request header:"+headers[i][0]);
                conn.setRequestProperty(headers[i][0], headers[i][1]);
                httpHeaders.put(headers[i][0], headers[i][1]);
            }
            if(qStr!=null && !"".equals(qStr)){
                if(debug)
                    log("Posting queryString of length:"+qStr.length());
                if(uploadAsZip) {
                    //Zip outgoing data
                    conn.setRequestProperty("Content-type", "multipart/form-data"); 
                    // When debug is on, the same zip is also saved to upSyncData.zip under
                    // deviceDir.
                    zipPostQueryString(conn.getOutputStream(), qStr);
                    if(debug)
                        zipPostQueryString(new FileOutputStream(CSMDBUtil.createNewFile(CSMDBUtil.deviceDir+"/upSyncData.zip")), qStr);
                }
                else{
                    // writeBytes sends only the low byte of each character.
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.writeBytes(qStr);
                    wr.flush();
                    wr.close();
                }
            }
            if(debug)
                log("OMFS connectToServer establish connection");
            int respCode = conn.getResponseCode();
            if(debug)
                log("OMFS connectToServer gotResponseCode:"+respCode+"@"+(new Date()));
            switch (respCode) {
                case HttpURLConnection.HTTP_OK :
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    String cType = conn.getContentType();                           
                    System.out.println("OMFS connectToServer: received Content type:"+cType);
                    File f = new File(codePath);
                    if(!f.exists()){
                        f.mkdirs();
                    }
                    f = CSMDBUtil.createNewFile(codePath+fileName);
                    // A content type containing "octet" marks a zipped reply, which is unzipped
                    // into the same file. Other replies are copied line by line with the line
                    // breaks dropped.
                    if(cType.indexOf("octet")>=0){
                        if(debug)
                            log("OMFS connectToServer: Extract Zipped data");
                        f = unzipData(conn.getInputStream(), codePath+fileName);
                    } else {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(),CSET.name()));
                        FileWriter fw = new FileWriter(f);
                        String line = null;
                        while((line = in.readLine())!=null){
                            fw.write(line);
                        }
                        in.close();
                        fw.flush();
                        fw.close();
                    }
                    conn.disconnect();
                    if(debug)
                        log("OMFS connectToServer response written to "+f.getAbsolutePath()+"@"+(new Date()));
                    break;
    
                default:
                    conn.disconnect();
                    return respCode+":";
            }
        }catch (ConnectException | UnknownHostException | SocketTimeoutException e){
            exception = e;
        }catch (Exception e){
            exception = e;
        }catch (Error e){
            log("In connectToServer: got error ::"+e.getMessage());
            exception = new Exception(e.getMessage());
        }
        if (exception == null){
            return "200:"+fileName;    
        }
        String str = exception.getClass().getName() +"-"+ exception.getMessage();
        log("OMFS connectToServer returning 0 because of "+ str);
        return "0:"+str;
    }
    /**
    This returns two values string as result.
    If error the first value is error message and second one will be error object with message property for more information
     */
    public static String quickSelectNV(String query, String[] bindArgs, boolean debug) throws Exception{
        // Builds a JavaScript object from a query whose first column is the key and second column
        // the value, encoded as in executeSql. Example: rows (A, x) and (B, NULL) give
        // "S:{"A":unescape(atob("eA==")),"B":null}". Statements without "select" are rejected.
        // Errors return "E:{message:...};" and memory exhaustion returns "O:".
        ResultSet c = null;
        boolean Qry = false;
        String log = "";
        String str="";
        PreparedStatement st = null;
        try {
            dbOperationReqd = true;
            log = "BindArgs-"+ (bindArgs!=null? (""+bindArgs.length) : "null");
            st = appsdb.prepareStatement(query);
            Qry = (query.toLowerCase().indexOf("select") >= 0);
            if(!Qry){
                throw new Exception("This quickSelect api supports only SELECT sqls");
            }
            if (bindArgs != null && bindArgs.length > 0) {
                for (int i = 0; i < bindArgs.length; i++) {
                    if (bindArgs[i] == null) 
                        st.setNull(i + 1, Types.NULL);
                    else 
                        st.setString(i + 1, bindArgs[i]);
                }
            }
            c = st.executeQuery();
            str += "{";
            while(c.next()){
                if (!c.isFirst()) str += ",";
                str += ("\""+c.getString(1)+"\"");
                String colV = escapeNonAscii(c.getString(2));
                String temp = (colV == null) ? null :Base64.getEncoder().encodeToString(colV.getBytes());
                str += (temp==null)?":null" : (":unescape(atob(\""+temp+"\"))");
            }
            str +="}";
            return "S:"+str;
        }catch(Exception e){
            log("quickSelectNV Exception ::"+e.getMessage());
            log("quickSelectNV Exception recvd For Query ::"+query);
            return  "E:{message:\""+translateData(e.getMessage())+"\"};";
        }catch(OutOfMemoryError e){
            log("OutOfMemoryError ::"+e.getMessage());
            log("OutOfMemoryError for Query ::"+query);
            return  "O:{message:\""+translateData(e.getMessage())+"\"};";
        }finally{
            if(st != null)
                st.close();
            if(c != null)
                c.close();
        }
    }

    public static void startCapturingLocation(int timeout) {
        // Runs a location update request in the web layer at once and then every timeout seconds.
        // A timeout of 0 or less makes scheduleAtFixedRate throw IllegalArgumentException to the
        // caller.
        if(locationScheduler != null)
            locationScheduler.shutdownNow();   // a new call replaces the running location timer
        ScheduledExecutorService scheduler = locationScheduler = Executors.newScheduledThreadPool(1);
        Runnable r = new Runnable() {
            public void run() {
                log("LOC Trigger time ::"+ (new SimpleDateFormat("mm:ss").format(new Date())));
                callTimedJSCodeInternal("CSM", "updateLocation", new Object[]{}, 0);
            }
        };
        scheduler.scheduleAtFixedRate(r, 0, timeout, TimeUnit.SECONDS);
    }
    
    public static String escapeAndEncode(String inp){
        // Encodes a value for the sync XML. First > < & % become the escapes \gt; \lt; \amp; \pc;,
        // then the string is URL-encoded. URLEncoder's output is adjusted to use %20 for spaces
        // and to leave ! ' ( ) ~ literal, as JavaScript's encodeURIComponent does. Example: "a<b
        // c" becomes "a\lt;b c", then "a%5Clt%3Bb%20c". A null input comes back as null.
        String result = null;
        
        try{
            result = inp.replace(">", "\\gt;")
                        .replace("<", "\\lt;")
                        .replace("&", "\\amp;")
                        .replace("%", "\\pc;")
                        .replaceAll("\u00d7", "%u00D7")
                        .replaceAll("\u00f7", "%u00F7");
            result = URLEncoder.encode(result,"UTF-8")
            .replaceAll("\\+", "%20")
            .replaceAll("\\%21", "!")
            .replaceAll("\\%27", "'")
            .replaceAll("\\%28", "(")
            .replaceAll("\\%29", ")")
            .replaceAll("\\%7E", "~");
        }catch(Exception e){
            result = inp;
        }
        return result;
    }
    public static String prepareSyncData(String[] pfx, String[] sqls) throws Exception{
        // Builds the upload XML. Each sql is preceded by its pfx entry and followed by
        // "</DATA></PIV>", and "</SYNC_DATA>" ends the document. Each statement may return at most
        // one row; a second row throws the duplicate access id error. Every non-empty column
        // becomes <COLUMN>value</COLUMN> after escapeAndEncode. The text goes to syncdata in the
        // attachment cache, and the reply is "S:" plus that path.
        ResultSet c = null;
        String query = "";
        PreparedStatement st = null;
        try {
            String str="";
			for(int item=0; item<sqls.length; item++) {
				query = sqls[item];
				st = appsdb.prepareStatement(query);
				str+=pfx[item];
				c = st.executeQuery();
				ResultSetMetaData rsmd = c.getMetaData();
				int rowCount=0;
				while(c.next())
				{
					if(++rowCount == 2)
						throw new Exception("Duplicate access id found for sql:"+query);
					for(int i=0;i<rsmd.getColumnCount();i++)
					{
						String colName = rsmd.getColumnName(i+1);
						String data = escapeAndEncode(c.getString(i+1));
						if(!isNullOrEmpty(data))
							str += ("<"+colName+">"+data+"</"+colName+">");
					}
				}
				str+="</DATA></PIV>";
				c.close();
		     }
            return(createTempFile(CSMDeviceManager.attCacheLocation+"/syncdata", str+"</SYNC_DATA>")+CSMDeviceManager.attCacheLocation+"/syncdata");
        }catch(Exception e){
            log("prepareSyncData Exception ::"+e.getMessage());
            log("prepareSyncData Query ::"+query);
            return  "E:"+e.getMessage();
        }catch(OutOfMemoryError e){
            System.out.println("prepareSyncData:OutOfMemoryError ::"+e.getMessage());
            System.out.println("prepareSyncData: Query ::"+query);
            return  "E:OutOfMemory Error: "+e.getMessage();
        }finally{
            if(st != null)
                st.close();
            if(c != null)
                c.close();
        }
    }
    
    public static String getConfig() {
        // Renders all loaded properties as a JSON-style object, in the Properties enumeration
        // order, with values inserted as they are. Example: keys a=1 and b=2 give
        // "S:{"a":"1","b":"2"}".
        try {
           Enumeration e = configuration.propertyNames();
           
           String key, s = "{";
           int i=0;
           while(e.hasMoreElements()) {
               key = e.nextElement().toString();
               s+=((i++==0?"":",")+"\""+key+"\":\""+configuration.getProperty(key)+"\"");
           }
           return "S:"+s+"}";
        }
        catch(Exception e){
            return "E:"+e.getMessage();
        }
    }
    
    public static void getConfigProps() {
        // Loads csmconfig.properties from the bundled resources as UTF-8 into configuration. A
        // missing file or read error is printed, and lookups then fall back to null.
        BufferedReader br = null; 
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream is = cl.getResourceAsStream(".adf/META-INF/csmconfig.properties");
            if(is==null){
                System.out.println("CSM Configuration file csmconfig.properties is missing !");
                return;
            }
            br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            configuration.load(br);
        } catch (Exception e) {
            System.err.println("Exception in getConfigProps: " + e.getMessage());
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (Exception e) {
                System.err.println("Exception in getConfigProps finally: " + e.getMessage());
            }
        }
        
    }
    /**
     * %02d pads to two digits, so 5 gives "05".
     */
    private static String twoChField(int i){ 
        return String.format("%02d", i);
    }
    /**
     * Formats as yyyy-MM-dd HH:mm:ss, adding 1 to the month because Calendar months start at 0.
     */
    private static String formattedCalendarDate(Calendar cal){
        return cal.get(Calendar.YEAR) + "-" + twoChField(cal.get(Calendar.MONTH)+1) + "-" + twoChField(cal.get(Calendar.DAY_OF_MONTH)) + " " +
                                twoChField(cal.get(Calendar.HOUR_OF_DAY))  + ":" + twoChField(cal.get(Calendar.MINUTE)) + ":" + twoChField(cal.get(Calendar.SECOND));
    }
    /**
     * Reads "yyyy-MM-dd HH:mm:ss" as wall time in fromTimeZone and prints the same instant in
     * toTimeZone. Null zones mean the default zone, and a null date means now. Example: 12:00:00
     * in UTC becomes 14:00:00 in GMT+02:00. More than six numeric tokens throw, and fewer leave
     * the missing fields 0.
     */
    public static String convertTimeZone(String date, String fromTimeZone, String toTimeZone) throws Exception{
        if(fromTimeZone == null){
            fromTimeZone = TimeZone.getDefault().getID();
        }
        if(toTimeZone == null){
            toTimeZone = TimeZone.getDefault().getID();
        }
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(fromTimeZone));
        if(date!=null) {
            StringTokenizer st = new StringTokenizer(date, "- :");
            int[] params = new int[6];
            int i=0;
            while(st.hasMoreTokens()){
                params[i++]=Integer.parseInt(st.nextToken());
            }
        
            cal.set(params[0], params[1]-1, params[2], params[3], params[4], params[5]);
            // The result is discarded, but reading the fields makes the calendar compute its time
            // in the original zone. The following setTimeZone therefore converts that instant
            // instead of reinterpreting the fields in the new zone.
            formattedCalendarDate(cal);
        }
        cal.setTimeZone(TimeZone.getTimeZone(toTimeZone));
        return (formattedCalendarDate(cal));
    }
    
    /**
     * Connection test with an optional "host:port" proxy: "myproxy:8080" sets host myproxy and
     * port 8080, and text without a colon sets only the host. Proxy, protocol, keep-alive and
     * redirect settings are JVM-wide, so they stay in force for every later connection. The body
     * is read and logged line by line, and a readable status text is returned instead of a
     * prefixed code.
     */
    public static String connectToServerNew (String hostURL,String proxydetails)  throws Exception 
        {
        System.setProperty("https.protocols",HTTPSProtocols);
        System.setProperty("http.keepAlive", "false");
        try
            {
        
            logTestConnection("OMFS connectToServerNew started for URL:"+hostURL+"::proxydetails is:"+proxydetails+"\n@"+(new Date()));
            URL link = new URL(hostURL);
            HttpURLConnection conn=null;
            boolean isHTTPS=false;
            if(hostURL.startsWith("https")){
                isHTTPS=true;
            }
            if(isHTTPS){
                if(!isNullOrEmpty(proxydetails)){
                    System.setProperty("https.proxySet","true");
                    int portInd = proxydetails.lastIndexOf(":");
                    if (portInd > 0)
                    {
                        System.setProperty("https.proxyHost", proxydetails.substring(0,portInd));
                        System.setProperty("https.proxyPort", proxydetails.substring(portInd+1));
                    }
                    else
                        System.setProperty("https.proxyHost", proxydetails);
                }
                conn = (HttpsURLConnection) link.openConnection();   
            }
            else{
                if(!isNullOrEmpty(proxydetails)){
                    System.setProperty("http.proxySet","true");
                    int portInd = proxydetails.lastIndexOf(":");
                    if (portInd > 0)
                    {
                        System.setProperty("http.proxyHost", proxydetails.substring(0,portInd));
                        System.setProperty("http.proxyPort", proxydetails.substring(portInd+1));
                    }
                    else
                        System.setProperty("http.proxyHost", proxydetails);
                }
                conn = (HttpURLConnection)link.openConnection();
            }
            boolean connRedirect = HttpURLConnection.getFollowRedirects();
            boolean connInsRedirect = conn.getInstanceFollowRedirects();
            logTestConnection("connRedirect is::"+connRedirect);
            logTestConnection("connInsRedirect is::"+connInsRedirect);
            conn.setInstanceFollowRedirects( true );
            HttpURLConnection.setFollowRedirects(true);
            conn.setDoOutput(true);
            int timeout = 10;
            conn.setUseCaches(false);
            conn.setConnectTimeout(timeout*1000);//10s;
            conn.setRequestProperty("User-Agent","Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded;  charset:UTF-8");
            
            logTestConnection("OMFS connectToServerNew establish connection");
            int respCode = conn.getResponseCode();
            logTestConnection("OMFS connectToServerNew gotResponseCode:"+respCode+"@"+(new Date()));
            switch (respCode) {
                case HttpURLConnection.HTTP_OK :
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    String newUrl = conn.getHeaderField("Location");
                    logTestConnection("new redirected url is:"+newUrl);
                    String cType = conn.getContentType();
                    logTestConnection("OMFS connectToServerNew: received Content type:"+cType);
            
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        logTestConnection("Received " + line);
                    }
                    conn.disconnect();
            
                    log("Successfully connected with the response code:"+respCode);
                    return "Successfully connected with the response code:"+respCode;
                default:
                    conn.disconnect();
                    return "Faield with response code:"+respCode;
        }
        } catch (Exception e)
            {
                logTestConnection("Got Exception ::"+e.getMessage());
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();
                log("Got Exception ::"+exceptionAsString);
                return "Failed with exception:"+e.getMessage();
            }catch (Error e){          
                logTestConnection("Got Error ::"); 
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();
                log("Got Error ::"+exceptionAsString);
                return "Failed with error:"+e.getMessage();
            }
        
        }
    /**
     * Console-only logging with the same timestamp format as log, printed whether or not debugMode
     * is on.
     */
    public static void logTestConnection(String msg) {
        String mesg = "[Java]["+logDF.format(new Date())+"] "+msg;
        System.out.println(mesg);
        
    }
    
    /**
     * Formats a "yyyy-MM-dd HH:mm:ss" string, or the current time when it is null. The DateFormat
     * style constant is used for both date and time, from 0 for FULL to 3 for SHORT, in the
     * default locale. Appends " ;" and the locale, e.g. " ;en_US".
     */
    public static String localeDate(String inpDateStr,int shortMedLong) throws Exception{ 
        Date date = new Date();
        if (inpDateStr != null)
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(inpDateStr);
        DateFormat f = DateFormat.getDateTimeInstance(shortMedLong,shortMedLong, Locale.getDefault());
        return f.format(date)+" ;"+Locale.getDefault();
    }
    
    
    /**
     * @return the application database connection
     */
    public static Connection getConnection() {
        // Returns the shared connection without opening it; it is null until a method that assigns
        // appsdb has run.
        return appsdb;
    }

    public static void setServerURL(String url){
        serverURL = url;
    }
}
