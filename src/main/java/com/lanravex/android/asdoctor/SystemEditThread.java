/*
 * Worker thread that posts one system edit with the session id as a JSESSIONID cookie and hands
 * the reply to a SystemEditResponseHandler. The constructor stores every request value in final
 * fields, so the handler can read them while execute runs on this thread.
 */
package com.lanravex.android.asdoctor;

import android.net.Uri;
import android.os.Handler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

class SystemEditThread extends Thread{
    final String sessionId;
    final String cpCode;
    final String userId;
    final String systemName;
    final String systemId;
    
    /**
     * Receives what 4663 or 12855; SystemEditResponseHandler reads it as well.
     */
    final Handler handler;
    
    /**
     * Never sent; kept only so the response handler can copy them into the result.
     */
    final int groupId;
    final int sortOrder;
    
    SystemEditThread(final String sessionId, final String cpCode, final String userId, final String systemName, final String systemId, final Handler handler, final int groupId, final int sortOrder){
        this.sessionId = sessionId;
        this.cpCode = cpCode;
        this.userId = userId;
        this.systemName = systemName;
        this.systemId = systemId;
        
        this.handler = handler;
        
        this.groupId = groupId;
        this.sortOrder = sortOrder;
    }
    
    @Override
    public void run()
    {
        HttpClient client = new DefaultHttpClient();

        CookieStore cookieStore = new BasicCookieStore();

        // The cookie lives in a store bound only to this request's context, with the URL's host as
        // domain and '/' as path so that it matches.
        BasicClientCookie cookie = new BasicClientCookie("JSESSIONID", sessionId);

        Uri uri = Uri.parse("http://server.example:8080/android/asdoctor/system_edit.jsp");
        cookie.setDomain(uri.getHost());
        cookie.setPath("/");
        cookieStore.addCookie(cookie);

        HttpContext localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        try 
        {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("cpCode", cpCode));
            nvps.add(new BasicNameValuePair("userId", userId));
            // The name is URL-encoded here and then again by UrlEncodedFormEntity, so 'A B'
            // becomes 'A+B' and then 'A%2BB' in the body. A null systemName throws and is reported
            // as 12855.
            nvps.add(new BasicNameValuePair("editName", URLEncoder.encode(systemName.toString(), "utf-8")));
            nvps.add(new BasicNameValuePair("systemId", systemId));
            
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            
            HttpPost httpPost = new HttpPost("http://server.example:8080/android/asdoctor/system_edit.jsp");
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
        
            // The handler gets this thread so it can reach handler and the requested fields.
            client.execute(httpPost, new SystemEditResponseHandler(this), localContext);
        }
        catch(Exception e)
        {
            AsDoctorApi.log.error("", e);
            this.handler.sendEmptyMessage(12855);
        }
        finally
        {
            // Runs on every path, success or failure, releasing the client's connections.
            client.getConnectionManager().shutdown();
        }
        
    }
}
