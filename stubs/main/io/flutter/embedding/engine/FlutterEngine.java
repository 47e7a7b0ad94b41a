// Stand-in for the Flutter host's engine, which no registry serves here: it runs no Dart code.
package io.flutter.embedding.engine;

import android.content.Context;

public class FlutterEngine {
    public FlutterEngine(Context context) {
    }
}
