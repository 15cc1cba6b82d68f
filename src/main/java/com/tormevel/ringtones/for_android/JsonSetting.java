/*
 * Gson model for the settings JSON: a list of server Settings and one CommonInfo, read through
 * plain getters and setters.
 */
package com.tormevel.ringtones.for_android;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class JsonSetting {

	
	 private List<Settings> ServerInfo;
	    public List<Settings> getServerInfo() {
	        return ServerInfo;
	    }

	    public void setServerInfo(List<Settings> serverInfo) {
	        this.ServerInfo = serverInfo;
	    }
	    
	    private CommonInfo commonInfo;
	    
	    public CommonInfo getCommonInfo() {
			return commonInfo;
		}

		public void setCommonInfo(CommonInfo commonInfo) {
			this.commonInfo = commonInfo;
		}
	    
	    
	    public static Type getType()
	    {
			// The anonymous TypeToken subclass captures JsonSetting as a Type for Gson's fromJson.
			return new TypeToken<JsonSetting>(){}.getType();
			 
		}
}
