// Stand-in for the Flutter embedding's activity binding; the plug-in reads nothing from it.
package io.flutter.embedding.engine.plugins.activity;

public class ActivityPluginBinding {
}
