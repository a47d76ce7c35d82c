/*
 * Callbacks for the signal connection opening, closing and each JSON message received.
 */
package app.signal;

import com.alibaba.fastjson.JSONObject;

public interface SignalerListener {

    void onOpen();

    void onClose();

    void onMessage(JSONObject message);
}
