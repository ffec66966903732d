/*
 * Runs the IPC server side. init_server binds the first free TCP port, the run methods launch
 * executables through that server, and the send and stop methods push commands to a device and
 * test item. Every method shares mIpcServerHandle, so init_server has to succeed first. While the
 * handle is zero the command methods do nothing, but the run methods still pass the zero handle to
 * the native call. Replies come back through msg_callback to the listener.
 */
package com.quararex.app.common;

import com.quararex.app.comm.AppEventListener;
import com.valvilin.common.LoggerUtils;

public class AppServer extends AppTransport {
    private final String TAG = "AppServer";
    /**
     * Stays empty until init_server binds a port; getServAddr returns it as is.
     */
    private String mServAddr = "";
    private int mIpcServerHandle = 0;

    public AppServer(final AppEventListener listener) {
        super(listener, 0);
    }

    public boolean init_server() {
        mServAddr = "";
        for (int i = 0; i < 100; ++i) {
            String serv_addr = "tcp://:" + (9201 + i);
            LoggerUtils.Log_i(TAG, "ipc_init_server:" + serv_addr);
            mIpcServerHandle = ipc_init_server(serv_addr, "msg_callback");
            if (mIpcServerHandle != 0) {
                mServAddr = serv_addr;
                break;
            }
        }

        // If all 100 attempts fail, the handle is still zero and mServAddr stays empty.
        if (mIpcServerHandle == 0) {
            LoggerUtils.Log_e(TAG, "init server failed");
            return false;
        }

        LoggerUtils.Log_i(TAG, "init_server ok " + mServAddr);
        return true;
    }
    
    public void uninit_server() {
        if (0 != mIpcServerHandle) {
            ipc_uninit_server(mIpcServerHandle);
            mIpcServerHandle = 0;
            LoggerUtils.Log_i(TAG, "uninit_server");
        }
    }

    public String getServAddr() {
        return mServAddr;
    }

    public boolean RunAppAnalysis(String dll_path, String exe_path,
            String app_analysis_dev) {
        LoggerUtils.Log_i(TAG, "dll_path:" + dll_path);
        LoggerUtils.Log_i(TAG, "exe_path:" + exe_path);
        // Sets the su -c prefix and the LD_LIBRARY_PATH export on the handle before the test is
        // launched.
        ipc_set_su_file_path(mIpcServerHandle, "su -c", "export LD_LIBRARY_PATH="
                + dll_path);
        // exe_path is joined directly to multipleappanalysis, so it needs a trailing path
        // separator. A zero result from ipc_run_test counts as failure.
        int success = ipc_run_test(mIpcServerHandle, exe_path
                + "multipleappanalysis", app_analysis_dev, "");

        if (0 == success) {
            LoggerUtils.Log_e(TAG, "RunAppAnalysis failed");
            return false;
        } else {
            LoggerUtils.Log_i(TAG, "RunAppAnalysis ok");
            return true;
        }
    }

    public boolean RunTest(String libPath, String exeFile, String dev,
            String args) {
        ipc_set_su_file_path(mIpcServerHandle, "su -c", "export LD_LIBRARY_PATH="
                + libPath);
        int success = ipc_run_test(mIpcServerHandle, exeFile, dev, args);

        if (0 == success) {
            LoggerUtils.Log_e(TAG, "RunTest failed");
            return false;
        } else {
            LoggerUtils.Log_i(TAG, "RunTest ok");
            return true;
        }
    }

    /**
     * Unlike RunTest and RunAppAnalysis, this sets no su prefix or library path before launching
     * client_path.
     */
    public boolean run_client(String client_path, String dev, String args) {
        LoggerUtils.Log_i(TAG, "ipc_run_test");
        LoggerUtils.Log_i(TAG, "client path=" + client_path);

        int success = ipc_run_test(mIpcServerHandle, client_path, dev, args);

        if (0 == success) {
            LoggerUtils.Log_e(TAG, "run test failed");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends msg under the same fixed event id as send_starttest. msg must be non-null, and the
     * length passed is msg.length(), which counts UTF-16 chars.
     */
    public void StartTest(String dev, int test_item, String msg) {
        LoggerUtils.Log_i(TAG, "StartTest " + msg);
        if (mIpcServerHandle != 0) {
            ipc_send_command(mIpcServerHandle, dev, test_item, 0x3e9, msg,
                    msg.length());
        }
    }

    public void StopAnalysisData(String app_analysis_dev,
            int app_analysis_test, int app_analysis_send_comd) {
        LoggerUtils.Log_i(TAG, "StopAnalysis");
        // The payload is two CRLF-terminated key=value lines, and the sub_event line names the
        // action. The event id comes from the caller.
        String event_data = "sub_event=STOP_ANALYSIS\r\n" + "stop_analysis=1\r\n";
        if (mIpcServerHandle != 0) {
            ipc_send_command(mIpcServerHandle, app_analysis_dev,
                    app_analysis_test, app_analysis_send_comd, event_data,
                    event_data.length());
        }
    }

    public void StopAppAnalysis(String app_analysis_dev,
            int app_analysis_test, int app_analysis_stop_test) {
        LoggerUtils.Log_i(TAG, "StopAppAnalysis");
        if (mIpcServerHandle != 0) {
            // Sends an empty payload with length 0 under the caller-supplied event id.
            ipc_send_command(mIpcServerHandle, app_analysis_dev,
                    app_analysis_test, app_analysis_stop_test, "",
                    0);
        }
    }

    public void StopTest(String dev, int test_item) {
        LoggerUtils.Log_i(TAG, "StopTest");
        if (mIpcServerHandle != 0) {
            // Uses a fixed event id with an empty payload, unlike StopAppAnalysis, which takes its
            // event id from the caller.
            ipc_send_command(mIpcServerHandle, dev, test_item, 0x3ee, "",
                    0);
        }
    }

    public void send_analysis_starttest(String msg,
            String app_analysis_dev, int app_analysis_test,
            int app_analysis_start_test) {
        LoggerUtils.Log_i(TAG, "send_analysis_starttest " + msg);
        if (mIpcServerHandle != 0) {
            ipc_send_command(mIpcServerHandle, app_analysis_dev,
                    app_analysis_test, app_analysis_start_test, msg, msg.length());
        }
    }

    public void send_starttest(String dev, int test_item, String msg) {
        LoggerUtils.Log_i(TAG, "send_starttest " + msg);
        if (mIpcServerHandle != 0) {
            ipc_send_command(mIpcServerHandle, dev, test_item, 0x3e9, msg,
                    msg.length());
        }
    }

    /**
     * Behaves like send_starttest but also passes obj through to the native call.
     */
    public void send_starttest_new(String dev, int test_item, String msg, Object obj) {
        LoggerUtils.Log_i(TAG, "send_starttest_new " + msg);
        if (mIpcServerHandle != 0) {
            ipc_send_command_new(mIpcServerHandle, dev, test_item, 0x3e9, msg,
                    msg.length(), obj);
        }
    }

    public void SetAppActionType(int app_type, int action_type,
            String app_analysis_dev, int app_analysis_test,
            int app_analysis_send_comd) {
        LoggerUtils.Log_i(TAG, "SetAppActionType:" + action_type);
        // For action_type 2 the payload is sub_event=SET_MPACTION_TYPE, then CRLF, then
        // action_type=2, then CRLF.
        String event_data = "sub_event=SET_MPACTION_TYPE\r\n" + "action_type="
                + action_type + "\r\n";
        if (mIpcServerHandle != 0) {
            ipc_send_command(mIpcServerHandle, app_analysis_dev,
                    app_analysis_test, app_analysis_send_comd, event_data,
                    event_data.length());
        }
    }

    public void send_command(String dev, int test_item, String sub_event,
            String msg) {
        LoggerUtils.Log_i(TAG, "send_command " + msg);
        // Prefixes a sub_event line and appends CRLF. For example, sub_event START with msg a=1
        // gives sub_event=START, CRLF, a=1, CRLF, and the length sent is 22.
        String cmd = "sub_event=" + sub_event + "\r\n" + msg + "\r\n";
        if (mIpcServerHandle != 0) {
            ipc_send_command(mIpcServerHandle, dev, test_item, 0x3ea, cmd,
                    cmd.length());
        }
    }

    @Override
    public void msg_callback(int test_item, int event_id, String dev,
            int tv_sec, int tv_usec, String data, int data_len) {
        // Only delegates to AppTransport.msg_callback, which builds the event and hands it to the
        // listener.
        super.msg_callback(test_item, event_id, dev, tv_sec, tv_usec, data,
                data_len);
    }

}
