// Stand-in for Flutter's BinaryMessenger, which no registry serves. It plays the Dart side: send() calls
// the app on a channel and returns the result; sentToDart records the app's calls to Dart.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** "method arguments" of each call to Dart, in order. */
    public final List<String> sentToDart = new ArrayList<>();

    /** "success VALUE", "error CODE MESSAGE" or "notImplemented" (also with no handler). */
    public String send(String channel, String method, Object arguments) {
        String[] outcome = {"notImplemented"};
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    outcome[0] = "success " + result;
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    outcome[0] = "error " + errorCode + " " + errorMessage;
                }

                @Override
                public void notImplemented() {
                }
            });
        }
        return outcome[0];
    }
}
