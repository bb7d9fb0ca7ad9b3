package com.lanravex.android.remote;

/**
 * The products that host the remote screen.
 */
public enum RemoteProduct {
    AsDoctor
}
