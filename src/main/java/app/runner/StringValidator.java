/*
 * Declares a suspending yes-or-no check on a single string value.
 */
package app.runner;

import kotlin.coroutines.Continuation;

public interface StringValidator {

    Object validate(String value, Continuation<? super Boolean> continuation);
}
