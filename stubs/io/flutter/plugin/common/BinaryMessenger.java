// Stand-in for the Flutter engine's BinaryMessenger: it only keeps each channel's handler under the
// channel's name, where the host finds it. No codec, no threads.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  public final Map<String, Object> handlers = new HashMap<>();

  void setHandler(String channel, Object handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }
}
