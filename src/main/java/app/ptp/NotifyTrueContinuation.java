package app.ptp;

import E1.r7;

/**
 * Same behaviour as SendTrueContinuation: k always hands Boolean.TRUE to callback, and h rebuilds
 * it from callback alone.
 */
public final class NotifyTrueContinuation extends u4.h_2 implements A4.p_2 {
    public final P3.o_2 callback;

    public NotifyTrueContinuation(P3.o_2 resultCallback, s4.c_2 continuation) {
        super(2, continuation);
        this.callback = resultCallback;
    }

    @Override
    public final Object e(Object scope, Object completion) {
        ((NotifyTrueContinuation) h((I4.w_2) scope, (s4.c_2) completion))
                .k(p4.i_2.a);
        return p4.i_2.a;
    }

    @Override
    public final s4.c_2 h(Object scope, s4.c_2 completion) {
        return new NotifyTrueContinuation(callback, completion);
    }

    @Override
    public final Object k(Object result) {
        t4.a_2 suspended = t4.a_2.COROUTINE_SUSPENDED;
        r7.b(result);
        Boolean boxed = Boolean.TRUE;
        callback.c(boxed);
        return p4.i_2.a;
    }
}
