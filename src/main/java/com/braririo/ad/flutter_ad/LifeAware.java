/*
 * Declares hooks matching the Flutter plugin lifecycle callbacks for engine attach and detach,
 * activity attach and detach, the config-change detach and reattach pair, and service attach and
 * detach.
 */
package com.braririo.ad.flutter_ad;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.service.ServicePluginBinding;

public interface LifeAware {

    void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) ;

    void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) ;

    /**
     * Counterpart to onDetachedFromActivityForConfigChanges, for when a recreated activity becomes
     * available again.
     */
    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onAttachedToActivity(ActivityPluginBinding binding) ;

    void onDetachedFromActivity();

    void onAttachedToService(ServicePluginBinding binding);

    void onDetachedFromService();
}
