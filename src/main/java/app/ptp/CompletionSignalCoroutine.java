package app.ptp;

import E1.r7;

public final class CompletionSignalCoroutine extends u4.h_2 implements A4.p_2 {
    public final P3.o_2 result;
    public final int count;

    public CompletionSignalCoroutine(P3.o_2 result, int count, s4.c_2 continuation) {
        this.result = result;
        this.count = count;
        super(2, continuation);
    }

    @Override
    public final Object e(Object p1, Object p2) {
        // Builds a fresh instance bound to the given continuation and runs it from its start.
        return ((CompletionSignalCoroutine) h((I4.w_2) p1, (s4.c_2) p2)).k(p4.i_2.a);
    }

    @Override
    public final s4.c_2 h(Object p1, s4.c_2 continuation) {
        return new CompletionSignalCoroutine(result, count, continuation);
    }

    @Override
    public final Object k(Object p1) {
        t4.a_2 suspended = t4.a_2.COROUTINE_SUSPENDED;
        r7.b(p1);
        // Answers result with count in a single step. No path here returns the suspended marker.
        Integer i = new Integer(count);
        result.c(i);
        return p4.i_2.a;
    }
}
