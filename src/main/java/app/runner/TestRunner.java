/*
 * Declares a test runner that reports whether it can handle a test reference and runs one in a
 * project directory on a selected device.
 */
package app.runner;

import com.altatix.findbugs.engine.TestRef;
import com.altatix.findbugs.run.RunEvidence;

import java.nio.file.Path;

import kotlin.coroutines.Continuation;

public interface TestRunner {

    boolean canRun(TestRef testRef);

    /**
     * Suspends until the run finishes, then yields RunEvidence through the continuation.
     */
    Object runTest(
            Path projectDir,
            TestRef testRef,
            String deviceSelector,
            StepRecorder stepRecorder,
            Continuation<? super RunEvidence> continuation
    );
}
