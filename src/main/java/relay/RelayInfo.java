package relay;

import java.util.ArrayList;
import java.util.List;

/**
 * modules is never null: it is initialised here and has no setter. getModules returns the live
 * list, so callers' changes alter this object.
 */
public class RelayInfo {
    private String guid;
    private String systemId;
    private int port;
    private int socketId;
    
    /**
     *  펑션관련하여 해당 시스템이 갖는 모둘 리스트
     */
    private List<ModuleInfo> modules = new ArrayList<ModuleInfo>();

    
	public String getGuid() {
        return guid;
    }
    
	public String getSystemId() {
		return systemId;
	}
    
	public int getPort() {
        return port;
    }

	public int getSocketId() {
		return socketId;
	}

	public List<ModuleInfo> getModules() {
        return modules;
    }
	
	public void setGuid(String guid) {
		this.guid = guid;
	}
	
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	
	public void setPort(int port) {
		this.port = port;
	}

	public void setSocketId(int socketId) {
		this.socketId = socketId;
	}
}
