/*
 * Holds the identity of one module (id, name, OS and enabled flag) plus its group and child
 * positions, set through plain setters with no validation.
 */
package relay;

/**
 * childPosition and groupPosition stay -1 until set. The no-argument constructor leaves moduleId null.
 */
public class ModuleInfo {
    private String moduleId;
    private String name;
    private int childPosition = -1;
    private String os;
    private int groupPosition = -1;
    private boolean enabled;
    
    /**
     * Only moduleId is set here; name and os stay null and enabled stays false until their setters
     * run.
     */
    public ModuleInfo(String moduleId) {
    	this.moduleId = moduleId;
    }
    
	public ModuleInfo() {
	}

	public String getName() {
        return name;
    }

    public String getOs() {
        return os;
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
	
	public void setChildPosition(int childPosition) {
		this.childPosition = childPosition;
	}
	
	public void setGroupPosition(int groupPosition) {
		this.groupPosition = groupPosition;
	}
	
	public void setOs(String os) {
		this.os = os;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
