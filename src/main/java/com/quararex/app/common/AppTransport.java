/*
 * Bridges Java to a native IPC library. The constructor records the platform, stores the listener
 * and loads one of two shared-library sets, after which subclasses can call the native ipc_*
 * methods. Handles returned by the init calls are plain ints that the subclasses keep and pass
 * back. Incoming messages enter through msg_callback, which packs them into an AppEvent and hands
 * it to the listener.
 */
package com.quararex.app.common;

import com.quararex.app.comm.AppEvent;
import com.quararex.app.comm.AppEventListener;
import com.valvilin.common.LoggerUtils;
import com.valvilin.common.StringUtil;

public class AppTransport {

    public native int ipc_init_server(String serv_addr, String callback_name);

    public native void ipc_uninit_server(int handle);

    public native int ipc_run_test(int handle, String exe_path, String dev,
            String args);

    public native void ipc_send_command(int handle, String dev, int test_item,
            int event_id, final String data, int data_len);

    public native void ipc_send_command_new(int handle, String dev, int test_item,
            int event_id, final String data, int data_len, final Object object);

    public native void ipc_send_command_stream(int handle, String dev, int test_item,
            int event_id, final byte[] stream);

    public native void ipc_set_su_file_path(int handle, String su_cmd, String env);

    public native int ipc_init_client(String serv_path, String dev,
            int test_item, String callback_name);

    public native void ipc_uninit_client(int handle);

    public native void ipc_send_message(int handle, int event_id, String data,
            int data_len);

    public native void ipc_send_message_stream(int handle, int event_id, final byte[] stream);

    private static final String  TAG = "AppTransport";
    private AppEventListener mListener;
    /**
     * This field is static, so every instance shares it and each constructor overwrites it.
     */
    private static int mPlatform = 0;

    private void LoadLibrary(int platform) {
        // The parameter is not used; the static mPlatform decides which libraries are loaded.
        LoggerUtils.Log_i(TAG, "load library platfrom:" + mPlatform);
        try {
            // Platform 0 loads one library set. Any other value loads the other set and then
            // resets mPlatform to 0.
            if (mPlatform == 0) {
                System.loadLibrary("gnustl_shared");
                System.loadLibrary("ipc2tool");
                System.loadLibrary("ipc2tooljni");
                LoggerUtils.Log_i(TAG, "load library ok");
            } else {
                System.loadLibrary("gnustl_shared");
                System.loadLibrary("ipc2tool64");
                System.loadLibrary("ipc2tool_jni_64");
                LoggerUtils.Log_i(TAG, "load library 64 ok");
                mPlatform = 0;
            }
        } catch (Throwable tt) {
            LoggerUtils.Log_e(TAG, "load library exception:" + tt.getMessage());
        }
    }

    public AppTransport(final AppEventListener listener, int platform) {
        mPlatform = platform;
        mListener = listener;
        LoadLibrary(mPlatform);
    }

    public void msg_callback(int test_item, int event_id, String dev,
            int tv_sec, int tv_usec, String data, int data_len) {
        LoggerUtils.Log_i(TAG, "msg_callback dev:" + dev + " event_id:" + event_id + "data:" + data + " data_length:" + data_len);
        // When data_len is zero or negative, the stored data is an empty string, but the key-value
        // map below is still parsed from the raw data.
        String recv_data = (data_len > 0 ? data : "");
        AppEvent curMsg = new AppEvent();
        curMsg.dev = dev;
        curMsg.test_item = test_item;
        curMsg.event_id = event_id;
        curMsg.data = recv_data;
        curMsg.data_len = data_len;
        curMsg.map_key_values = StringUtil.spilt_keyvalues(data);
        // sub_event is set only when the parsed map contains that key.
        if (curMsg.map_key_values.containsKey("sub_event"))
        {
            curMsg.sub_event = curMsg.map_key_values.get("sub_event");
        }

        // The listener is called directly on the thread that invoked msg_callback, and mListener
        // must be non-null here.
        mListener.do_recvmsg(curMsg);
    }
}
