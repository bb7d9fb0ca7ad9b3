/*
 * Holds one relay group's display data: name, group id, online and system counts, and its modules.
 * The module list starts empty, is never null and has no setter. getModules returns the list
 * itself, so callers fill and change it in place.
 */
package relay;

import java.util.ArrayList;
import java.util.List;

public class RelayInfo {
    private String name;
    private String groupId;
    private int onlineCount;
    private int systemCount;
    
    /**
     *  펑션관련하여 해당 시스템이 갖는 모둘 리스트
     */
    private List<ModuleInfo> modules = new ArrayList<ModuleInfo>();

    
	public String getName() {
        return name;
    }
    
	public String getGroupId() {
		return groupId;
	}
    
	public int getOnlineCount() {
        return onlineCount;
    }

	public int getSystemCount() {
		return systemCount;
	}

	public List<ModuleInfo> getModules() {
        return modules;
    }
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	public void setOnlineCount(int onlineCount) {
		this.onlineCount = onlineCount;
	}

	public void setSystemCount(int systemCount) {
		this.systemCount = systemCount;
	}
}
