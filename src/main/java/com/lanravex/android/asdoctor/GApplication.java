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

    private String serverUrl;
    private int    timeout;
    private boolean debugMode;
    private String sessionKey;

    private Map<String, RemoteConfig> connections = new HashMap<>();
    private BlockingQueue<RemoteMessage> messageQueue = new LinkedBlockingQueue<>();
    private RemoteState state = new RemoteState();

    private String token;
    private String accountName;
    private String userId;
    private String deviceId;

    @Override
    public void onCreate() {
        super.onCreate();
        initLogging();
    }

    public void initLogging() {
        AppLogger.init(this, createLogConfig());
    }

    public AppLogger.LoggerConfigBuilder createLogConfig() {
        return new AppLogger.LoggerConfigBuilder("avc-asp")
                .setLevel(Level.INFO)
                .setAdditive(false);
    }

    @Override
    public SharedPreferences getPreferences() {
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
        return new RelayConnection(this, connConfig);
    }

    public int getTimeout() {
        return timeout;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getToken() {
        return token;
    }

    public String getAccountName() {
        return accountName;
    }

    // getUserId() and getDeviceId() would clash with Context's int methods of those names.
    public String getAppUserId() {
        return userId;
    }

    public String getAppDeviceId() {
        return deviceId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void putConnection(String connId, RemoteConfig config) {
        this.connections.put(connId, config);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setServerUrl(String serverOrigin) {
        this.serverUrl = serverOrigin;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

}
