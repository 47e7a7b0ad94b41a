/*
 * Hosts the Flutter UI; after the engine is configured, it locks the screen to portrait when the
 * portrait_only resource is set and installs the plugins' error handler.
 */
package com.telteren.meetingowl

import android.content.pm.ActivityInfo
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import plugins.Plugins

class MainActivity: FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Suppressible undeliverable errors are logged and dropped; any other error is rethrown.
        Plugins.setErrorHandler(UndeliverableErrorHandler)
    }
}
