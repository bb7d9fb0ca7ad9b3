package relay;

/**
 * The agent server's reply to a remote session request.
 */
class SessionInfo {
    byte[] remoteSystemId;
    int agentSocketId;
}
