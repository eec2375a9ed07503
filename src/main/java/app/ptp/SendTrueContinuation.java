package app.ptp;

import E1.r7;

/**
 * Always reports Boolean.TRUE to callback. It captures nothing but callback, so h needs only
 * callback and the new completion.
 */
public final class SendTrueContinuation extends u4.h_2 implements A4.p_2 {
    public final P3.o_2 callback;

    public SendTrueContinuation(P3.o_2 resultCallback, s4.c_2 continuation) {
        super(2, continuation);
        this.callback = resultCallback;
    }

    @Override
    public final Object e(Object scope, Object completion) {
        ((SendTrueContinuation) h((I4.w_2) scope, (s4.c_2) completion))
                .k(p4.i_2.a);
        return p4.i_2.a;
    }

    @Override
    public final s4.c_2 h(Object scope, s4.c_2 completion) {
        return new SendTrueContinuation(callback, completion);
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
