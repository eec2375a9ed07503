package app.ptp;

import E1.r7;

/**
 * Hands the captured flag to callback once per run. h copies callback and flag into a new
 * instance, so repeated runs report the same flag.
 */
public final class SendBooleanContinuation extends u4.h_2 implements A4.p_2 {
    public final P3.o_2 callback;
    public final boolean flag;

    public SendBooleanContinuation(P3.o_2 resultCallback, boolean flag, s4.c_2 continuation) {
        super(2, continuation);
        this.callback = resultCallback;
        this.flag = flag;
    }

    @Override
    public final Object e(Object scope, Object completion) {
        ((SendBooleanContinuation) h((I4.w_2) scope, (s4.c_2) completion))
                .k(p4.i_2.a);
        return p4.i_2.a;
    }

    @Override
    public final s4.c_2 h(Object scope, s4.c_2 completion) {
        return new SendBooleanContinuation(callback, flag, completion);
    }

    @Override
    public final Object k(Object result) {
        t4.a_2 suspended = t4.a_2.COROUTINE_SUSPENDED;
        r7.b(result);
        Boolean boxed = flag;
        callback.c(boxed);
        return p4.i_2.a;
    }
}
