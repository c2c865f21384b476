/*
 * Declares a suspending check of whether an app id is present on a test device.
 */
package app.runner;

import com.altatix.findbugs.target.TestDevice;

import kotlin.coroutines.Continuation;

public interface DeviceChecker {

    Object hasApp(TestDevice device, String appId, Continuation<? super Boolean> continuation);
}
