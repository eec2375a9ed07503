/*
 * Packs many unrelated background jobs into one Runnable. The int kind picks a branch of run(),
 * and first and second carry that branch's operands, which are cast to whatever types the branch
 * expects. Constructors fix the kind and decide which operand goes into first and which into
 * second, so a kind paired with wrong argument types fails only as a ClassCastException when run()
 * executes. Branches cover trigger-URI registration, session-id lookup gated by analytics-storage
 * consent, DMA consent storage with a precedence check, remote-service connection, task
 * continuations, a batched runnable drain loop, reference-queue draining and a guarded single
 * call. Only kind 12 changes first after construction.
 */
package tasks;

import B.Z0_2;
import B.z0_2;

import B2.d_2;

import E1.D5;

import I4.A_2;
import I4.F_2;
import I4.u_2;

import K1.A0_2;
import K1.B0_2;
import K1.E_2;
import K1.K1_2;
import K1.O1_2;
import K1.Q1_2;
import K1.S0_2;
import K1.S_2;
import K1.a0_2;
import K1.c0_2;
import K1.d0_2;
import K1.j1_2;
import K1.l1;
import K1.m1_2;
import K1.n0_2;
import K1.n1_2;
import K1.o_2;
import K1.p_2;
import K1.u0_2;
import K1.v1_2;
import K1.x0_2;
import K1.z1_2;

import M2.e_2;

import N1.f;
import N1.h_2;
import N1.j_2;
import N1.l_2;
import N1.m_2;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.internal.measurement.L_2;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import o1.c_2;

import p1.k_2;

import q1.z_2;

import s4.i_2;

public final class PtpPhotoImporter implements Runnable {
    // Selects which task run() performs.
    public final int kind;
    /**
     * Second operand; its type depends on kind and is fixed at construction.
     */
    public final Object second;
    /**
     * First operand; not final because kind 12 overwrites it with each runnable it pulls from the
     * task source.
     */
    public Object first;

    /**
     * Generic constructor: obj becomes first and obj2 second, the opposite order from the
     * four-argument constructor.
     */
    public PtpPhotoImporter(int i, Object obj, Object obj2) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final String toString() {
        // Only kind 0 gets a custom form, which includes second; every other kind falls back to
        // Object.toString().
        switch (this.kind) {
            case 0:
                A.i_2 stringHelper = new A.i_2(PtpPhotoImporter.class.getSimpleName());
                Z0_2 valueHolder = new Z0_2(25, false);
                ((Z0_2) stringHelper.b0).Z = valueHolder;
                // The old tail's Z now points at the new holder, and the new holder becomes the
                // tail; swapping these two lines would make the holder point at itself.
                stringHelper.b0 = valueHolder;
                valueHolder.Y = (Z0_2) this.second;
                return stringHelper.toString();
            default:
                return super.toString();
        }
    }

    @Override
    public final void run() {
        q1.i_2 appContext2;
        switch (this.kind) {
            case 0:
                Z0_2 taskCompletionSource = (Z0_2) this.second;
                b_2 future = (b_2) this.first;
                try {
                    // If D5.a throws ExecutionException, its cause is reported through T; a
                    // RuntimeException or Error is reported as is. Either way the success steps
                    // below are skipped.
                    D5.a(future);
                } catch (ExecutionException e) {
                    taskCompletionSource.T(e.getCause());
                    return;
                } catch (RuntimeException | Error e2) {
                    taskCompletionSource.T(e2);
                    return;
                }
                // Success path: the object in Z is reset (g0 false, h0 1), the Y entry's X is
                // logged as a registered trigger URI, and G() is invoked.
                S0_2 consentManager = (S0_2) taskCompletionSource.Z;
                consentManager.i();
                taskCompletionSource.x();
                consentManager.g0 = false;
                consentManager.h0 = 1;
                S_2 logger = ((n0_2) consentManager.X).d0;
                n0_2.l(logger);
                logger.k0.b(((z1_2) taskCompletionSource.Y).X, "Successfully registered trigger URI");
                consentManager.G();
                return;
            case 1:
                x0_2 serviceConnection = (x0_2) this.first;
                serviceConnection.d();
                // When e_2.f() is true, this same runnable is passed to r() and the method
                // returns, so the reset below waits for that later run.
                if (e_2.f()) {
                    serviceConnection.e().r(this);
                    return;
                }
                o_2 sessionState = (o_2) this.second;
                // Reads and clears c in one pass; a() runs only if c was non-zero, so a second run
                // on an already-cleared state does nothing.
                boolean z = sessionState.c != 0;
                sessionState.c = 0;
                if (z) {
                    sessionState.a();
                    return;
                }
                return;
            case 2:
                n1_2 dispatcher = ((AppMeasurementDynamiteService) this.second).a.o();
                dispatcher.i();
                dispatcher.j();
                // After i() and j(), posts a d_2 job built from the dispatcher, y(false), the
                // callback in first and the code 7.
                dispatcher.w(new d_2(dispatcher, dispatcher.y(false), (L_2) this.first, 7));
                return;
            case 3:
                u0_2 uploadTask = (u0_2) this.second;
                uploadTask.a.A();
                K1.e_2 eventRequest = (K1.e_2) this.first;
                // Both branches check the app id with z_2.g and look up its record, and both do
                // nothing when O returns null. Only the final call differs: Y when Z.a() is null,
                // X otherwise.
                if (eventRequest.Z.a() == null) {
                    String appId = eventRequest.X;
                    z_2.g(appId);
                    Q1_2 record = uploadTask.a.O(appId);
                    if (record != null) {
                        uploadTask.a.Y(eventRequest, record);
                    }
                    return;
                } else {
                    String appId = eventRequest.X;
                    z_2.g(appId);
                    Q1_2 record = uploadTask.a.O(appId);
                    if (record != null) {
                        uploadTask.a.X(eventRequest, record);
                    }
                    return;
                }
            case 4:
                u0_2 uploadTask2 = (u0_2) this.second;
                uploadTask2.a.A();
                K1_2 appMeasurementApp = uploadTask2.a;
                // e().i() and k0() run before the record steps, and l0 always runs before m0 on
                // the record in first.
                appMeasurementApp.e().i();
                appMeasurementApp.k0();
                Q1_2 clientRecord = (Q1_2) this.first;
                z_2.d(clientRecord.X);
                appMeasurementApp.l0(clientRecord);
                appMeasurementApp.m0(clientRecord);
                return;
            case 5:
                S0_2 consentManager2 = (S0_2) this.second;
                v1_2 consentRouter = ((n0_2) consentManager2.X).f0;
                n0_2.k(consentRouter);
                n0_2 appMeasurementApp2 = (n0_2) consentRouter.X;
                d0_2 consentStore = appMeasurementApp2.c0;
                n0_2.j(consentStore);
                Long sessionId;
                // The id stays null in three cases: analytics storage consent is denied, s(now)
                // returns true, or the stored value is 0. A stored 0 therefore means no id.
                if (!consentStore.p().i(A0_2.ANALYTICS_STORAGE)) {
                    S_2 logger5 = appMeasurementApp2.d0;
                    n0_2.l(logger5);
                    logger5.i0.a("Analytics storage consent denied; will not get session id");
                    sessionId = null;
                } else {
                    d0_2 consentStore2 = appMeasurementApp2.c0;
                    n0_2.j(consentStore2);
                    if (!consentStore2.s(System.currentTimeMillis())) {
                        a0_2 sessionIdPref = consentStore2.o0;
                        if (sessionIdPref.a() != 0L) {
                            sessionId = sessionIdPref.a();
                        } else {
                            sessionId = null;
                        }
                    } else {
                        sessionId = null;
                    }
                }
                n0_2 appMeasurementApp3 = (n0_2) consentManager2.X;
                L_2 connectDirectly = (L_2) this.first;
                // A non-null id goes to the sink through R. Otherwise the callback in first is
                // answered with null directly, and a RemoteException from that call is logged, not
                // rethrown.
                if (sessionId != null) {
                    O1_2 consentSink = appMeasurementApp3.g0;
                    n0_2.j(consentSink);
                    consentSink.R(connectDirectly, sessionId);
                    return;
                }
                try {
                    connectDirectly.s(null);
                    return;
                } catch (RemoteException e3) {
                    S_2 logger2 = appMeasurementApp3.d0;
                    n0_2.l(logger2);
                    logger2.d0.b(e3, "getSessionId failed with exception");
                    return;
                }
            case 6:
                S0_2 consentManager3 = (S0_2) this.second;
                n0_2 appMeasurementApp4 = (n0_2) consentManager3.X;
                d0_2 consentStore3 = appMeasurementApp4.c0;
                n0_2.j(consentStore3);
                consentStore3.i();
                consentStore3.i();
                // The stored string, or null when the key is absent, is parsed so its a can be
                // compared with the proposed settings.
                p_2 storedSettings = p_2.b(consentStore3.m().getString("dma_consent_settings", (String) null));
                p_2 dmaConsentSettings = (p_2) this.first;
                // B0_2.l compares the proposed a with the stored a. When it returns false, the
                // proposal is dropped and only the proposed source number is logged.
                if (B0_2.l(dmaConsentSettings.a, storedSettings.a)) {
                    // apply() queues the write without waiting for it, so the log line and posted
                    // jobs below can run before the value reaches storage.
                    SharedPreferences.Editor edit = consentStore3.m().edit();
                    edit.putString("dma_consent_settings", dmaConsentSettings.b);
                    edit.apply();
                    n0_2.l(appMeasurementApp4.d0);
                    appMeasurementApp4.d0.l0.b(dmaConsentSettings, "Setting DMA consent(FE)");
                    n0_2 appMeasurementApp5 = (n0_2) consentManager3.X;
                    // If o().s() is false, a j1_2 job is posted only when r() is true; otherwise
                    // an l1 job is posted with no further check.
                    if (!appMeasurementApp5.o().s()) {
                        n1_2 dispatcher3 = appMeasurementApp5.o();
                        dispatcher3.i();
                        dispatcher3.j();
                        if (dispatcher3.r()) {
                            dispatcher3.w(new j1_2(dispatcher3, dispatcher3.y(false), 1));
                        }
                        return;
                    }
                    n1_2 dispatcher2 = appMeasurementApp5.o();
                    dispatcher2.i();
                    dispatcher2.j();
                    dispatcher2.w(new l1(dispatcher2, 1));
                    return;
                }
                S_2 logger3 = appMeasurementApp4.d0;
                n0_2.l(logger3);
                logger3.j0.b(Integer.valueOf(dmaConsentSettings.a), "Lower precedence consent source ignored, proposed source");
                return;
            case 7:
                S0_2 consentManager4 = (S0_2) this.first;
                consentManager4.i();
                // Runs only on API level 30 or higher; on older devices nothing is queued and G()
                // is not called.
                if (Build.VERSION.SDK_INT >= 30) {
                    d0_2 consentStore4 = ((n0_2) consentManager4.X).c0;
                    n0_2.j(consentStore4);
                    SparseArray triggerTimes = consentStore4.o();
                    List triggerUris = (List) this.second;
                    Iterator it = triggerUris.iterator();
                    while (it.hasNext()) {
                        z1_2 triggerUri = (z1_2) it.next();
                        int triggerId = triggerUri.Z;
                        // A trigger is queued when no time is stored for its id, or when the
                        // stored time is older than its Y. For example, stored 100 with Y 150
                        // queues it, while stored 150 with Y 150 does not.
                        if (!triggerTimes.contains(triggerId) || ((Long) triggerTimes.get(triggerId)).longValue() < triggerUri.Y) {
                            consentManager4.F().add(triggerUri);
                        }
                    }
                    // G() is called once, after the whole list has been scanned.
                    consentManager4.G();
                    return;
                }
                return;
            case 8:
                m1_2 serviceConnector = (m1_2) this.second;
                // Under the connector's lock, clears a. Unless z() is true, it then calls i(),
                // installs the handle from first as b0, and calls v() and then x().
                synchronized (serviceConnector) {
                    serviceConnector.a = false;
                    n1_2 eventDispatcher = serviceConnector.c;
                    if (!eventDispatcher.z()) {
                        S_2 logger4 = ((n0_2) eventDispatcher.X).d0;
                        n0_2.l(logger4);
                        logger4.k0.a("Connected to remote service");
                        E_2 remoteServiceHandle = (E_2) this.first;
                        eventDispatcher.i();
                        eventDispatcher.b0 = remoteServiceHandle;
                        eventDispatcher.v();
                        eventDispatcher.x();
                    }
                }
                // Outside the lock, any executor in e0 is stopped with shutdownNow and the field
                // is nulled, so a later run finds null and skips this step.
                ExecutorService executorService = ((m1_2) this.second).c.e0;
                if (executorService != null) {
                    executorService.shutdownNow();
                    ((m1_2) this.second).c.e0 = null;
                    return;
                }
                return;
            case 9:
                K1_2 appMeasurementImpl = (K1_2) this.first;
                appMeasurementImpl.A();
                appMeasurementImpl.e().i();
                // The list is created on first use. Then the runnable from second is appended and
                // q() is called, all after e().i().
                if (appMeasurementImpl.n0 == null) {
                    appMeasurementImpl.n0 = new ArrayList();
                }
                appMeasurementImpl.n0.add((Runnable) this.second);
                appMeasurementImpl.q();
                return;
            case 10:
                l_2 taskContinuation = (l_2) this.second;
                h_2 continuationResult;
                try {
                    // Applies Z's e to the finished task in first. An exception of type f is
                    // unwrapped to its cause when that cause is an Exception; otherwise the f
                    // itself is reported through b0.k.
                    continuationResult = (h_2) taskContinuation.Z.e((h_2) this.first);
                } catch (f e5) {
                    if (e5.getCause() instanceof Exception) {
                        taskContinuation.b0.k((Exception) e5.getCause());
                        return;
                    } else {
                        taskContinuation.b0.k(e5);
                        return;
                    }
                } catch (Exception e6) {
                    taskContinuation.b0.k(e6);
                    return;
                }
                // A null result is reported through m rather than b0.k.
                if (continuationResult == null) {
                    taskContinuation.m(new NullPointerException("Continuation returned null"));
                    return;
                }
                // The continuation is registered with the result's b and a using j_2.b, an m_2
                // wrapping it is added to the result's b, and then p() is called on the result.
                D.a_2 scheduler = j_2.b;
                continuationResult.b(scheduler, taskContinuation);
                continuationResult.a(scheduler, taskContinuation);
                N1.o_2 taskImpl = (N1.o_2) continuationResult;
                taskImpl.b.h(new m_2(scheduler, (N1.b_2) taskContinuation));
                taskImpl.p();
                return;
            case 11:
                // b0 is read and called while holding Y; when b0 is null, nothing is delivered.
                synchronized (((m_2) this.second).Y) {
                    N1.e_2 callback = (N1.e_2) ((m_2) this.second).b0;
                    if (callback != null) {
                        callback.b(((h_2) this.first).e());
                    }
                }
                return;
            case 12:
                N4.h_2 taskSource = (N4.h_2) this.second;
                // Drains runnables. A throwable from one is handed to A_2.i with i_2.X instead of
                // escaping, and w() supplies the next runnable until it returns null.
                int runCount = 0;
                try {
                    while (true) {
                        try {
                            ((Runnable) this.first).run();
                        } catch (Throwable th) {
                            A_2.i(th, i_2.X);
                        }
                        Runnable next = taskSource.w();
                        if (next == null) {
                            return;
                        }
                        this.first = next;
                        // runCount is never reset. Runs 1 to 15 continue directly, and from the
                        // 16th run onward, every completed run asks u whether to hand the worker
                        // back.
                        if (++runCount < 16) {
                            continue;
                        }
                        // After 16 tasks in a row, hand the worker back if the dispatcher asks for it.
                        u_2 targetDispatcher = taskSource.b0;
                        boolean dispatchNeeded;
                        try {
                            dispatchNeeded = targetDispatcher.u(taskSource);
                        } catch (Throwable th2) {
                            // A failure inside u is wrapped in F_2 together with the dispatcher
                            // and the source.
                            throw new F_2(th2, targetDispatcher, taskSource);
                        }
                        if (dispatchNeeded) {
                            // When u returns true, this same runnable, whose first already holds
                            // the next pending task, is passed to N4.b_2.k and the loop exits.
                            N4.b_2.k(taskSource.b0, taskSource, this);
                            return;
                        }
                    }
                } catch (Throwable th5) {
                    // A throwable escaping the loop decrements the source's g0 counter under f0
                    // and is rethrown unchanged. The normal exit through a null next does not
                    // decrement.
                    synchronized (taskSource.f0) {
                        N4.h_2.g0.decrementAndGet(taskSource);
                    }
                    throw sneakyThrow(th5);
                }
            case 13:
                Set pendingReferences = (Set) this.second;
                // Blocks on the queue in first for each enqueued reference. clear() runs only when
                // removing the reference from its a succeeds, and the loop ends once the set in
                // second is empty.
                while (!pendingReferences.isEmpty()) {
                    try {
                        g3.j_2 reference = (g3.j_2) ((ReferenceQueue) this.first).remove();
                        if (reference.a.remove(reference)) {
                            reference.clear();
                        }
                    } catch (InterruptedException unused) {
                        // Keep draining until every pending reference is gone.
                    }
                }
                return;
            case 14:
                Runnable runnable3 = (Runnable) this.second;
                c0_2 callGuard = (c0_2) this.first;
                // Claims the slot by swapping in the current thread; z_2.j receives whether the
                // slot was empty before.
                boolean z2 = ((AtomicReference) callGuard.d).getAndSet(Thread.currentThread()) == null;
                z_2.j(z2);
                try {
                    runnable3.run();
                } catch (Throwable th3) {
                    // On failure the slot is reset and f() is called before rethrowing. Errors
                    // from this cleanup are attached as suppressed, so the original throwable is
                    // what propagates.
                    try {
                        ((AtomicReference) callGuard.d).set((Object) null);
                        callGuard.f();
                    } catch (Throwable th4) {
                        th3.addSuppressed(th4);
                    }
                    throw th3;
                }
                ((AtomicReference) callGuard.d).set((Object) null);
                // Success path, in the same order as the failure path: the slot was cleared on the
                // line above, before f().
                callGuard.f();
                return;
            default:
                o.x0_2 connectionRequest = (o.x0_2) this.second;
                // Looks up the instance for key c in j; when there is none, the result is dropped.
                k_2 apiInstance = (k_2) ((p1.d_2) connectionRequest.f).j.get((p1.a_2) connectionRequest.c);
                if (apiInstance != null) {
                    n1.b_2 connectionResult = (n1.b_2) this.first;
                    // A Y of 0 takes the success path: a is set and g is called on the c_2 in b.
                    // Any other result is passed to o unchanged.
                    if (connectionResult.Y == 0) {
                        connectionRequest.a = true;
                        c_2 ptpObjectInfo = (c_2) connectionRequest.b;
                        // When l() is true, g receives d and e only if d is non-null. Otherwise g
                        // receives null and i().
                        if (ptpObjectInfo.l()) {
                            if (connectionRequest.a && (appContext2 = (q1.i_2) connectionRequest.d) != null) {
                                ptpObjectInfo.g(appContext2, (Set) connectionRequest.e);
                                return;
                            }
                            return;
                        }
                        try {
                            ptpObjectInfo.g((q1.i_2) null, ptpObjectInfo.i());
                            return;
                        } catch (SecurityException e7) {
                            Log.e("GoogleApiManager", "Failed to get service from broker. ", e7);
                            ptpObjectInfo.k("Failed to get service from broker.");
                            apiInstance.o(new n1.b_2(10), (Exception) null);
                            return;
                        }
                    } else {
                        apiInstance.o(connectionResult, (Exception) null);
                        return;
                    }
                } else {
                    return;
                }
        }
    }

    /**
     * Four-argument constructor: obj goes to second and obj2 to first, the reverse of the
     * three-argument constructor.
     */
    public PtpPhotoImporter(Object obj, Object obj2, int i, boolean z) {
        this.kind = i;
        this.second = obj;
        this.first = obj2;
    }

    /**
     * Each typed constructor below fixes one kind and puts its operands where that branch of run()
     * reads them; this one builds kind 9, with the impl in first and the runnable in second.
     */
    public PtpPhotoImporter(z0_2 source, K1_2 appMeasurementImpl, Runnable runnable) {
        this.kind = 9;
        this.first = appMeasurementImpl;
        this.second = runnable;
    }

    public PtpPhotoImporter(o_2 sessionState, x0_2 serviceConnection) {
        this.kind = 1;
        this.first = serviceConnection;
        this.second = sessionState;
    }

    public PtpPhotoImporter(u0_2 uploadTask, K1.e_2 eventRequest) {
        this.kind = 3;
        this.first = eventRequest;
        this.second = uploadTask;
    }

    public PtpPhotoImporter(u0_2 uploadTask, Q1_2 clientRecord) {
        this.kind = 4;
        this.first = clientRecord;
        this.second = uploadTask;
    }

    /**
     * Kinds 6 and 5 are told apart only by the second parameter type: a p_2 gives kind 6, an L_2
     * gives kind 5.
     */
    public PtpPhotoImporter(S0_2 consentManager, p_2 dmaConsentSettings) {
        this.kind = 6;
        this.first = dmaConsentSettings;
        this.second = consentManager;
    }

    public PtpPhotoImporter(S0_2 consentManager, L_2 callback) {
        this.kind = 5;
        this.first = callback;
        this.second = consentManager;
    }

    public PtpPhotoImporter(m1_2 serviceConnector, E_2 remoteServiceHandle) {
        this.kind = 8;
        this.first = remoteServiceHandle;
        this.second = serviceConnector;
    }

    public PtpPhotoImporter(AppMeasurementDynamiteService service, L_2 callback) {
        this.kind = 2;
        this.first = callback;
        this.second = service;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked at runtime, so the original throwable propagates unwrapped;
        // the RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
