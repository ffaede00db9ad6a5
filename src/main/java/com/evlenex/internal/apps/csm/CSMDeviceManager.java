/*
 * Manages attachment files in a local att_cache folder and hands them to the device through the
 * platform's DeviceManager. Content arrives as hex, Base64 or plain text. The writer methods
 * resolve each name through attCacheFile and write the bytes, and displayFile turns the resulting
 * path into a file URL for the device viewer. loadAndDisplayFile also records each file in
 * fileCache under its numeric access id for getFromFileCache, and clearAttachmentCache empties
 * both the folder and that map. Most public entry points reply with strings starting S: or E:,
 * while createB64File, loadAndDisplayFile, displayFile, getFileData and getMimeType throw instead.
 */
package com.evlenex.internal.apps.csm;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.FileNameMap;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.Utility;

import java.util.Base64;

public class CSMDeviceManager {
    /**
     * Drops the first nine characters of the directory string CSMDBUtil returns.
     */
    public static String downloadDir =
            CSMDBUtil.getDownloadDir().substring(9);
    private static String appDir = AdfmfJavaUtilities.getDirectoryPathRoot(1);
    public static String deviceDir = AdfmfJavaUtilities.getDirectoryPathRoot(2);
    private static boolean isAndroid = (Utility.getOSFamily() == 1);
    /**
     * The cache goes under deviceDir when getOSFamily() returned 1 and under appDir otherwise.
     */
    public static String attCacheLocation = (isAndroid ? deviceDir : appDir) + "/att_cache";
    static {
        File localFile = new File(attCacheLocation);
        if (!localFile.exists()) {
         localFile.mkdirs();
        }   
    }

    /**
     * Uppercase digit table indexed by a nibble value from 0 to 15.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Keys are BigInteger values parsed from access ids, so "007" and "7" share an entry. Entries
     * are added only by loadAndDisplayFile and are dropped all at once by clearAttachmentCache.
     */
    private static HashMap fileCache = new HashMap();

    /**
     * Resolves both paths canonically and throws for any name that lands outside the cache folder,
     * such as "../x.txt". It also throws for ".", which resolves to the folder itself and so lacks
     * the trailing separator. The File returned is built from the unresolved name.
     */
    private static File attCacheFile(String name) throws IOException {
        File base = new File(attCacheLocation).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return new File(attCacheLocation + "/" + name);
    }

    public static File getFromFileCache(String accessId) {
        // A non-numeric id throws NumberFormatException here; an unknown numeric id gives null.
        BigInteger key = new BigInteger(accessId);
        if (fileCache.containsKey(key)) {
            return (File) fileCache.get(key);
        }
        return null;
    }
    /**
     * Two characters make one byte, high nibble first, so "0A1f" gives 0x0A and 0x1F. An
     * odd-length string throws an index exception on its last character.
     */
    public static byte[] hexStringToByteArray(String hexString) {
        int len = hexString.length();
        byte[] data= new byte [len/2];
        for(int i = 0; i < len; i+=2) {
            data[i/2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                                  + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }
    public static String byteArrayToHexString(byte[] bytes) {
        System.out.println("OMFS:CSMDeviceManager.byteArrayToHexString converting byte array of length:"+ bytes.length);
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF stops sign extension: byte -1 becomes 255 and is written as "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    /**
     * Reads at most maxFileSize bytes, so a larger file is cut to its first maxFileSize bytes, and
     * a buffer of that size is allocated even for small files. Text mode decodes with the platform
     * default charset.
     */
    public static String getFileData(String fileName, int maxFileSize, boolean asHexBinary) throws Exception {
        FileInputStream fin = null;
        try {
            byte fileBytes[] = new byte[maxFileSize];
            File f = new File(fileName);
            if (f.exists()) {
                fin = new FileInputStream(f);
                // readNBytes keeps reading until maxFileSize bytes or end of file, so n is the
                // real count and only that many bytes are converted.
                int n = fin.readNBytes(fileBytes, 0, maxFileSize);
                return (asHexBinary ? byteArrayToHexString(Arrays.copyOf(fileBytes, n)) : new String(fileBytes, 0, n));
            } else {
                throw new Exception("File " + fileName +" is not found.");
            }
        } catch (Exception e) {
            System.out.println("OMFS:CSMDeviceManager.getFileData got an exception:"+e.getMessage());
            // Rethrown after logging; the finally block still closes the stream.
            throw e;
        } finally {
            if (fin != null) {
                fin.close();
            }
        }
        
    }
    
    public static String clearAttachmentCache() {
        // Clearing the attachment cache
        try {
            File f = new File(attCacheLocation);
            if (f.exists()) {
                File[] files = f.listFiles();
                // Only entries directly inside the folder are deleted; File.delete does not remove
                // a subfolder that still has contents.
                for (int i = 0; i < files.length; i++) {
                    if (files[i].exists()) {
                       System.out.println("OMFS:clearAttachmentCache:Deleted "+files[i].getName());
                        files[i].delete();
                    }
                }
            }
            // A new empty map drops every access id, so getFromFileCache returns null until files
            // are loaded again.
            fileCache = new HashMap();
            return "S:";
        } catch (Exception e) {
            System.out.println("OMFS:Exception caught@clearAttachmentCache: "+e.getMessage());
            return "E:"+e.getMessage();
        }
    }
    
    public static String deleteFilesFromCache(String[] completeFileName) {
        try {
            File f = null;
            for (int i=0; i<completeFileName.length;i++ ) {
                System.out.println("OMFS:deleteFilesFromCache : deleted "+completeFileName[i]);
                String fileName = completeFileName[i].startsWith("file://") ? completeFileName[i].substring(7) :
                completeFileName[i];
                f = new File(fileName.replaceAll("%20", " "));
                if (f.exists()) {
                    f.delete();
                }
            }
            return "S:";
        } catch (Exception ex) {
            System.out.println("OMFS:Exception caught@CSMDeviceManager.deleteFilesFromCache: " +ex.getMessage());
            return "E:"+ex.getMessage();
        }
    }
        
     public static String createFile(String folder, String fileName, String data, boolean isB64) throws Exception {
         try {
         System.out.println("OMFS:createFile Entered with "+fileName+"::"+data.length()+"::"+isB64);        
         String csmFileName =  fileName;
         // The name goes through attCacheFile first, so a name leaving the cache folder ends in
         // the E: reply.
         File localFile = CSMDBUtil.createNewFile(attCacheFile(csmFileName).getPath());
         System.out.println("OMFS:createFile localFile path : "+ localFile.getPath());
         byte[] decodedBytes = null;
            Base64.Decoder decoder = Base64.getMimeDecoder();
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet;
            // plain text is encoded with CSMDBUtil.CSET.
            decodedBytes = isB64 ? decoder.decode(data) : data.getBytes(CSMDBUtil.CSET); 
            System.out.println("OMFS:createFile Calling file write routine -"+new java.util.Date());
            FileOutputStream fop = new FileOutputStream(localFile);
            fop.write(decodedBytes);
            fop.flush();
            fop.close();
       
        return "S:"+localFile.getAbsolutePath();
         } catch (Exception e) {
             System.out.println("OMFS:Exception caught@CSMDeviceManager.createFile: "+e.getMessage());
             return "E:" + e.getMessage();
         }
         }
     
    /**
     * Replaces any existing cache file of that name. Decode and write errors propagate to the
     * caller; launchCamera and createAndDisplayB64File turn them into E: replies.
     */
    public static File createB64File(String fileName, String b64Data) throws Exception {
       
        System.out.println("OMFS:createB64File Entered with "+fileName+"::"+b64Data.length());        
        File localFile = attCacheFile(fileName);
        System.out.println("OMFS:createB64File localFile path : "+ localFile.getPath());
        if (localFile.exists()) {
            localFile.delete();
        }
        System.out.println("OMFS:createB64File Calling base64 conversion routine -"+new java.util.Date());
        Base64.Decoder decoder = Base64.getMimeDecoder();
        byte[] decodedBytes = decoder.decode(b64Data); 
        System.out.println("OMFS:createB64File Calling file write routine -"+new java.util.Date());
        localFile.createNewFile();
        FileOutputStream fop = new FileOutputStream(localFile);
        fop.write(decodedBytes);
        fop.flush();
        fop.close();
        return localFile;
        }
    
    public static String createAndDisplayB64File(String fileName, String b64Data) throws Exception {
        try {
            System.out.println("OMFS:createAndDisplayFile Entered with "+fileName);
            File localFile = createB64File(fileName, b64Data);
                System.out.println("OMFS:createAndDisplayFile Proceed to display file -"+new Date());
                displayFile( localFile, fileName);
                return "S:";
            } catch (Exception e) {
                System.out.println("OMFS:Exception caught@CSMDeviceManager.createAndDisplayFile: " + e.getMessage());
                return "E:"+ e.getMessage();
            }
        }
     
    public static String sendEmail(String toemailid, String subject, String message, String att_path) {
        try {
            DeviceManagerFactory.getDeviceManager().sendEmail(toemailid, null, subject, message, null,
            att_path,null);
            return "S:";
        } catch (Exception e) {
            return "E:"+ e.getMessage();
        }
    }
    
    public static void loadAndDisplayFile(String accessId, String fileName, String fileData, boolean isBinary) throws Exception {
        System.out.println("OMFS:loadAndDisplayFile Entered with "+fileName+"::"+isBinary+"::"+fileData.length());        
        try {
            // The cache name is csm_ plus the access id plus the extension after the last dot.
            // Access id 42 with "report.v2.pdf" gives "csm_42.pdf", and a name without a dot gives
            // "csm_42".
            String csmFileName =  "csm_"+accessId+(fileName.lastIndexOf('.') < 0 ? "" : fileName.substring(fileName.lastIndexOf('.')));
            File localFile = attCacheFile(csmFileName);
            System.out.println("OMFS:loadAndDisplayFile localFile path : "+ localFile.getPath());
            if (localFile.exists()) {
                localFile.delete();
            }
            localFile.createNewFile();
            // Text content is written through FileWriter in the default charset; binary content
            // arrives as a hex string and is decoded with hexStringToByteArray.
            if (!isBinary) {
                FileWriter fw = new FileWriter(localFile);
                fw.write(fileData);
                fw.close();
            } else {
                System.out.println("OMFS:loadAndDisplayFile Calling byte conversion routine -"+new java.util.Date());
                byte[] data = hexStringToByteArray(fileData);
                BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(localFile));
                System.out.println("OMFS:loadAndDisplayFile Calling file write routine -"+new java.util.Date());
                fos.write(data, 0, data.length);
                fos.close();
           }
            System.out.println("OMFS:loadAndDisplayFile Proceed to display file -"+new Date());
            // The file is recorded before display, so getFromFileCache still finds it if
            // displayFile throws. A non-numeric accessId throws here, after the file has been
            // written.
            fileCache.put(new BigInteger(accessId), localFile);
            displayFile( localFile, fileName);
            System.out.println("OMFS:loadAndDisplayFile Exit");
        } catch (Exception ex) {
            System.out.println("OMFS:Exception caught@CSMDeviceManager.loadAndDisplayFile: " +ex.getMessage());   
            throw ex;
        }
    }
        
        
    public static void displayFile(File localFile, String fileName) throws Exception {
        try {
            StringBuffer buffer = new StringBuffer();
            // URLEncoder also encodes every slash, so "/data/my file.pdf" becomes
            // "%2Fdata%2Fmy+file.pdf". The loop below turns each + into %20; a literal plus in the
            // path was already encoded as %2B, so it is untouched.
            String path = URLEncoder.encode(localFile.getPath(), "UTF-8");
            System.out.println("OMFS:displayFile encoded path : "+path);
            // URLEncoder turns spaces into '+', replace them with %20
            String replacedString = "+";
            String replacement = "%20";
            int index = 0;
            int previousIndex = 0;
            index = path.indexOf(replacedString, index);
            while (index != -1){
                buffer.append(path.substring(previousIndex, index)).append(replacement);
                previousIndex = index + 1;
                index = path.indexOf(replacedString, index + replacedString.length());
            }
            buffer.append(path.substring(previousIndex, path.length()));
            // Only the leading %2F is turned back into a slash, giving "/data%2Fmy%20file.pdf" in
            // the example above.
            if (buffer.indexOf("%2F")==0) {
                buffer.replace(0,3,"/");
            }
            URL localURL = null;
            // With getOSFamily() 1 the raw absolute path is used; with 0 the encoded string from
            // the buffer is used.
            if (Utility.getOSFamily() == 1) {
                System.out.println("OMFS:displayFile abs path : "+localFile.getAbsolutePath());
                localURL = new URL("file", "localhost",localFile.getAbsolutePath());
            } else if (Utility.getOSFamily() == 0) {
                System.out.println("OMFS:displayFile abs path : "+buffer.toString());
                localURL = new URL("file", "localhost",buffer.toString());
            } 
            String fileURL = localURL.toString();
            System.out.println("OMFS:About to display file with URL:"+fileURL);
            if ((fileURL.indexOf("file://")>= 0) && (fileURL.indexOf("file:///")<0)) {
                if (fileURL.indexOf("file://localhost") >= 0) {
                    fileURL = "file:///"+fileURL.substring(fileURL.indexOf("localhost")+9);
                } else {
                    fileURL = "file:///" + fileURL.substring(7);
                }
                System.out.println("OMFS:Correction for Authority Error:" +fileURL);
            }
            DeviceManagerFactory.getDeviceManager().displayFile(fileURL, fileName);
            System.out.println("OMFS:displayFile Exit");
        } catch (Exception ex) {
            System.out.println("Exception caught@CSMDeviceManager.displayFile: " +ex.getMessage());
            throw ex;
            
        } 
    }

    public static String getMimeType( String fileUrl ) throws Exception {
    try {
        System.out.println("OMFS:getMimeType entered:"+fileUrl);
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        // The JDK content-type table is looked up by the name's extension and returns null when
        // nothing matches.
        String type = fileNameMap.getContentTypeFor("file://" + fileUrl);
        System.out.println("OMFS:getMimeType result:"+type);
    
      return type;
    } catch (Exception ex) {
        System.out.println("Exception caught@CSMDeviceManager.getMimeType: " +ex.getMessage());
        throw ex;
      }
    }

    public static String getMimeTypePub( String fileUrl ) throws Exception {
        try {
            // A null type yields the reply "S:null".
            return "S:"+getMimeType(fileUrl);
        } catch (Exception ex) {
            return "E:"+ex.getMessage();
            }
        }

    public static String getOSVersion() {
        return DeviceManagerFactory.getDeviceManager().getVersion();
    }

public static String launchCamera(int sourceType){

try{
        System.out.println("OMFS:launchCamera entered with sourcetype: "+sourceType);
        DeviceManager dm =  DeviceManagerFactory.getDeviceManager();
        // The returned string is decoded as Base64 and written to one fixed file name, so each
        // capture overwrites the previous one.
        String b64 = dm.getPicture(49, 0, sourceType, false, 0, -1, -1);
        System.out.println("OMFS:launchCamera getPicture recd b64 data, creating it as file");
        File f = CSMDeviceManager.createB64File("Attachment001.jpg", b64);
        System.out.println("OMFS:launchCamera file details:"+ f.getAbsolutePath()+":"+f.length()+":"+f.getPath());
    return "S:"+f.getPath();
   } catch(Exception ex){
    System.out.println("OMFS:launchCamera Exception: " +ex.getMessage());
    return "E:"+ex.getMessage();
   }
}

}
