/*
 * Application object that acts as the RemoteHost for the remote layer. It hands out one shared
 * message queue, a connection-config map and a state object, and it opens a new RelayConnection
 * session for each config on request. Logging is set up in onCreate, which runs before any
 * activity or service is created. Session details such as the web session ID, user and system IDs,
 * password and remote URL live only in fields filled by setters, so they are lost when the process
 * ends.
 */
package com.lanravex.android.asdoctor;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanravex.android.remote.RemoteConfig;
import com.lanravex.android.remote.RemoteProduct;
import com.lanravex.android.remote.RemoteConnection;
import com.lanravex.android.remote.RemoteHost;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Level;

import relay.RelayConnection;
import logging.AppLogger;

public class GApplication extends Application implements RemoteHost {

    private String webSessionId;
    private int    redpenVersion;
    private boolean debugMode;
    private String userId;

    /**
     * Connection configs keyed by connection ID; filled by putConnection and read through
     * getConnections and getConnection.
     */
    private Map<String, RemoteConfig> connections = new HashMap<>();
    /**
     * Unbounded queue returned by getMessageQueue, so every caller shares this one instance.
     */
    private BlockingQueue<RemoteMessage> messageQueue = new LinkedBlockingQueue<>();
    private RemoteState state = new RemoteState();

    private String cpCode;
    private String password;
    private String systemId;
    private String redpenRemoteUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        initLogging();
    }

    public void initLogging() {
        AppLogger.init(this, createLogConfig());
    }

    /**
     * initLogging feeds this builder to AppLogger, so overriding this method changes the logger
     * setup. Here it uses the name avc-asp at INFO level with additivity off, so events are not
     * also passed to parent loggers.
     */
    public AppLogger.LoggerConfigBuilder createLogConfig() {
        return new AppLogger.LoggerConfigBuilder("avc-asp")
                .setLevel(Level.INFO)
                .setAdditive(false);
    }

    @Override
    public SharedPreferences getPreferences() {
        // Uses the application context so the preferences are not tied to the lifetime of any
        // activity.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    public Class<?> getMainActivityClass() {
        return PrefrenceMainActiivity.class;
    }

    @Override
    public RemoteProduct getProduct() {
        return RemoteProduct.AsDoctor;
    }

    @Override
    public BlockingQueue<RemoteMessage> getMessageQueue() {
        return messageQueue;
    }

    @Override
    public Locale getLocale() {
        return null;
    }

    @Override
    public Map<String, RemoteConfig> getConnections() {
        return this.connections;
    }

    @Override
    public RemoteConfig getConnection(String connId) {
        // An unknown ID gives null.
        if(this.connections.containsKey(connId)) {
            return this.connections.get(connId);
        }

        return null;
    }

    @Override
    public void setSyncInterval(long interval) {
        // not implemented
    }

    @Override
    public RemoteState getState() {
        return state;
    }

    @Override
    public RemoteConnection createSession(RemoteConfig connConfig) throws IOException {
        // Each call builds a new RelayConnection bound to this host, so sessions are never reused
        // here.
        return new RelayConnection(this, connConfig);
    }

    public int getRedpenVersion() {
        return redpenVersion;
    }

    public String getWebSessionId() {
        return webSessionId;
    }

    public String getCpCode() {
        return cpCode;
    }

    public String getPassword() {
        return password;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getRedpenRemoteUrl() {
        return redpenRemoteUrl;
    }

    // getUserId() would clash with Context's int method of that name.
    public String getAppUserId() {
        return userId;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Replaces any config already stored under the same ID.
     */
    public void putConnection(String connId, RemoteConfig config) {
        this.connections.put(connId, config);
    }

    public void setCpCode(String cpCode) {
        this.cpCode = cpCode;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setRedpenVersion(int redpenVersion) {
        this.redpenVersion = redpenVersion;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setWebSessionId(String webSessionId) {
        this.webSessionId = webSessionId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRedpenRemoteUrl(String redpenRemoteUrl) {
        this.redpenRemoteUrl = redpenRemoteUrl;
    }

}
