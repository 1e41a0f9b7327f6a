/*
 * Gives every implementer the shared BackgroundExecutors instance as a constant.
 */
package app.layout;

public interface ExecutorProvider {
    BackgroundExecutors executors = BackgroundExecutors.INSTANCE;
}
