/*
 * Declares two suspending operations: one lists string entries, the other writes to a target path.
 */
package app.runner;

import java.nio.file.Path;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface ListingSource {

    Object listEntries(Continuation<? super List<String>> continuation);

    Object writeFile(Path target, Continuation<? super Unit> continuation);
}
