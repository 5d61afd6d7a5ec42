package de.evlavik.android.utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the key-value properties holder class which helps in exchanging and maintaining properties
 * between classes
 */
public class PropertyList {
    
    /**
     * One map shared by the whole process; entries stay until overwritten, and callers cast the
     * values.
     */
    private static Map propertyList = new HashMap();  // map containing key-value properties
    
    /**
     * returns the value of the corresponding key specified by the key name parameter
     * @param aKey - key whose value needs to be retrieved
     * @return value of the key
     */
    public static Object getProperty(String aKey){
        // Null when the key was never set.
        return propertyList.get(aKey);
    }
    
    /**
     * set the key value pair
     * @param aKey - key name
     * @param aValue - value of the key
     */
    public static void setProperty(String aKey, Object aValue)
    {
        // Replaces any earlier value for the same key.
        propertyList.put(aKey, aValue);
    }
}
