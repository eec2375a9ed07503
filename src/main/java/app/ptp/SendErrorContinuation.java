package app.ptp;

import E1.r7;

/**
 * Reports the captured exception to callback under the fixed code "CONNECTION_ERROR". Only its
 * message is passed, and getMessage may be null, so null can reach callback.
 */
public final class SendErrorContinuation extends u4.h_2 implements A4.p_2 {
    public final P3.o_2 callback;
    public final Exception error;

    public SendErrorContinuation(P3.o_2 resultCallback, Exception exc, s4.c_2 continuation) {
        super(2, continuation);
        this.callback = resultCallback;
        this.error = exc;
    }

    @Override
    public final Object e(Object scope, Object completion) {
        ((SendErrorContinuation) h((I4.w_2) scope, (s4.c_2) completion))
                .k(p4.i_2.a);
        return p4.i_2.a;
    }

    @Override
    public final s4.c_2 h(Object scope, s4.c_2 completion) {
        return new SendErrorContinuation(callback, error, completion);
    }

    @Override
    public final Object k(Object result) {
        t4.a_2 suspended = t4.a_2.COROUTINE_SUSPENDED;
        r7.b(result);
        callback.a("CONNECTION_ERROR", error.getMessage(), null);
        return p4.i_2.a;
    }
}
