/*
 * Stand-in for the registrant that Flutter's tooling generates; no registry here serves it. The app
 * uses no plugins, so there is nothing to register.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
