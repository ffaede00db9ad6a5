/*
 * Writes tabular data to timestamped CSV files in the download folder and keeps a shared text
 * buffer for large payloads. exportDataTofile takes rows as a JSON array of objects, while
 * exportQueryDataTofile runs SQL on CSMDBUtil's connection and writes the result set. Both build
 * the file name the same way, quote every field and double embedded quotes. Both reply with S@
 * plus the file path or E@ plus an error message. The buffer methods are meant to be used in
 * order: prepareLobsData appends chunks, getLobsDataBuffer reads the joined text, and
 * clearLobsDataBuffer empties it before the next payload.
 */
package com.evlenex.internal.apps.csm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.json.JSONArray;
import oracle.adfmf.json.JSONException;
import oracle.adfmf.json.JSONObject;

public class CSMCommonUtil {
    protected static Connection appsdb = null;
    /**
     * Root folder that both export methods join with File.separator to place their CSV files.
     */
    private static String downloadDir = AdfmfJavaUtilities.getDirectoryPathRoot(3);
    private static String tempDir = AdfmfJavaUtilities.getDirectoryPathRoot(0);
    private static String appDir = AdfmfJavaUtilities.getDirectoryPathRoot(1);
    private static String deviceDir =
            AdfmfJavaUtilities.getDirectoryPathRoot(2);
    /**
     * Shared by every caller and only emptied by clearLobsDataBuffer, so chunks from separate
     * payloads run together unless it is cleared in between.
     */
    private static StringBuffer lobsDataBuffer = new StringBuffer();
    
    public CSMCommonUtil() {
    }
    
    /**
     * param[0] is the file name prefix and param[1] is a JSON array of row objects.
     */
    public static String exportDataTofile(JSONArray param) {
			CSMDBUtil.log("OMFS:exportDataTofile called.");
		try {
			//try wrapper for checked exception
			// A dynamic file is created with suffix being current date time
			// some file name Validation is required in case of parameter (1st param) having strange values
			String filePrefix = param.getString(0).replaceAll("[^a-zA-Z0-9_-]", "") ; 
			// The quoted .csv is copied literally, so the suffix is a twelve-digit year-to-minute
			// stamp plus .csv. Two exports with the same prefix in the same minute write to the
			// same file.
			SimpleDateFormat sDateFileFmt = new SimpleDateFormat("yyyyMMddHHmm'.csv'");
			String fileSuffix = sDateFileFmt.format(new Date()); 

			// filePrefix keeps only letters, digits, underscore and hyphen, so the prefix "my
			// report!" yields a name starting "myreport_".
			String filepath = CSMCommonUtil.downloadDir+File.separator+filePrefix+"_"+fileSuffix;
			File file =new File(filepath);
			FileWriter writer=new FileWriter(file);
			
			JSONArray data= param.getJSONArray(1);
				try {
					//Header Fetching
					String headerLine = "";
					String rowLine = "";
					String strSeparator = ",";
					System.out.println("------------------------- Headers ---------------------------");
					List<String> headers = new ArrayList<String>();
					// The column set and order come from the first row's keys, in whatever order
					// its iterator yields them, and keys found only in later rows are not written.
					// An empty array throws here and ends in the E@ branch.
					JSONObject temp = data.getJSONObject(0);
					Iterator<String> it=temp.keys();
					while(it.hasNext()){
						String k=it.next();
						headers.add(k);
					}
                
                for(int i = 0; i < headers.size(); i++) {
                        String value = headers.get(i);
                        System.out.println(value);
                        if(i < headers.size()-1) {
                                headerLine = headerLine+"\""+value+"\""+strSeparator;
                        } else {
                                headerLine = headerLine+"\""+value+"\"";
                        }
                }
                // The header gets no line break after it; each row writes \r\n before itself, so
                // the file does not end with a line break.
                writer.write(headerLine);
                //Row Fetching
                for (int i=0;i<data.length();i++) {
                        rowLine = "";
                        JSONObject rows = data.getJSONObject(i);
                        System.out.println("-------------------------"+(i+1)+"---------------------------");
                        for(int j = 0 ; j < headers.size() ; j++) {
                                String key = headers.get(j);
                                Object value ;
                                // A key missing from this row (opt returns null), or one holding a
                                // value equal to null, is written as the text null, quoted like
                                // any other field.
                                if(rows.opt(key)!=null && !rows.opt(key).equals(null)){
                                	try{
                                    value = rows.get(key);	
                                	} catch (JSONException e)
                                	{value = rows.getString(key);}
                                } else {
                                    value = "null";
                                }
                                System.out.println(key+": "+value);
                                // CSV escaping: each embedded quote is doubled, so He said "hi" is
                                // stored as "He said ""hi""".
                                value = String.valueOf(value).replace("\"", "\"\"");
                                if(j < headers.size()-1){
                                    rowLine = rowLine+"\""+value+"\""+strSeparator;
                                } else{
                                    rowLine = rowLine+"\""+value+"\"";
                                }
                        }
                        writer.write("\r\n");
                        writer.write(rowLine);
                }
                writer.close();
			return "S@"+filepath;
		} catch (JSONException e) {
		// Row-level JSON errors close the writer before replying, so the rows already written stay
		// in the file.
		e.printStackTrace();
        writer.close();
	return "E@"+e.getMessage();
		}
}
		
catch (IOException ioexp) {
	ioexp.printStackTrace();
	return "E@"+ioexp.getMessage();  
  }
 catch (JSONException e) {
// Reached when param has no string at 0 or no array at 1; this branch prefixes the message with E:
// rather than E@.
e.printStackTrace();
return "E:" + e.getMessage();  
}
}

    
    /**
     * param[0] is the file name prefix, handled as in exportDataTofile, and param[1] is the SQL
     * text prepared as given on CSMDBUtil.appsdb.
     */
    public static String exportQueryDataTofile(JSONArray param) {
    	CSMDBUtil.log("OMFS:exportQueryDataTofile called.");
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        String headerLine = "";
        String rowLine = "";
        String strSeparator = ",";
        FileWriter writer = null;
        try {
            //try wrapper for checked exception
            // A dynamic file is created with suffix being current date time
            // some file name Validation is required in case of parameter (1st param) having strange values
            String query = param.getString(1);
            String filePrefix = param.getString(0).replaceAll("[^a-zA-Z0-9_-]", "") ; 
            SimpleDateFormat sDateFileFmt = new SimpleDateFormat("yyyyMMddHHmm'.csv'");
            String fileSuffix = sDateFileFmt.format(new Date()); 

            String filepath = CSMCommonUtil.downloadDir+File.separator+filePrefix+"_"+fileSuffix;
            File file =new File(filepath);
            writer=new FileWriter(file);

            statement = CSMDBUtil.appsdb.prepareStatement(query);
            resultSet = statement.executeQuery();

            ResultSetMetaData rsmd = resultSet.getMetaData();

            // JDBC columns are numbered from 1, so the loop runs from 1 to getColumnCount and only
            // the last column gets no trailing comma.
            for(int i = 1; i <= rsmd.getColumnCount(); i++) {
                String value = rsmd.getColumnName(i);
                System.out.println(value);
                if(i < rsmd.getColumnCount()) {
                        headerLine = headerLine+"\""+value+"\""+strSeparator;
                } else {
                        headerLine = headerLine+"\""+value+"\"";
                }
            }

            writer.write(headerLine);

            while(resultSet.next()) {
                rowLine = "";

                for(int j = 1; j <= rsmd.getColumnCount(); j++){
                    Object value ;
                    // SQL NULL is written as the text null; other values are read with getString
                    // and have embedded quotes doubled.
                    if(resultSet.getObject(j)!=null && !resultSet.getObject(j).equals(null)){
                            value = resultSet.getString(j).replace("\"", "\"\"") ;
                    } else {
                        value = "null";
                    }

                    if(j < rsmd.getColumnCount()){
                        rowLine = rowLine+"\""+value+"\""+strSeparator;
                    } else{
                        rowLine = rowLine+"\""+value+"\"";
                    }
                }

                writer.write("\r\n");
                writer.write(rowLine);
            }

            resultSet.close();
            writer.close();

            return "S@"+filepath;
        } catch(Exception e) {
            CSMDBUtil.log("OMFS:Exception caught@exportQueryDataTofile: "+e.getMessage());
            return "E@"+e.getMessage();
        } finally {
            try {
                if(statement != null) statement.close();
                if(resultSet != null) resultSet.close();
                if(writer != null) writer.close();
            } catch(SQLException | IOException se) {
                CSMDBUtil.log("OMFS:SQLException caught@exportQueryDataTofile: "+se.getMessage());
                return "E@"+se.getMessage();
            }
        }
    }
    
    /**
     * Appends the chunk in call order and answers "true". A null chunk throws at the length call
     * and answers "false" without changing the buffer.
     */
    public static String prepareLobsData(String dataChunk) {
    	try{
    		CSMDBUtil.log("prepareLobsData: called with dataChunk size -> "+dataChunk.length());
    		lobsDataBuffer.append(dataChunk);
    		return "true";
    	} catch (Exception e){
    		CSMDBUtil.log("prepareLobsData: Exception caught -> "+e.getMessage());
    		return "false";
    	}
    }
    
    protected static String getLobsDataBuffer(){
    	// When nothing has been appended, the method returns the four-letter string null, not a
    	// Java null, so callers must compare text.
    	String lobDataString = "null".intern();
    	CSMDBUtil.log("getLobsDataBuffer called");
    	if(lobsDataBuffer.length()>0) {
    		CSMDBUtil.log("lobsDataBuffer found");
    		lobDataString = lobsDataBuffer.toString();
    	}
    	return lobDataString;
    }
    
    
    protected static void clearLobsDataBuffer(){
    	CSMDBUtil.log("clearning lobsDataBuffer ...");
    	lobsDataBuffer.setLength(0);
    	CSMDBUtil.log("lobsDataBuffer cleared successfully.");
    }
}
