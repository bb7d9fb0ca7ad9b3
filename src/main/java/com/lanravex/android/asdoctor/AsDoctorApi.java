/*
 * Client calls to a remote server. Each public static method starts a background thread that posts
 * a URL-encoded form over HTTP. It parses the XML reply with a pull parser into one of the nested
 * result classes and reports back through the caller's Handler. Every method returns false at
 * once; the outcome arrives later as a Message carrying either the operation's success code with
 * the result in obj, or its failure code with no payload. Every call except login and checkUpdate
 * sends the caller's session id as a JSESSIONID cookie, and the system list reply is Base64 text
 * of gzip-compressed XML that is decoded before parsing.
 */
package com.lanravex.android.asdoctor;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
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
import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import payload.PayloadCodec;
import relay.ModuleInfo;
import relay.RelayInfo;

public class AsDoctorApi {
    /**
     * Package-visible so that SystemEditThread and SystemEditResponseHandler log through it as
     * well.
     */
    static final Logger log = Logger.getLogger(AsDoctorApi.class);
    
	private static final String TAG = AsDoctorApi.class.getSimpleName();
	
	/**
	 * Reply of registSystem; both fields hold the text of the matching XML elements and stay null
	 * if the element is absent.
	 */
	public static class SystemRegistResult {
		public String result;
		public String systemId;
	}
	
	/**
	 * Reply of login, filled from lower-case XML element names; the two ports and redpenVersion go
	 * through Integer.parseInt, so a non-numeric value fails the whole parse instead of leaving a
	 * zero.
	 */
	public static class LoginResult {
		public String result;
		public String websessionId;
		public String agentServerHost;
		public int agentServerPort;
		public String relayServerHost;
		public int relayServerPort;
		public String redpenRemoteUrl;
		public int redpenVersion;
		public boolean flag;
	}
	
	/**
	 * Reply of checkUpdate; every field is raw element text and stays null when the server omits
	 * that element.
	 */
	public static class UpdateInfo{
		public String result;
		public String notice; 
		public String noticeId;
		public String noticeDate;
	}

	/**
	 * Reply of fetchSystemDetail; all fields stay strings exactly as the server sent them, with no
	 * numeric or date parsing.
	 */
	public static class SystemDetail {
        public String result;
        public String systemId;
        public String ip;
        public String localIp;
        public String netGroup;
        public String computerName;
        public String os;
        public String cpu;
        public String ram;
        public String hdd;
        public String display;
        public String vga;
        public String registDate;

        public String netCheck;

        public String sessionDelay;

        public String registCount;
        public String lastLoginTime;
        public String lanCard;
        public String soundCard;
        public String mediaPlayerVersion;
        public String browserVersion;
    }
	
	/**
	 * Reply of editSystem; only result comes from the server, and SystemEditResponseHandler copies
	 * the other three fields from the request.
	 */
	public static class SystemEditResult {
		public String result;
		public String systemName;
		public int groupId;
		public int sortOrder;
	}
    
    /**
     * Starts the login request and returns immediately. The caller learns the outcome only through
     * handler: what 4661 with a LoginResult in obj, or 12853 with no payload when the request, the
     * reply or its parsing fails. A null cpCode, userId or password throws inside the thread and
     * is reported as 12853.
     */
    public static boolean login(final Handler handler, final String cpCode, final String userId, final String password){
    	final Thread loginThread = new Thread()
    	{
			@Override
			public void run() 
			{
				// A fresh client per call; the finally block shuts down its connection manager on
				// every path, so no connection outlives the thread.
				HttpClient client = new DefaultHttpClient();
				try 
				{
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("cpCode", cpCode.toString()));
					nvps.add(new BasicNameValuePair("userId", userId.toString()));
					nvps.add(new BasicNameValuePair("password", password.toString()));
					// Device fields are optional extras: if reading them throws, the error is
					// logged and the login still goes out with whatever fields were added so far.
					try
					{
						nvps.add(new BasicNameValuePair("version", Build.VERSION.RELEASE));
						 
						nvps.add(new BasicNameValuePair("product", Build.PRODUCT));
						 
						nvps.add(new BasicNameValuePair("model", Build.MODEL));
					}
					catch(Exception e)
					{
					    log.error("", e);
					}
					
					HttpParams params = client.getParams();
					// Both the connect timeout and the socket read timeout are 30000 ms, so a
					// silent server ends in the failure message instead of blocking the thread
					// indefinitely.
					HttpConnectionParams.setConnectionTimeout(params, 30000);
					HttpConnectionParams.setSoTimeout(params, 30000);
					
					HttpPost httpPost = new HttpPost("http://server.example:8080/android/asdoctor/login.jsp");
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
					
					ResponseHandler<Object> responseHandler = new ResponseHandler<Object>()
					{
						// Walks every parser event. getName is null for text and document events,
						// which are skipped. On a known start tag, nextText reads its text and
						// leaves the parser on the matching end tag, which the next() at the
						// bottom steps past. Any parser or number error returns null instead of a
						// partial result; for example, an agentserverport of abc makes parseInt
						// throw and the caller sends 12853.
						private LoginResult parseLoginResult(InputStream in)
						{
							LoginResult loginResult = new LoginResult();
							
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
										loginResult.result = parser.nextText();
									}
									else if(eventName.equals("websessionid"))
									{
										loginResult.websessionId = parser.nextText();
									}
									else if(eventName.equals("agentserverhost"))
									{
										loginResult.agentServerHost = parser.nextText();
									}
									else if(eventName.equals("agentserverport"))
									{
										loginResult.agentServerPort = Integer.parseInt(parser.nextText());
									}
									else if(eventName.equals("relayserverhost"))
									{
										loginResult.relayServerHost = parser.nextText();
									}
									else if(eventName.equals("relayserverport"))
									{
										loginResult.relayServerPort = Integer.parseInt(parser.nextText());
									}
									else if(eventName.equals("redpenremoteurl"))
									{
										loginResult.redpenRemoteUrl = parser.nextText();
									}
									else if(eventName.equals("redpenversion"))
									{
										loginResult.redpenVersion = Integer.parseInt(parser.nextText());
									}
									
									eventType = parser.next();
								}
							}catch(Exception e){
							    log.error("", e);
								return null;
							}
							
							return loginResult;
						}
						
						@Override
						public Object handleResponse(HttpResponse response) throws IOException
						{
							// If the body cannot be read, the exception leaves execute and reaches
							// the outer catch, which sends the same failure code.
							LoginResult loginResult = parseLoginResult(response.getEntity().getContent());
							if(loginResult == null)
							{
								handler.sendEmptyMessage(12853);
								return null;
							}
							
							Message m = handler.obtainMessage(4661);
							m.obj = loginResult;
							
							handler.sendMessage(m);
							
							return null;
						}
					};
					
					// execute runs responseHandler synchronously on this worker thread before
					// returning, and its return value is discarded; the result travels only
					// through the Handler.
					client.execute(httpPost, responseHandler);
				}
				catch(Exception e)
				{
				    // Any exception from building the request, connecting, or the response handler
				    // ends up here and becomes the failure code.
				    log.error("", e);
					handler.sendEmptyMessage(12853);
				}
				finally
				{
					client.getConnectionManager().shutdown();
				}
				
			}
    	};
    	
    	loginThread.start();
    	
		// The return value carries no outcome; it is false on every call.
		return false;
	}

    /**
     * Posts systemId plus every entry of columns as extra form fields, with the session as a
     * cookie. Success is what 4660 with a SystemRegistResult; failure is 12852. A null columns
     * sends only systemId, and a key named systemId in columns is sent as a second systemId field
     * after the first.
     */
    public static boolean registSystem(final Handler handler, final String sessionId, final String systemId, final Map<String, String> columns)
	{
    	final Thread thread = new Thread()
    	{
			public void run()
			{
				HttpClient client = new DefaultHttpClient();

				// The session id goes into a cookie store bound only to this request's context.
				// Its domain is the request URL's host and its path is '/', so the cookie matches
				// the request.
				CookieStore cookieStore = new BasicCookieStore();
				
				BasicClientCookie cookie = new BasicClientCookie("JSESSIONID", sessionId);

				Uri uri = Uri.parse("http://server.example:8080/android/asdoctor/regist.jsp");
				cookie.setDomain(uri.getHost());
				cookie.setPath("/");
				cookieStore.addCookie(cookie);

				HttpContext localContext = new BasicHttpContext();
				localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
				try 
				{
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("systemId", systemId.toString()));
					
				    if( columns != null )
				    {
				        // Entries are appended in the map's iteration order, after systemId.
				        for(Iterator<String> itr = columns.keySet().iterator(); itr.hasNext(); )
				        {
				            String name = itr.next();
				            String value = columns.get(name);
				            
				            nvps.add(new BasicNameValuePair(name, value));
				        }
				    }
					
					HttpParams params = client.getParams();
					HttpConnectionParams.setConnectionTimeout(params, 30000);
					HttpConnectionParams.setSoTimeout(params, 30000);
					
					HttpPost httpPost = new HttpPost("http://server.example:8080/android/asdoctor/regist.jsp");
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
				
					ResponseHandler<Object> responseHandler = new ResponseHandler<Object>()
					{
						private SystemRegistResult parseRegistResult(InputStream in)
						{
							SystemRegistResult registResult = new SystemRegistResult();
							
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
										registResult.result = parser.nextText();
									}
									else if(eventName.equals("systemid"))
									{
										registResult.systemId = parser.nextText();
									}
									
									eventType = parser.next();
								}
							}catch(Exception e){
							    log.error("", e);
								return null;
							}
							
							return registResult;
						}
						
						@Override
						public Object handleResponse(HttpResponse response) throws IOException
						{
							SystemRegistResult registResult = parseRegistResult(response.getEntity().getContent());
							if(registResult == null)
							{
								handler.sendEmptyMessage(12852);
								return null;
							}
							
							Message m = handler.obtainMessage(4660);
							m.obj = registResult;
							
							handler.sendMessage(m);
							
							return null;
						}
					};
					
					// Passing localContext is what attaches the JSESSIONID cookie to this request.
					client.execute(httpPost, responseHandler, localContext);
				}
				catch(Exception e)
				{
				    log.error("", e);
					handler.sendEmptyMessage(12852);
				}
				finally
				{
					client.getConnectionManager().shutdown();
				}
				
			}
    	};
    	
    	thread.start();
    	
		return false; 
	}

	/**
	 * Requests the details of one system. Success is what 4673 with a SystemDetail; failure is
	 * 12865. Each known lower-case element fills one field and unknown elements are ignored, so a
	 * field stays null when the server leaves it out.
	 */
	public static boolean fetchSystemDetail(final Handler handler, final String sessionId, final String systemId)
	{
    	final Thread thread = new Thread()
    	{
            @Override
			public void run()
			{
				HttpClient client = new DefaultHttpClient();

				CookieStore cookieStore = new BasicCookieStore();

				BasicClientCookie cookie = new BasicClientCookie("JSESSIONID", sessionId);

				Uri uri = Uri.parse("http://server.example:8080/android/asdoctor/system_detail.jsp");
				cookie.setDomain(uri.getHost());
				cookie.setPath("/");
				cookieStore.addCookie(cookie);

				HttpContext localContext = new BasicHttpContext();
				localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
				try 
				{
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("systemId", systemId));
					
					HttpParams params = client.getParams();
					HttpConnectionParams.setConnectionTimeout(params, 30000);
					HttpConnectionParams.setSoTimeout(params, 30000);

	                log.debug("# url:http://server.example:8080/android/asdoctor/system_detail.jsp systemId:" + systemId);
					
					HttpPost httpPost = new HttpPost("http://server.example:8080/android/asdoctor/system_detail.jsp");
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
				
					ResponseHandler<Object> responseHandler = new ResponseHandler<Object>()
					{
						private SystemDetail parseSystemDetail(InputStream in)
						{
							SystemDetail detail = new SystemDetail();
							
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
									
									// the root element carries no value of its own
									if(eventName.equals("root"))
									{
										eventType = parser.next();
										continue;	
									}

									if(eventName.equals("result"))
									{
										detail.result = parser.nextText();	
									}
									else if(eventName.equals("systemid"))
									{
										detail.systemId = parser.nextText();
									}
									else if(eventName.equals("ip"))
									{
										detail.ip = parser.nextText();
									}
									else if(eventName.equals("localip"))
									{
									    detail.localIp = parser.nextText();
									}
									else if(eventName.equals("netgroup"))
									{
									    detail.netGroup = parser.nextText();
									}
									else if(eventName.equals("computername"))
									{
										detail.computerName = parser.nextText();
									}
									else if(eventName.equals("os"))
									{
										detail.os = parser.nextText();
									}
									else if(eventName.equals("cpu"))
									{
										detail.cpu = parser.nextText();
									}
									else if(eventName.equals("ram"))
									{
										detail.ram = parser.nextText();
									}
									else if(eventName.equals("hdd"))
									{
										detail.hdd = parser.nextText();
									}
									else if(eventName.equals("display"))
									{
										detail.display = parser.nextText();
									}
									else if(eventName.equals("vga"))
									{
										detail.vga = parser.nextText();
									}
									else if(eventName.equals("registdate"))
									{
										detail.registDate = parser.nextText();
									}
	                                else if(eventName.equals("netcheck"))
	                                {
	                                   detail.netCheck = parser.nextText();
	                                }
	                                else if(eventName.equals("sessiondelay"))
	                                {
	                                   detail.sessionDelay = parser.nextText();
	                                }
	                                else if(eventName.equals("registcount"))
	                                {
	                                   detail.registCount = parser.nextText();
	                                }
	                                else if(eventName.equals("lastlogintime"))
	                                {
	                                   detail.lastLoginTime = parser.nextText();
	                                }
	                                else if(eventName.equals("lancard"))
	                                {
	                                   detail.lanCard = parser.nextText();
	                                }
	                                else if(eventName.equals("soundcard"))
	                                {
	                                   detail.soundCard = parser.nextText();
	                                }
	                                else if(eventName.equals("mediaplayerversion"))
	                                {
	                                   detail.mediaPlayerVersion = parser.nextText();
	                                }
	                                else if(eventName.equals("browserversion"))
	                                {
	                                   detail.browserVersion = parser.nextText();
	                                }
									
									eventType = parser.next();
								}
							}catch(Exception e){
							    log.error("", e);
								return null;
							}
							
							return detail;
						}
						
						@Override
						public Object handleResponse(HttpResponse response) throws IOException
						{
							SystemDetail detail = parseSystemDetail(response.getEntity().getContent());
							if(detail == null)
							{
								handler.sendEmptyMessage(12865);
								return null;
							}
							
							Message m = handler.obtainMessage(4673);
							m.obj = detail;
							
							handler.sendMessage(m);
							
							return null;
						}
					};
					
					client.execute(httpPost, responseHandler, localContext);
				}
				catch(Exception e)
				{
				    log.error("", e);
					handler.sendEmptyMessage(12865);
				}
				finally
				{
					client.getConnectionManager().shutdown();
				}
				
			}
    	};
    	
    	thread.start();
    	
		return false; 
	}

    /**
     * Hands all arguments to a SystemEditThread and starts it; the outcome comes back as what 4663
     * with a SystemEditResult, or 12855. groupId and sortOrder are not sent to the server; they
     * are only copied into the result.
     */
    public static boolean editSystem(final Handler handler, final String sessionId, final String cpCode, final String userId, final String systemName, final String systemId, final int groupId, final int sortOrder)
	{
		final SystemEditThread editThread = new SystemEditThread(sessionId, cpCode, userId, systemName, systemId, handler, groupId, sortOrder);
		editThread.start();
    	
		return false; 
	}
	/**
	 * Fetches the caller's systems grouped by group. It posts what 4662 with an Object[] of
	 * {result text, List<RelayInfo>}, or 12854 on any failure. appContext is used only for the
	 * localized name given to the group called none.
	 */
	public static boolean fetchSystemList(final Context appContext, final Handler handler, final String sessionId, final String cpCode, final String userId)
	{
    	final Thread thread = new Thread()
    	{
			public void run()
			{
				HttpClient client = new DefaultHttpClient();

				CookieStore cookieStore = new BasicCookieStore();

				BasicClientCookie cookie = new BasicClientCookie("JSESSIONID", sessionId);

				Uri uri = Uri.parse("http://server.example:8080/android/asdoctor/system_list_compressed.jsp");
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
					
					HttpParams params = client.getParams();
					HttpConnectionParams.setConnectionTimeout(params, 30000);
					HttpConnectionParams.setSoTimeout(params, 30000);
					
					HttpPost httpPost = new HttpPost("http://server.example:8080/android/asdoctor/system_list_compressed.jsp");
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
				
					ResponseHandler<Object> responseHandler = new ResponseHandler<Object>()
					{
						// Unlike the other parsers, this one starts with next(), so START_DOCUMENT
						// is never inspected, and it reacts only to start tags, end tags and text.
						// group and system read their attributes by position, so groups must carry
						// id, name, system count and online count in that order, and systems must
						// carry the id first. A non-numeric count or a missing attribute throws,
						// and the whole list becomes null.
						private Object[] parseSystemList(InputStream in)
						{
							Object[] results = new Object[2];
							String result = null;
							ModuleInfo system = null;
							List<RelayInfo> groups = new ArrayList<RelayInfo>();
							
							try{
								XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
								XmlPullParser parser = factory.newPullParser();
								parser.setInput(new InputStreamReader(in));
								
								int eventType = parser.getEventType();
								// Name of the most recent start tag; TEXT events use it to pick
								// which field of the current system their text fills.
								String tagName = null;
								while( ( eventType = parser.next() ) != XmlPullParser.END_DOCUMENT )
								{
									if( eventType == XmlPullParser.START_TAG )
									{
										    String eventName = parser.getName();
											
											tagName = eventName;
											
											if(eventName.equals("result"))
											{
												result = parser.nextText();
											}
											else if(eventName.equals("system"))
											{
												String id = parser.getAttributeValue(0);
												
												system = new ModuleInfo(id);
												
												// A system is attached to the last group opened
												// before it. One that appears before any group is
												// parsed but never placed in a group, so it does not
												// reach the results.
												if( !groups.isEmpty() )
												{
													RelayInfo currentGroup = groups.get(groups.size() - 1);
													currentGroup.getModules().add(system);
												}
											}
											else if(eventName.equals("group"))
											{
												String id = parser.getAttributeValue(0);
												String name = parser.getAttributeValue(1);
												int systemCount = Integer.parseInt(parser.getAttributeValue(2));
												int onlineCount = Integer.parseInt(parser.getAttributeValue(3));
												
												RelayInfo group = new RelayInfo();
												group.setGroupId(id);
												group.setName(name);
												group.setSystemCount(systemCount);
												group.setOnlineCount(onlineCount);
												
												groups.add(group);
											}
									}
									else if( eventType == XmlPullParser.END_TAG )
									{
										// text after a closing tag (the line breaks between elements) belongs to no field
										tagName = "";
									}
									else if( eventType == XmlPullParser.TEXT )
									{
										// Text is ignored until the first system tag; after that
										// it always goes to the latest system.
										String text = parser.getText();
										
										if( system == null )
											continue;
										
										if(tagName.equals("name"))
										{
											system.setName(text);
										}
										else if(tagName.equals("session"))
										{
											// A system counts as enabled only when its session
											// text decodes to non-null.
											boolean enabled = true;
											if( PayloadCodec.decode(text) == null )
												enabled = false;
											
											system.setEnabled(enabled);
										}
										else if(tagName.equals("os"))
										{
											// The decoded OS text is cut at the first '(' and then
											// at the first ','; for example, 'Win 7, SP1 (x64)'
											// becomes 'Win 7, SP1 ' and then 'Win 7'.
											text = PayloadCodec.decodeString(text);
											
											text = text.substring(0, (text.indexOf("(") == -1) ? text.length() : text.indexOf("("));
											text = text.substring(0, (text.indexOf(",") == -1) ? text.length() : text.indexOf(","));
											
											system.setOs(text);
										}
									}
								}
								
								// For a group named none, the server's counts are replaced by
								// counts of the systems actually attached to it; for example, 3
								// attached systems with 2 enabled give systemCount 3 and
								// onlineCount 2. Other groups keep the counts from their
								// attributes.
								for( RelayInfo group : groups )
								{
									if( group.getName() != null && group.getName().equals("none") )
									{
										int availCount = 0;
										for( ModuleInfo module : group.getModules() )
										{
											if( module.isEnabled() )
												availCount++;
										}
										
										group.setName(appContext.getString(R.string.no_groups));
										group.setSystemCount(group.getModules().size());
										group.setOnlineCount(availCount);
									}
								}
							}catch(Exception e){
							    log.error("", e);
								return null;
							}

							// Slot 0 is the result text, null if no result element came; slot 1 is
							// the group list, possibly empty.
							results[0] = result;
							results[1] = groups;
							
							return results;
						}
						
						@Override
						public Object handleResponse(HttpResponse response) throws IOException 
						{
							HttpEntity entity = response.getEntity();
							
							// The body is Base64 text, read in 8192-byte chunks and appended as
							// UTF-8 into one string.
							StringBuffer compDataBuffer = new StringBuffer();
							
							InputStream in = entity.getContent();
							
							byte[] buf = new byte[8192];
							int n = 0;
							
							while( ( n = in.read(buf) ) != -1 )
							{
								compDataBuffer.append(new String(buf, 0, n, "utf-8"));
							}
							
							// Trimming drops surrounding whitespace, such as a trailing newline,
							// before decoding. A malformed string makes Base64.decode throw
							// IllegalArgumentException, which reaches the outer catch and becomes
							// 12854.
							String compDataBase64 = compDataBuffer.toString().trim();
							
							byte[] compData = Base64.decode(compDataBase64, Base64.DEFAULT);
							
	                        AsDoctorApi.log.debug("compData:" + compDataBase64.length());

							// The decoded bytes must be gzip data; a bad header throws an
							// IOException here, which is caught outside and reported as 12854.
							GZIPInputStream compDataIs = new GZIPInputStream(new ByteArrayInputStream(compData));
							Object[] results = parseSystemList(compDataIs);
							if( results == null )
							{
								handler.sendEmptyMessage(12854);
								return null;
							}
							
							Message m = handler.obtainMessage(4662);
							m.obj = results;
							
							handler.sendMessage(m);
							
							// The array is also returned, but execute's return value is not used
							// by the worker thread.
							return results;
						}
					};
					
					client.execute(httpPost, responseHandler, localContext);
				}
				catch(Exception e)
				{
				    log.error("", e);
					handler.sendEmptyMessage(12854);
				}
				finally
				{
					client.getConnectionManager().shutdown();
				}
				
			}
    	};
    	
    	thread.start();
    	
		return false; 
	}

	/**
	 * Sends the app version and the device's lower-cased language code, and reports what 4659 with
	 * an UpdateInfo, or 12851 on failure.
	 */
	public static boolean checkUpdate(final Handler handler, final String version){
		final Thread updateNoticeThread = new Thread()
    	{
			@Override
			public void run() 
			{
				HttpClient client = new DefaultHttpClient();
				try 
				{
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("version", version));
					nvps.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toLowerCase()));
					
					HttpParams params = client.getParams();
					HttpConnectionParams.setConnectionTimeout(params, 30000);
					HttpConnectionParams.setSoTimeout(params, 30000);
					
					HttpPost httpPost = new HttpPost("http://server.example:8080/android/asdoctor/update.jsp");
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
				
					ResponseHandler<Object> responseHandler = new ResponseHandler<Object>()
					{
						private UpdateInfo parseUpdate(InputStream in)
						{
							UpdateInfo updateInfo = new UpdateInfo();
							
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
										updateInfo.result = parser.nextText();
									}
									else if(eventName.equals("notice"))
									{
										updateInfo.notice = parser.nextText();
									}
									else if(eventName.equals("noticeid"))
									{
										updateInfo.noticeId = parser.nextText();
									}
									else if(eventName.equals("noticedate"))
									{
										updateInfo.noticeDate = parser.nextText();
									}
									
									eventType = parser.next();
								}
							}catch(Exception e){
							    log.error("", e);
								return null;
							}
							
							return updateInfo;
						}
						
						@Override
						public Object handleResponse(HttpResponse response) throws IOException
						{
							UpdateInfo updateInfo = parseUpdate(response.getEntity().getContent());
							if(updateInfo == null)
							{
								handler.sendEmptyMessage(12851);
								return null;
							}
							
							Message m = handler.obtainMessage(4659);
							m.obj = updateInfo;
							
							handler.sendMessage(m);
							
							return null;
						}
					};
					
					client.execute(httpPost, responseHandler);
					
				}
				catch(Exception e)
				{
				    log.error("", e);
					handler.sendEmptyMessage(12851);
				}
				finally
				{
					client.getConnectionManager().shutdown();
				}
				
			}
    	};
    	updateNoticeThread.start();
		return false;
	}
}
