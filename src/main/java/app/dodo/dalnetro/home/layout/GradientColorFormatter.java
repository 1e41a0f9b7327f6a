package app.dodo.dalnetro.home.layout;

import java.util.Arrays;

/** Blends two color stops by [fraction] and formats the channel at the given
 *  index as a two-hex-digit string. */
public final class GradientColorFormatter implements kotlin.jvm.functions.Function1 {
    public final double[] starts;
    public final double[] ends;
    public final double fraction;

    public GradientColorFormatter(double[] starts, double[] ends, double fraction) {
        this.starts = starts;
        this.ends = ends;
        this.fraction = fraction;
    }

    @Override
    public final Object invoke(Object o) {
        Object[] args = new Object[1];
        int index = (Integer) o;
        double start = starts[index];
        // No clamping: a result above 255 yields more than two hex digits.
        args[0] = (int) Math.round(((ends[index] - start) * fraction + start) * 255);
        return String.format("%02x", Arrays.copyOf(args, args.length));
    }
}
