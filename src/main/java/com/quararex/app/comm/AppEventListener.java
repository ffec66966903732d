/*
 * Receives each AppEvent that AppTransport.msg_callback builds from incoming data.
 */
package com.quararex.app.comm;

public interface AppEventListener {
    public void do_recvmsg(AppEvent msg);
}
