package me.gall.skuld.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Configuration{
	
    private final static String LOG_TAG = "skuld:Configuration";
    
    // Lower-case hex, two digits per byte.
    public static final String toHexString(byte[] bytes) {
        StringBuffer md5str = new StringBuffer();
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString().toLowerCase();
    }
    
    public static String getDeviceId(Activity activity){
    	String ret=null;
    	try{
	        // A null id returned without an exception is passed through unchanged; only a thrown
	        // exception triggers the MD5 fallback.
	        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
	        ret= tm.getDeviceId();
    	}catch(Exception e){
    		// Falls back to an MD5 hex id when the telephony id is unavailable.
    		try {
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		    	// Hashes the device's ANDROID_ID, so each device yields its own fallback string.
		    	byte[] inputData = (new StringBuffer().append(Secure.getString(activity.getContentResolver(), Secure.ANDROID_ID)).append("Skuld")).toString().getBytes();
	            messageDigest.update(inputData);
	            ret= toHexString(messageDigest.digest());
			} catch (NoSuchAlgorithmException e1) {
				// 32 zeros keeps the length of an MD5 hex string.
				ret= "00000000000000000000000000000000";
			} 
    	}
    	return ret;
    }
    
    public static void putPreference(Activity activity,String key,String value){
    	SharedPreferences preferences=activity.getPreferences(Activity.MODE_PRIVATE);
    	SharedPreferences.Editor edit=preferences.edit();
    	edit.putString(key, value);
    	// commit() writes synchronously and blocks the calling thread until the write finishes.
    	edit.commit();
    }
    
    public static String getPreference(Activity activity,String key,String valueDefault){
    	return activity.getPreferences(Activity.MODE_PRIVATE).getString(key, valueDefault);
    }
    
    
	// Returns the meta-data value as a string; integer values are converted.
	public static String getManifestMetaValue(Context context,String metaKey){
    	  ApplicationInfo applicationInfo=null;
    	  String res=null;
    	  try{
    		  // The metaData bundle is null when the manifest declares no meta-data, which gives null.
    		  // getInt returns 0 for a key that is absent. So an unset key comes back as "0" rather
    		  // than null, and the mapper null checks in init do not catch it.
    		  applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    		   if(applicationInfo.metaData==null)
    			   return null;
    		   res=applicationInfo.metaData.getString(metaKey);
    		   if(res==null)
    			   res=String.valueOf(applicationInfo.metaData.getInt(metaKey));
    		  } catch (PackageManager.NameNotFoundException e) {
    			  	Log.w(Configuration.LOG_TAG, e.getMessage()+" unknown meta key or not exist:"+metaKey);
    		  }catch(ClassCastException cce){
    			  // Covers bundle values that are not strings. A value that is neither string nor
    			  // int falls through as "0".
    			  res=String.valueOf(applicationInfo.metaData.getInt(metaKey));
    			  Log.d(Configuration.LOG_TAG, cce.getMessage()+" int to String error");
    		  }
    	  return res;
    	}
    
	public static int getManifestMetaInt(Context context,String metaKey){
	    	// Returns 0 when the value is missing or cannot be parsed.
	    	int res=0;
	    	String orgValue=null;
	    	try{
		    	orgValue=Configuration.getManifestMetaValue(context, metaKey);
		    	res=Integer.parseInt(orgValue);
	    	}catch(Exception e){
	    	  	Log.w(LOG_TAG, e.getMessage()+ " wrong trans:"+metaKey+" with "+orgValue);
	    	}
	    	return res;
		}
    
        
}
