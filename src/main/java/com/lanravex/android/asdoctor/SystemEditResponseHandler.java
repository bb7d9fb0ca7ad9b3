/*
 * Turns the reply to a system edit into a SystemEditResult and reports it through the Handler held
 * by the SystemEditThread that created it. Only the result element comes from the server; the
 * name, group and sort order are filled from the thread's request fields.
 */
package com.lanravex.android.asdoctor;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class SystemEditResponseHandler implements ResponseHandler<Object>{
    /**
     * Supplies the handler and the requested values copied into the result; set once in the
     * constructor.
     */
    final SystemEditThread thread;
    
    SystemEditResponseHandler(SystemEditThread thread){
        this.thread = thread;
    }
    
    /**
     * Reads only the result element and ignores every other tag; any parser error returns null, so
     * the caller reports failure.
     */
    private AsDoctorApi.SystemEditResult parseEditResult(InputStream in)
    {
        AsDoctorApi.SystemEditResult result = new AsDoctorApi.SystemEditResult();
        
        try{
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new InputStreamReader(in));
            
            int eventType = parser.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT)
            {
                String eventName = parser.getName();
                
                if(eventName == null)
                {
                    eventType = parser.next();
                    continue;
                }

                if(eventName.equals("result"))
                {
                    result.result = parser.nextText();    
                }
                
                eventType = parser.next();
            }
        }catch(Exception e){
            AsDoctorApi.log.error("", e);
            return null;
        }
        
        return result;
    }

    @Override
    public Object handleResponse(HttpResponse response) throws IOException
    {
        AsDoctorApi.SystemEditResult result = parseEditResult(response.getEntity().getContent());
        if(result == null)
        {
            // The same failure code SystemEditThread sends when the request itself throws, so both
            // cases look alike to the Handler.
            thread.handler.sendEmptyMessage(12855);
            return null;
        }
        
        // These echo what was requested, not anything the server returned.
        result.systemName = thread.systemName;
        result.groupId = thread.groupId;
        result.sortOrder = thread.sortOrder;
        
        Message m = thread.handler.obtainMessage(4663);
        m.obj = result;
        
        thread.handler.sendMessage(m);
        
        return null;
    }
}
