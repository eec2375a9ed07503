package app.ptp;

import E1.r7;

import java.util.Map;

/**
 * Passes the captured map reference to callback without copying it. h hands the same map to each
 * new instance, so changes made to it before k runs are what callback sees.
 */
public final class SendMapContinuation extends u4.h_2 implements A4.p_2 {
    public final P3.o_2 callback;
    public final Map params;

    public SendMapContinuation(P3.o_2 resultCallback, Map params, s4.c_2 continuation) {
        super(2, continuation);
        this.callback = resultCallback;
        this.params = params;
    }

    @Override
    public final Object e(Object scope, Object completion) {
        ((SendMapContinuation) h((I4.w_2) scope, (s4.c_2) completion))
                .k(p4.i_2.a);
        return p4.i_2.a;
    }

    @Override
    public final s4.c_2 h(Object scope, s4.c_2 completion) {
        return new SendMapContinuation(callback, params, completion);
    }

    @Override
    public final Object k(Object result) {
        t4.a_2 suspended = t4.a_2.COROUTINE_SUSPENDED;
        r7.b(result);
        callback.c(params);
        return p4.i_2.a;
    }
}
