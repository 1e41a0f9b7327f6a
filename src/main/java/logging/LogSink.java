package logging;

/** Receives the sing-box core's log lines. */
public interface LogSink {
    void write(String message);
}
