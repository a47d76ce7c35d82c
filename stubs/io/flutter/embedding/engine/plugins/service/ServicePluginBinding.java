// Stand-in for Flutter's embedding (not served by a registry): only the type LifeAware names.
package io.flutter.embedding.engine.plugins.service;

/**
 * Flutter's declares getService; this declares nothing.
 */
public interface ServicePluginBinding {
}
