package app.layout;

/**
 * Field-less DataParsers variant offered as one shared instance.
 */
public final class IdleState extends DataParsers {
    public static final IdleState instance = new IdleState();
}
