package app.layout;

/**
 * Field-less DataParsers variant offered as one shared instance.
 */
public final class NoneState extends DataParsers {
    public static final NoneState instance = new NoneState();
}
