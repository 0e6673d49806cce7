package tasks;

public interface CompletionListener {
    void cancel2(PendingTask task);
}
