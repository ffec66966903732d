/*
 * Wraps the native IPC client for one device and test item. init_client connects to the server
 * path and stores a handle, send_message sends events over that handle, and incoming messages
 * arrive in msg_callback, which the native side is told to call by name.
 */
package com.quararex.app.comm;

import com.valvilin.common.Logger;

public class AppClient extends AppTransport {
    private static final String TAG = "AppClient";
    private String         mServPath;
    private int            mIpcClientHandle = 0;
    private String         mDev;
    private int            mTestItem;
    
    public AppClient (AppEventListener listener, String serv_path, String dev, int test_item){
        super(listener);
        mServPath = serv_path;
        mDev = dev;
        mTestItem = test_item;
    }
    
    public boolean init_client(){
        Logger.i(TAG, "init_client " + mServPath);        
        // The callback is passed by method name, so renaming msg_callback breaks delivery. A
        // returned handle of 0 is treated as failure.
        mIpcClientHandle = ipc_init_client(mServPath, mDev, mTestItem, "msg_callback");
        if (mIpcClientHandle == 0) {
            Logger.e(TAG, "ipc_init_client failed!");
            return false;
        }
        return true;
    }
    
    public void uninit_client(){
        Logger.i(TAG, "uninit_client");        
        if (0 != mIpcClientHandle){
            ipc_uninit_client(mIpcClientHandle);
            // Reset so that a second uninit_client call skips the native release.
            mIpcClientHandle = 0;
        }
    }
    
    public void send_message(int event_id, String data, int data_len){
        Logger.i(TAG, "send_message " + event_id + data);
        ipc_send_message(mIpcClientHandle, event_id, data, data_len);
    }
    
    /**
     * Only forwards to AppTransport, which builds the AppEvent and calls the listener.
     */
    public void msg_callback(int test_item, int event_id, String dev, int tv_sec, int tv_usec, String data, int data_len){
        super.msg_callback(test_item, event_id, dev,  tv_sec,  tv_usec,  data,  data_len);
    }       
}
