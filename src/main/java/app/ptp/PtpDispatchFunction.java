/*
 * A two-argument callback whose kind selects one of three jobs: relaying an imported file, logging
 * and relaying a reconnection attempt, or checking a coroutine context element against a flow
 * collector's context. The first two launch a coroutine on a fresh Main-dispatched scope, so the
 * Flutter-facing work runs on the main thread. The third acts as a fold step over context elements
 * and returns a running count.
 */
package app.ptp;

import kotlinx.coroutines.Job;

import android.util.Log;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.internal.ScopeCoroutine;

public final class PtpDispatchFunction implements Function2<Object, Object, Object> {
    public final int kind;
    public final Object state;

    public PtpDispatchFunction(int kind, Object state) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        Job job = null;
        // kind decides the behaviour and how state and the arguments are cast. Kinds 0 and 1
        // expect a PtpCameraPlugin, any other kind a SafeCollector.
        switch (kind) {
            case 0:
                String path = (String) p0;
                String filename = (String) p1;
                // A new scope is created for each call, so the launched ImportFileCoroutine is not
                // tied to the lifetime of the caller's coroutine.
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ImportFileCoroutine((PtpCameraPlugin) state, path,
                    filename, null));
                return Unit.INSTANCE;
            case 1:
                int attempt = (Integer) p0;
                int maxAttempts = (Integer) p1;
                Log.d("PtpCameraPlugin", "Reconnection attempt " + attempt + " of " + maxAttempts);
                // After logging, for example, "Reconnection attempt 2 of 5", the attempt and the
                // maximum are passed to SaveStreamedPhotoTask on a Main-dispatched scope.
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SaveStreamedPhotoTask((PtpCameraPlugin) state, attempt, maxAttempts, null));
                return Unit.INSTANCE;
            default:
                // acc counts the elements matched so far. Integer.MIN_VALUE is returned for a
                // non-job element that differs from the collector's.
                int acc = (Integer) p0;
                CoroutineContext.Element element = (CoroutineContext.Element) p1;
                CoroutineContext.Key key = element.getKey();
                CoroutineContext.Element collectElement = ((SafeCollector) state).collectContext.get(key);
                // For the job element, walks up from the emitting job past ScopeCoroutine instances.
                // Emission is allowed only if the walk stops at the collector's own job, otherwise
                // it throws.
                if (key == Job.Key) {
                    Job jobA = (Job) collectElement;
                    Job jobB = (Job) element;
                    while (jobB != null) {
                        if (jobB == jobA || !(jobB instanceof ScopeCoroutine)) {
                            job = jobB;
                            break;
                        }
                        Job parent = jobB;
                        jobB = parent != null ? parent.getParent() : null;
                    }
                    if (job != jobA) {
                        throw new IllegalStateException(("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + job + ", expected child of " + jobA + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'").toString());
                    }
                    // When the collector context has no job, only a chain made entirely of
                    // ScopeCoroutine instances ends at null and passes the check, and it adds
                    // nothing to the count.
                    return jobA != null ? acc + 1 : acc;
                }
                // Any other key must map to the identical element in the collector's context. A
                // different or absent element yields Integer.MIN_VALUE.
                if (element != collectElement) {
                    return Integer.MIN_VALUE;
                }
                return acc + 1;
        }
    }
}
