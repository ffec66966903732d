/*
 * Base class for the client and the server. It loads the native libraries when the class is first
 * used and declares the native IPC calls both sides share. It also turns each incoming native
 * message into an AppEvent for the listener. Subclasses give the native init calls the name
 * "msg_callback" and override that method only to forward to this one.
 */
package com.quararex.app.comm;

import com.valvilin.common.Logger;
import com.valvilin.common.StringUtil;

public class AppTransport {
    static {
        Logger.i("apptest transport", "load library");
        
        // A load failure is only logged, so a missing library shows up later as an error on the
        // first native call.
        try
        {   
        System.loadLibrary("gnustl_shared");	
            System.loadLibrary("ipc2tool");
            System.loadLibrary("ipc2tool_jni");        
        }
        catch( Throwable tt ) 
        {
            Logger.i("apptest transport", "load library exception:" + tt.getMessage());
        }        
    }
    
    //RPC-server transport for callback method
    public native int  ipc_init_server(String serv_addr, String callback_name);
    public native void ipc_uninit_server(int handle);
    public native int ipc_run_test(int handle, String exe_file, String dev, String args);
    public native void ipc_send_command(int handle, String dev, int test_item, int event_id, String msg, int msg_len);
    public native void ipc_send_command_new(int handle, String dev, int test_item, int event_id, String msg, int msg_len, Object obj);
    public native void ipc_send_command_stream(int handle, String dev, int test_item, int event_id, byte[] data);
    public native void ipc_set_su_file_path(int handle, String su_cmd, String env_path);
    
    //RPC-client   transport for callback method
    public native int  ipc_init_client(String serv_path, String dev, int test_item, String callback_name);
    public native void ipc_uninit_client(int handle);
    public native void ipc_send_message(int handle, int event_id, String msg, int msg_len);
    public native void ipc_send_message_stream(int handle, int event_id, byte[] data);
    
    private AppEventListener mListener;
    /**
     * The listener is kept for the life of the object and receives every message delivered to
     * msg_callback.
     */
    public AppTransport(AppEventListener listener){
        mListener = listener;
    }
    
    public void msg_callback(int test_item, int event_id, String dev, int tv_sec, int tv_usec, String data, int data_len){
    	String recv_data;
    	
    	// A data_len of zero or less gives an empty recv_data, even when data is not empty.
    	if (data_len > 0){
    	    recv_data = data;
    	}
    	else {
    	    recv_data = "";
    	}
    	
        Logger.i("apptest transport", "recv dev:" + dev + " event_id:" + event_id + "recv data:" + recv_data);        
        
        AppEvent curMsg = new AppEvent();   
        curMsg.dev      = dev;
        curMsg.test_item = test_item;
        curMsg.event_id = event_id;              
        curMsg.data     = recv_data;
        curMsg.data_len = data_len;
        // Parsed from the raw data, not from recv_data. sub_event is copied only when that key is
        // present and otherwise stays null.
        curMsg.map_key_values = StringUtil.spilt_keyvalues(data);
        if (curMsg.map_key_values.containsKey("sub_event")){
            curMsg.sub_event = curMsg.map_key_values.get("sub_event");
        }
        
        // The listener is called directly, before msg_callback returns.
        mListener.do_recvmsg(curMsg);
    }
}
