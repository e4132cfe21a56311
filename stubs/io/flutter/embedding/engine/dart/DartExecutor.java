// Stand-in for Flutter's DartExecutor, which no registry serves: the messenger to the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor extends BinaryMessenger {
    public BinaryMessenger getBinaryMessenger() {
        // Flutter's returns a separate messenger, not the executor.
        return this;
    }
}
