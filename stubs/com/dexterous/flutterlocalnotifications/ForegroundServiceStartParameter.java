// Plain stand-in for flutter_local_notifications' foreground service parameter.
package com.dexterous.flutterlocalnotifications;

import java.io.Serializable;

public class ForegroundServiceStartParameter implements Serializable {
}
