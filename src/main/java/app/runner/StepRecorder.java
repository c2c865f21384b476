/*
 * Declares a recorder for run output, namely messages, indexed screen paths, run identity, flow
 * steps and notes, each recorded through a suspending call.
 */
package app.runner;

import com.altatix.findbugs.step.FlowStep;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface StepRecorder {

    /**
     * Lets callers test whether recording is active; it is the only member that does not suspend.
     */
    boolean isEnabled();

    Object recordMessage(String text, Continuation<? super Unit> continuation);

    Object recordScreen(String screenPath, int index, Continuation<? super Unit> continuation);

    Object record(String runId, String platform, String device, Continuation<? super Unit> continuation);

    Object recordSteps(List<FlowStep> steps, Continuation<? super Unit> continuation);

    Object recordNote(String text, Continuation<? super Unit> continuation);
}
