package relay;

/**
 * priority and port stay -1 until set. The no-argument constructor leaves moduleId null.
 */
public class ModuleInfo {
    private String moduleId;
    private String name;
    private int priority = -1;
    private String host;
    private int port = -1;
    private boolean enabled;
    
    public ModuleInfo(String moduleId) {
    	this.moduleId = moduleId;
    }
    
	public ModuleInfo() {
	}

	public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

	public String getModuleId() {
		return moduleId;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
