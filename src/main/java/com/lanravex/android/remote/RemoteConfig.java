package com.lanravex.android.remote;

import android.os.Bundle;

/**
 * One remote connection's settings: the PC to control, this device's system id, local pointer,
 * the pixel format asked of the remote and the client id.
 */
public class RemoteConfig {
    private String controlSystemId;
    private String currentSystemId;
    private boolean localPointer;
    private byte[] colorMode = ColorMode.C24bitLow.getRemoteValue();
    private String clientId;
    private final Bundle extras = new Bundle();

    /** The PC to control. */
    public void setControlSystemId(String controlSystemId) {
        this.controlSystemId = controlSystemId;
    }

    public String getControlSystemId() {
        return controlSystemId;
    }

    /** This device's system id. */
    public void setCurrentSystemId(String currentSystemId) {
        this.currentSystemId = currentSystemId;
    }

    public String getCurrentSystemId() {
        return currentSystemId;
    }

    public boolean isLocalPointer() {
        return localPointer;
    }

    public void setLocalPointer(boolean localPointer) {
        this.localPointer = localPointer;
    }

    /** The RFB pixel format (16 bytes) that the session asks the remote for. */
    public byte[] getColorMode() {
        return colorMode;
    }

    public void setColorMode(byte[] colorMode) {
        this.colorMode = colorMode;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Bundle getExtras() {
        return extras;
    }
}
