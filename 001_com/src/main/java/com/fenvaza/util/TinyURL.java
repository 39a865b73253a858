/*
 * Shortens a URL through the TinyURL creation API and returns the original URL whenever encoding,
 * the request or the response check fails. Each call makes its own HTTP client and shuts its
 * connection manager down in finally.
 */
package com.fenvaza.util;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class TinyURL
{
    public static String toTiny(String url)
    {
        ResponseHandler<String> responseHandler = new BasicResponseHandler();                 
        HttpGet getter;
        try
        {
            // the target url is sent as a query parameter, so it must be encoded
            getter = new HttpGet("http://tinyurl.com/api-create.php?url=" + URLEncoder.encode(String.valueOf(url), "UTF-8"));
        }
        catch(Exception e)
        {
            return url;
        }
        
        HttpClient httpclient = new DefaultHttpClient();
        
        try
        {
            String s =  httpclient.execute(getter, responseHandler);
            // A response that does not start with the tinyurl prefix, checked case-insensitively,
            // is treated as a failure, and the input is returned.
            if(!s.toLowerCase().startsWith("http://tinyurl.com/")) return url;
            return s;
        }
        catch(Exception e)
        {
            return url;
        }
        finally
        {
            httpclient.getConnectionManager().shutdown();
        }
    }
}
