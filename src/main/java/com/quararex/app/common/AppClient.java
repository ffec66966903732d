/*
 * Wraps one IPC client connection on top of AppTransport. init_client opens a connection to the
 * server path for a device and test item and keeps its handle. send_message forwards events over
 * that handle only while it is non-zero, and uninit_client closes the connection and clears the
 * handle. Incoming messages reach msg_callback, which passes them to the listener through the base
 * class.
 */
package com.quararex.app.common;

import com.quararex.app.comm.AppEventListener;
import com.valvilin.common.LoggerUtils;

public class AppClient extends AppTransport {
    private static final String TAG = "AppClient";
    private String mServPath = null;
    private String mDev = null;
    private int mTestItem = 0;
    /**
     * Each AppClient holds its own handle; 0 means none.
     */
    private int mIpcClientHandle = 0;

    public AppClient(final AppEventListener listener, String serv_path, String dev, int test_item, int platform) {
        super(listener, platform);
        mServPath = serv_path;
        mDev = dev;
        mTestItem = test_item;
        mIpcClientHandle = 0;
    }

    public boolean init_client() {
        LoggerUtils.Log_i(TAG, "init_client " + mServPath);
        // A zero handle means the connection failed. The string passed is the name of
        // msg_callback, the method that received messages are routed to.
        mIpcClientHandle = ipc_init_client(mServPath, mDev, mTestItem, "msg_callback");
        if (0 == mIpcClientHandle) {
            LoggerUtils.Log_e(TAG, "ipc_init_client failed!");
            return false;
        }
        return true;
    }

    public void uninit_client() {
        LoggerUtils.Log_i(TAG, "uninit_client");
        if (mIpcClientHandle != 0) {
            ipc_uninit_client(mIpcClientHandle);
            // Resetting to zero turns a second uninit_client call, and any later send_message,
            // into a no-op.
            mIpcClientHandle = 0;
        }
    }

    public void send_message(int event_id, String data, int data_len) {
        LoggerUtils.Log_i(TAG, "send_message " + event_id + data);
        if (mIpcClientHandle != 0) {
            ipc_send_message(mIpcClientHandle, event_id, data, data_len);
        }
    }

    @Override
    public void msg_callback(int test_item, int event_id, String dev, int tv_sec, int tv_usec, String data, int data_len) {
        super.msg_callback(test_item, event_id, dev, tv_sec, tv_usec, data, data_len);
    }
}
