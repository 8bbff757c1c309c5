/*
 * Fetches JSON from a server by HTTP POST and parses the reply into a JSONObject. The three public
 * methods repeat the same steps: escape spaces in the URL, set timeouts, post with form fields or
 * with no body, read the reply as ISO-8859-1 text line by line, and parse it. Each step catches
 * its own errors, logs them with the URL and returns null, so callers get null on any network,
 * read or parse failure. Two of the methods also return null when Utils.isConnected reports no
 * connection, both before and after the request.
 */
package fm.rockola.rockolafm.util;

import android.util.Log;

import fm.rockola.rockolafm.modelo.Model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonReader {
	

	/**
	 * Reads one character at a time until the reader returns -1 at the end.
	 */
	private static String readAll(Reader rd) throws IOException {
		StringBuilder sb = new StringBuilder();
		int cp;
		while ((cp = rd.read()) != -1) {
			sb.append((char) cp);
		}
		return sb.toString();
	}
	

	

	public static JSONObject readJsonFromUrlWithBody(String url, boolean longTask, String signature, String purchaseResponse) {
		
		 // Timeouts are in milliseconds: 5000, or 12000 when longTask is set. The socket read
		 // timeout is one second longer, so 6000 or 13000.
		 int timeOutTime = 5000;
		 if (longTask)
	            timeOutTime = 12000;
		 
		 InputStream is = null;
         String result = "";
        
	      
	            
         // Only spaces are escaped; every other character of url reaches the request as given.
         String nurl = url.replace(" ", "%20");
         
         if (Model.getInstance().allLog)
             Log.w("Result", "url :"+ nurl);

         //http post
         try
         {
              HttpPost httppost = new HttpPost(nurl);
   
             
             
              // The two strings travel as a form-encoded body in the fields signature and
              // purchase-response.
              List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
              nameValuePairs.add(new BasicNameValuePair("signature", signature));
              nameValuePairs.add(new BasicNameValuePair("purchase-response", purchaseResponse))  ;
              httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

              
              HttpParams httpParameters = new BasicHttpParams();
              HttpConnectionParams.setConnectionTimeout(httpParameters, timeOutTime);
              HttpConnectionParams.setSoTimeout(httpParameters, timeOutTime + 1000);
              
              DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);              
              // Any status code goes on to be read; only an exception ends the call at this step.
              BasicHttpResponse response = (BasicHttpResponse) httpclient.execute(httppost);
              HttpEntity entity = response.getEntity();
              is = entity.getContent();
           

         }catch(Exception e)
         {
              Log.e("log_tag", "Error in http connection "+e.toString() + " :"+nurl);
              return null;
         }
       //convert response to string
         try
         {
              // readLine drops line ends, so each line gets "\n" back and the text always ends
              // with a newline.
              BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
              StringBuilder sb = new StringBuilder();
              String line = null;
              while ((line = reader.readLine()) != null)
              {
                    sb.append(line + "\n");
              }
              is.close();
              result=sb.toString();
              // The full response is logged whether or not allLog is set.
              Log.w("Result", "respuesta de la compra: "+result);

         }catch(Exception e)
         {
              Log.e("log_tag", "Error converting result "+e.toString() + " :"+nurl);
              return null;
         }
       //parse json data
         JSONObject jObj = null;
         
         try
         {
              jObj = new JSONObject(result);
        
         }catch(JSONException e)
         {
              Log.e("log_tag", "Error parsing data "+e.toString() + " :"+nurl);
              // A reply that is not a JSON object gives null, the same result as a failed request.
              jObj = null;
         }

         return jObj;

		

	}
	
	
	public static JSONObject readJsonFromUrlWithBody(String url, boolean longTask, String body) {
		
		 int timeOutTime = 5000;
		 if (longTask)
	            timeOutTime = 12000;
		 
		 InputStream is = null;
         String result = "";
         JSONObject jObj = null;
         
         String nurl = url.replace(" ", "%20");

         // Unlike the purchase variant, this method returns null at once when there is no
         // connection.
         if (!Utils.isConnected())
        		 return null;
                  
       //http post
         
         
         try
         {
        	 
              HttpPost httppost = new HttpPost(nurl);
   
             
             
              List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
              // The whole body string is sent as the single form field previousStationInfo.
              nameValuePairs.add(new BasicNameValuePair("previousStationInfo", body));
              httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

              
              HttpParams httpParameters = new BasicHttpParams();
              HttpConnectionParams.setConnectionTimeout(httpParameters, timeOutTime);
              HttpConnectionParams.setSoTimeout(httpParameters, timeOutTime + 1000);
              
              DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);              
              BasicHttpResponse response = (BasicHttpResponse) httpclient.execute(httppost);
              HttpEntity entity = response.getEntity();
              is = entity.getContent();
         
          
         }catch(Exception e)
         {
              Log.e("log_tag", "Error in http connection "+e.toString() + " :"+nurl);
              return null;
         }
         // Connectivity is checked again after the request; if it was lost, the response is not
         // read and null is returned.
         if (!Utils.isConnected())
       		 return null;
       //convert response to string
         try
         {
              BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
              StringBuilder sb = new StringBuilder();
              String line = null;
              while ((line = reader.readLine()) != null)
              {
                    sb.append(line + "\n");
              }
              is.close();
              result=sb.toString();
         }catch(Exception e)
         {
              Log.e("log_tag", "Error converting result "+e.toString() + " :"+nurl);
              return null;
         }
       //parse json data
         
         
         try
         {
              jObj = new JSONObject(result);
        
         }catch(JSONException e)
         {
              Log.e("log_tag", "Error parsing data "+e.toString() + " :"+nurl);
              jObj = null;
         }

         return jObj;

		

	}
	
	
	
	public static JSONObject readJsonFromUrl(String url, boolean longTask) {
		
		 int timeOutTime = 5000;
		 if (longTask)
	            timeOutTime = 12000;
		 
		 InputStream is = null;
         String result = "";
         JSONObject jObj = null;
         
         String nurl = url.replace(" ", "%20");
         
         // The URL is logged only when allLog is set in Model.
         if (Model.getInstance().allLog)
             Log.i("log_tag", nurl);

         if (!Utils.isConnected())
        		 return null;

         //http post
         try
         {
              // Posts with no entity, so any parameters must already be in the query string of
              // url.
              HttpPost httppost = new HttpPost(nurl);
             
              HttpParams httpParameters = new BasicHttpParams();
              HttpConnectionParams.setConnectionTimeout(httpParameters, timeOutTime);
              HttpConnectionParams.setSoTimeout(httpParameters, timeOutTime + 1000);
              
              DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);              
              BasicHttpResponse response = (BasicHttpResponse) httpclient.execute(httppost);
              HttpEntity entity = response.getEntity();
              is = entity.getContent();
          
         }catch(Exception e)
         {
              Log.e("log_tag", "Error in http connection "+e.toString() + " :"+nurl);
              return null;
         }
         if (!Utils.isConnected())
       		 return null;
       //convert response to string
         try
         {
              BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
              StringBuilder sb = new StringBuilder();
              String line = null;
              while ((line = reader.readLine()) != null)
              {
                    sb.append(line + "\n");
              }
              is.close();
              result=sb.toString();
         }catch(Exception e)
         {
              Log.e("log_tag", "Error converting result "+e.toString() + " :"+nurl);
              return null;
         }
       //parse json data
         
         
         try
         {
              jObj = new JSONObject(result);
        
         }catch(JSONException e)
         {
              Log.e("log_tag", "Error parsing data "+e.toString() + " :"+nurl);
              jObj = null;
         }

         return jObj;

		

	}
}
