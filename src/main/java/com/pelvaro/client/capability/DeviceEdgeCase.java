/*
 * Decides which workaround flags apply to the running Android device and publishes them once, at
 * class initialization, as one colon-delimited string in EDGE_CASES. get(manufacturer, model)
 * builds a lowercase ": manufacturer : model :" key and walks an ordered chain of exact-model and
 * manufacturer-wide regex checks, returning the flag set of the first match. get(version,
 * manufacturer, model) then adds a BLOCKCOREAVC prefix unless isRelianceJioDevice matches, in
 * which case the SDK level decides. All logging goes through customLog, which stays silent when
 * the class was first loaded from a JUnit call stack.
 */
package com.pelvaro.client.capability;

import android.os.Build;

import com.pelvaro.util.Log;

import java.util.Arrays;
import java.util.List;

public final class DeviceEdgeCase
{
	private static final String TAG = "DeviceEdgeCase";
    
    /**
     * Each flag is wrapped in colons so that flags can be concatenated and each still found as a
     * distinct substring, as in ":FixRightClick::UseMediaCodec:".
     */
    public static final String USEMEDIACODEC = ":UseMediaCodec:";
    public static final String FIXRIGHTCLICK = ":FixRightClick:";
    public static final String BLOCKCOREAVC = ":BlockCoreAVC:";
    /**
     * This must be declared before EDGE_CASES. Static fields initialize in textual order, and
     * computing EDGE_CASES calls customLog, which reads this flag; declared later, the flag would
     * still be false during that first call.
     */
    private static boolean mRunningUnderJUnit = updateFlagIndicatingRunningUnderJUnit();
    /**
     * Evaluated once with the real SDK level and build strings. Results for other inputs need a
     * direct call to get.
     */
    public static final String EDGE_CASES = get(Build.VERSION.SDK_INT,
    							Build.MANUFACTURER, Build.MODEL);
    private DeviceEdgeCase(){}
    
    /**
     * Logging is suppressed only when the stack check at class load found a JUnit frame; otherwise
     * every message goes to Log.i.
     */
    private static void customLog(String classTag,String message){
    	if(!mRunningUnderJUnit)
    		Log.i(classTag, message);
    }
    
    /**
     * Returns the flags from get(manufacturer, model) with BLOCKCOREAVC prefixed, except on a
     * matching set-top box below SDK level 35. For example, a model in the ":UseMediaCodec:" group
     * yields ":BlockCoreAVC::UseMediaCodec:". The inputs and the result are logged.
     */
    public static String get(int version, String manufacturer, String model)
    {
    	String orig = get(manufacturer, model);
    	String orig2 = "";
    	String returnVal = "";
    	if(!isRelianceJioDevice(manufacturer, model))
    	{
    		orig2 = BLOCKCOREAVC;
    		returnVal = orig2+orig;
    	} else{
        	// On the matched set-top box the prefix applies only from level 35 upward. At level 34
        	// the result is just the bare flags.
        	if(version < 35)
        		orig2 = "";
        	else
        		orig2 = BLOCKCOREAVC;
        	returnVal = orig2+orig;
    	}
    	customLog(TAG, ":Values Passed -> Version: "+version+", Manufacturer: "+manufacturer+", model : "+model+", valueReturned: "+returnVal);
    	return returnVal;
    }
    
    /**
     * Only manufacturer and model come from the parameters. Board, product and brand are read from
     * the running device's Build fields, so a full match depends on the actual hardware whatever
     * is passed. compareToIgnoreCase(...)==0 acts as a case-insensitive equality test.
     */
    public static boolean isRelianceJioDevice(String manufacturer, String model)
    {
        String tag = (": " + manufacturer + " : " + model + " :").toLowerCase();
		return
         (tag.matches(": arcadyan : ipsettopbox :") &&
          (Build.BOARD.compareToIgnoreCase("ArcReliance")==0) &&
          (Build.PRODUCT.compareToIgnoreCase("IPSetTopBox")==0) &&
          (Build.BRAND.compareToIgnoreCase("Jio")==0));
    	
    }
    
	/**
	 * Scans the stack of the thread running class initialization for a frame whose class name
	 * starts with "org.junit.". The result is fixed for the class's lifetime, so it reflects only
	 * the first loader.
	 */
	private static boolean updateFlagIndicatingRunningUnderJUnit()
    {
    	List<StackTraceElement> traceList = Arrays.asList(Thread.currentThread().getStackTrace());
    	boolean isTest = false;
    	for(StackTraceElement e:traceList)
    	{
    		if(e.getClassName().startsWith("org.junit."))
    		{
    			isTest = true;
    			break;
    		}
    	}
    	return isTest; 
    }
    
    public static String get(String manufacturer, String model)
    {
        // Lowercasing makes every pattern case-insensitive. A null manufacturer or model becomes
        // the text "null", matches no pattern, and ends with "".
        String tag = (": " + manufacturer + " : " + model + " :").toLowerCase();

        // matches requires the whole key to match, and these patterns hold no wildcards, so each
        // is an exact model test. These models return no flags and skip the later rules.
        if (tag.matches(": htc : nexus 9 :") ||
            tag.matches(": lenovo : lenovo yt3-x90f :") ||
            tag.matches(": google : pixel c :"))
        {
            return "";
        }
        
        // Specific models must be tested before the manufacturer-wide rules at the end, which
        // would otherwise give them only ":FixRightClick:".
        if (tag.matches(": samsung : sm-p600 :") ||
        	tag.matches(": samsung : sm-p900 :") ||
        	tag.matches(": samsung : sm-g925f :") ||
        	tag.matches(": samsung : sm-t700 :") ||
        	tag.matches(": samsung : sm-t810 :") ||
        	tag.matches(": samsung : gt-p5210 :") ||
        	tag.matches(": samsung : sm-g935f :") ||
        	tag.matches(": samsung : gt-i9506 :") ||
            tag.matches(": samsung : sm-n950f :")) {
             return ":FixRightClick::UseMediaCodec:";
        }

        if (tag.matches(": lge : lg-v935 :")
        )
        {
            return ":FixRightClick::UseMediaCodec:";
        }
        if (tag.matches(": xiaomi : mi pad :") ||
        	tag.matches(": xiaomi : mi 5 :")) {
        	return ":FixRightClick::UseMediaCodec:";
        }
        // Returning here also keeps models whose manufacturers appear in the closing wildcard
        // rules from receiving ":FixRightClick:"; such a model gets only ":UseMediaCodec:".
        if (
       	 tag.matches(": samsung : nexus 10 :") ||
       	 tag.matches(": samsung : galaxy nexus :") ||
       	 tag.matches(": lge : nexus 5 :") ||

       	 tag.matches(": gigabyte : vsd231 :") ||

         tag.matches(": gigabyte : ui2d :") ||
         tag.matches(": gigabyte : sd-a245 :") ||

       	 tag.matches(": viewsonic : vsd241 :") ||
        
       	 tag.matches(": asus : nexus 7 :") ||
         tag.matches(": asus : asus_z00ad :") ||
         tag.matches(": asus : nexus player :") ||
         tag.matches(": motorola : xt1580 :") ||
         tag.matches(": motorola : nexus 6 :") ||
         tag.matches(": motorola : mz604 :")) {
        	return ":UseMediaCodec:";
        }
        
        if (tag.matches(": htc : htc one_m8 :")||
        	tag.matches(": lenovo : lenovo n308 :")||
        	tag.matches(": dasannetworks : bds-s100 :"))
        {
                return ":UseMediaCodec:";
        }
        
        // The model key alone is not enough: board, product and brand must also match. Otherwise
        // control falls through to the wildcard rules, which do not cover this manufacturer, so
        // the result is "".
        if (tag.matches(": arcadyan : ipsettopbox :") )		//This is for Jio
        {
        	customLog(TAG, "Board:" + Build.BOARD + ";Product:" + Build.PRODUCT + ";BRAND:" +Build.BRAND);
        	// These lines log the raw compareToIgnoreCase results, where 0 means equal.
        	customLog(TAG, "Board is ArcReliance:"+ String.valueOf(Build.BOARD.compareToIgnoreCase("ArcReliance")));
        	customLog(TAG, "Product is ArcReliance:"+ String.valueOf(Build.PRODUCT.compareToIgnoreCase("IPSetTopBox")));
        	customLog(TAG, "Brand is Jio:"+ String.valueOf(Build.BRAND.compareToIgnoreCase("Jio")));
        	if(
               (Build.BOARD.compareToIgnoreCase("ArcReliance")==0) &&
               (Build.PRODUCT.compareToIgnoreCase("IPSetTopBox")==0) &&
               (Build.BRAND.compareToIgnoreCase("Jio")==0)  )
        	{
        		customLog(TAG, "DeviceEdgeCase: Jio Device Detected.");
        		return ":FixRightClick::UseMediaCodec:";
        	}
        	else
        	{
        		customLog(TAG, "DeviceEdgeCase: Jio Device not Detected, but arcadyan and ipsettopbox.");
           	}
        }
        else{
        	customLog(TAG, "DeviceEdgeCase: Jio Device not Detected. Neither arcadyan and ipsettopbox.");
        }
        
        
        // This is the manufacturer-wide fallback. ".*" accepts any model text, so every otherwise
        // unlisted model from these manufacturers gets ":FixRightClick:".
        if (tag.matches(": samsung : .* :") ||
            tag.matches(": lge : .* :") ||
            tag.matches(": huawei : .* :") ||
            tag.matches(": xiaomi : .* :") ||
            tag.matches(": rockchip : .* :")
        ) {
            return ":FixRightClick:";
        }
        
        // Unlisted devices get "", which get(version, ...) still prefixes with BLOCKCOREAVC
        // outside the set-top case.
        return "";
    }

}
