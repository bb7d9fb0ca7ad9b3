package com.lanravex.android.remote;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * What the remote screen needs of the application that hosts it.
 */
public interface RemoteHost {

    /** The servers of the login: the agent server opens a session, the relay server carries it. */
    class RemoteState {
        private String agentServerHost;
        private int agentServerPort;
        private String relayServerHost;
        private int relayServerPort;

        public String getAgentServerHost() {
            return agentServerHost;
        }

        public int getAgentServerPort() {
            return agentServerPort;
        }

        public String getRelayServerHost() {
            return relayServerHost;
        }

        public int getRelayServerPort() {
            return relayServerPort;
        }

        public void setAgentServerHost(String host) {
            this.agentServerHost = host;
        }

        public void setAgentServerPort(int port) {
            this.agentServerPort = port;
        }

        public void setRelayServerHost(String host) {
            this.relayServerHost = host;
        }

        public void setRelayServerPort(int port) {
            this.relayServerPort = port;
        }
    }

    /** A message from a remote session to its host. */
    class RemoteMessage {
    }

    SharedPreferences getPreferences();

    Class<?> getMainActivityClass();

    RemoteProduct getProduct();

    BlockingQueue<RemoteMessage> getMessageQueue();

    Locale getLocale();

    Map<String, RemoteConfig> getConnections();

    RemoteConfig getConnection(String connId);

    void setSyncInterval(long interval);

    RemoteState getState();

    RemoteConnection createSession(RemoteConfig connConfig) throws IOException;
}
