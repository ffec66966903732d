/*
 * Holds one received message: its ids, device, raw text and parsed key/value pairs.
 */
package com.quararex.app.comm;

import java.util.Map;

public class AppEvent {
    public int event_id;   
    public int test_item;    
    public String sub_event;
    public String dev;
    public String data; 
    public int data_len; 
    public Map<String, String>  map_key_values;
}
