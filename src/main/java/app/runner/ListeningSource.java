/*
 * Declares a suspending lookup of Listening data for a given port number.
 */
package app.runner;

import com.altatix.findbugs.target.Listening;

import kotlin.coroutines.Continuation;

public interface ListeningSource {

    Object fetchListening(int port, Continuation<? super Listening> continuation);
}
