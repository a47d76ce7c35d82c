/*
 * Abstract callback that holds one untyped ad object and receives string-keyed values through
 * call.
 */
package com.braririo.ad.flutter_ad;

import java.util.Map;

/**
 * @brief 通用回调处理
 */
public abstract class CallBack {
    Object ad = null;

    public Object getAd() {
        return ad;
    }

    public void setAd(Object ad) {
        this.ad = ad;
    }

    public abstract void call(Map<String,Object> map);

}
