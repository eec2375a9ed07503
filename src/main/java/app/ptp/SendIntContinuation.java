package app.ptp;

import E1.r7;

/**
 * Hands the captured int to callback once per run. h rebuilds the instance from callback and
 * value, so every run reports the same number.
 */
public final class SendIntContinuation extends u4.h_2 implements A4.p_2 {
    public final P3.o_2 callback;
    public final int value;

    public SendIntContinuation(P3.o_2 resultCallback, int value, s4.c_2 continuation) {
        super(2, continuation);
        this.callback = resultCallback;
        this.value = value;
    }

    @Override
    public final Object e(Object scope, Object completion) {
        ((SendIntContinuation) h((I4.w_2) scope, (s4.c_2) completion))
                .k(p4.i_2.a);
        return p4.i_2.a;
    }

    @Override
    public final s4.c_2 h(Object scope, s4.c_2 completion) {
        return new SendIntContinuation(callback, value, completion);
    }

    @Override
    public final Object k(Object result) {
        t4.a_2 suspended = t4.a_2.COROUTINE_SUSPENDED;
        r7.b(result);
        Integer boxed = new Integer(value);
        callback.c(boxed);
        return p4.i_2.a;
    }
}
