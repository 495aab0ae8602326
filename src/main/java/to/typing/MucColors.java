/*
 * Keeps per-room user color maps in one static map keyed by room id and shared by all callers. The
 * map starts null, so something must assign it before setUsersColors or getUsersColor runs.
 */
package to.typing;

import java.util.HashMap;

public class MucColors {
    private static MucColors mInstance= null;
    public static HashMap<String, HashMap<String, String>> mMucsUsersColors = null;
     
    public static MucColors getInstance(){
       if(mInstance == null)
       {
    	   mInstance = new MucColors();
       }
       return mInstance;
    }
    
    public static void setUsersColors(String roomId, HashMap<String, String> usersColors){
    	mMucsUsersColors.put(roomId, usersColors);
    }
    
    public static HashMap<String, String> getUsersColor(String roomId){
    	return mMucsUsersColors.get(roomId);
    }       
 }
