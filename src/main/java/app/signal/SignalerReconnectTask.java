/*
 * Scheduled by SignalerClient after an abnormal close; it reconnects only if the socket is still
 * closed, and a failed attempt is only printed.
 */
package app.signal;

import com.orhanobut.logger.Logger;

class SignalerReconnectTask implements Runnable {

    final SignalerClient signaler;

    SignalerReconnectTask(SignalerClient signaler) {
        this.signaler = signaler;
    }

    @Override
    public void run() {
        Logger.i("signaler reconnect");
        if (signaler.isClosed()) {
            try {
                signaler.reconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
