package talbeVik;

import java.util.Map;

import jdk.packager.services.UserJvmOptionsService;

/**
 * Wraps the packager service that reads and writes the user's JVM options.
 */
public class JvmOptionsHolder  {
	
	
	public UserJvmOptionsService service;


	/***
	 * Stores the service for the user JVM options.
	 */
	public JvmOptionsHolder() {
		this.service = UserJvmOptionsService.getUserJVMDefaults();
	}


	/***
	 * 
	 * @return the user JVM options as map.
	 */
	protected Map getJvmOptions() {
		return service.getUserJVMOptions();
	}
	
    
	/***
	 * 
	 * @param jvmOptions the JVM options to store for the user.
	 */
	protected void setJvmOptions(final Map jvmOptions) {
		this.service.setUserJVMOptions(jvmOptions);
	}

 
	/**
	 * After release, getJvmOptions and setJvmOptions throw NullPointerException.
	 */
	protected void release() {
		this.service = null;
	}
	
	
}
