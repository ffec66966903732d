/*
 * Runs the native IPC server side of a test session. init_server binds the first TCP port that
 * works, counting up from 9201, and records its address. RunTest launches a test executable
 * through that server, and the start, stop and send methods push command events to a device and
 * test item. Replies come back through msg_callback to the listener. init_server must succeed
 * first, because every other call uses the stored handle.
 */
package com.quararex.app.comm;

import com.valvilin.common.Logger;

public class AppServer extends AppTransport {
    private final String TAG = "AppServer";
    private int          mIpcServerHandle = 0;
    private String       mServAddr = "";

    public AppServer (AppEventListener listener){
        super(listener);        
    }
    
    public boolean init_server(){        
        mServAddr = "";
        
        for (int i=0; i<100; i++){
            String serv_addr = "tcp://:" + (9201+i);
            
            Logger.i(TAG, "ipc_init_server:" + serv_addr);
            mIpcServerHandle = ipc_init_server(serv_addr, "msg_callback");
            
            if (0 != mIpcServerHandle){
            	mServAddr =  serv_addr;
            	break;
            }
        }
                
        // If every attempt returned 0, mServAddr stays empty and the handle stays 0.
        if (0 == mIpcServerHandle){
        	Logger.e(TAG, "init server failed"); 
            return false;
        }
        
        Logger.i(TAG, "init_server ok " + mServAddr);
        
        return true;
    }
    
    public void uninit_server(){
        if (0 != mIpcServerHandle){
            ipc_uninit_server(mIpcServerHandle);
            // Zeroed so that repeat calls do nothing.
            mIpcServerHandle = 0;
            Logger.i(TAG, "uninit_server"); 
        }
    }
    
    public String getServAddr(){
        return mServAddr;
    }
    
    public boolean RunTest(String libPath, String exeFile,    	    
    	    String dev, 
    	    String args
    	    ){
        // Turns the path into a shell export, so "/data/lib" becomes "export
        // LD_LIBRARY_PATH=/data/lib". This is set together with "su -c" before the run.
        libPath = "export LD_LIBRARY_PATH=" + libPath;
        
        ipc_set_su_file_path(mIpcServerHandle, "su -c", libPath);                	    
        int ret = ipc_run_test(mIpcServerHandle, exeFile, dev, args);
        // A native return of 0 counts as failure.
        if (0 == ret){
        	Logger.e(TAG, "RunTest failed"); 
        	return false;
        }
    	
        Logger.i(TAG, "RunTest ok"); 
    	
        return true;
    }
    
    public void StartTest(String dev, int test_item, String msg){
    	Logger.i(TAG, "StartTest " + msg); 
        // Uses event id 1001, the same as send_starttest. The length comes from msg.length().
        ipc_send_command(mIpcServerHandle, dev, test_item, 1001, msg, msg.length());
    }
    
    public void StopTest(String dev, int test_item){
    	Logger.i(TAG, "StopTest"); 
        // Sends an empty payload with length 0.
        ipc_send_command(mIpcServerHandle, dev, test_item, 1006, "", 0);
    }

   
    public void send_starttest(String dev, int test_item, String msg){
    	Logger.i(TAG, "send_starttest " + msg); 
        ipc_send_command(mIpcServerHandle, dev, test_item, 1001, msg, msg.length());    	
    }
    
    public void send_starttest_new(String dev, int test_item, String msg, Object obj){
    	Logger.i(TAG, "send_starttest_new " + msg); 
        ipc_send_command_new(mIpcServerHandle, dev, test_item, 1001, msg, msg.length(), obj);    	
    }
    
    public void send_command(String dev, int test_item, String sub_event, String msg){
    	Logger.i(TAG, "send_command " + msg);
    	
    	// Puts a sub_event line in front of the message. For example, sub_event "x" with msg "a=1"
    	// sends "sub_event=x\r\na=1\r\n", and the length is taken from the built string.
    	msg = "sub_event=" + sub_event + "\r\n" + msg + "\r\n";        
        ipc_send_command(mIpcServerHandle, dev, test_item, 1002, msg, msg.length());    	    	
    }
    
   
    
    public void msg_callback(int test_item, int event_id, String dev, int tv_sec, int tv_usec, String data, int data_len){
        super.msg_callback(test_item, event_id, dev,  tv_sec,  tv_usec,  data,  data_len);
    }
}
