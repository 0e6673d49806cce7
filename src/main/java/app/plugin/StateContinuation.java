/*
 * Suspend frame that records the resumed value, sets the label's sign bit and calls
 * SuspendCalls.invoke again with itself as continuation.
 */
package app.plugin;

public final class StateContinuation extends continuations.SuspendFrame {
  public Object result;
  public int label;

  @Override
  public final Object invokeSuspend(Object obj) {
    this.result = obj;
    this.label |= Integer.MIN_VALUE;
    return SuspendCalls.invoke(null, 0L, this);
  }

  public StateContinuation(coroutine.Resumable parent) {
    super(parent);
  }
}
