package com.pelviza.dimensions.enterprise.payload;

import java.util.HashMap;
import java.util.Map;

/*
This is a container for the attributes of a notification payload.  
*/
public class NotificationPayload {
    
    private Map<String,String> data;
    
    /*
    Constructor
    @param payload - key-value set that holds notification attribute data
    */
    public NotificationPayload(Map<String,String> payload) {
        // A null map becomes an empty one, so the getters return null instead of throwing. A given
        // map is kept as is, not copied.
        data = (payload==null)?new HashMap<>():payload;
    }
    
    /*
    Retrieves the body message.
    */
    public String getBody() {
        return data.get("body");
    }
    
    /*
    Retrieves the title of the notification.
    */
    public String getTitle() {
        return data.get("title");
    }
    
    /*
    Retrieves the value for the specified key.
    @param key - notification value to retrieve
    @return value for that key
    */
    public String getValue(String key) {
        return data.get(key);
    }

}
