/*
 * Orders either networks or toggle-group buttons, chosen by kind, using the context object given
 * at construction: a ConnectivityManager for kind 0 and a MaterialButtonToggleGroup for any other
 * kind.
 */
package ping.support;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

import H6.g_2;

public final class OrderComparator implements Comparator {
    public final Object context;
    public final int kind;

    public OrderComparator(int i3, Object context) {
        this.kind = i3;
        this.context = context;
    }

    @Override
    public final int compare(Object other, Object first) {
        switch (kind) {
            case 0: {
                // Validated networks rank above others, Wi-Fi breaks ties.
                final Network secondNetwork = (Network) first;
                final ConnectivityManager connectivityManager = (ConnectivityManager) context;
                final NetworkCapabilities netCapsFirst = connectivityManager.getNetworkCapabilities(secondNetwork);
                // Scores the second argument as 2 for NET_CAPABILITY_VALIDATED (16) plus 1 for
                // TRANSPORT_WIFI (1). So validated Wi-Fi gives 3, validated non-Wi-Fi 2,
                // unvalidated Wi-Fi 1, and a network with no capabilities 0.
                final Integer valueFirst = (netCapsFirst != null && netCapsFirst.hasCapability(16) ? 2 : 0) + (netCapsFirst != null && netCapsFirst.hasTransport(1) ? 1 : 0);
                final NetworkCapabilities netCapsSecond = connectivityManager.getNetworkCapabilities((Network) other);
                final Integer valueSecond = (netCapsSecond != null && netCapsSecond.hasCapability(16) ? 2 : 0) + (netCapsSecond != null && netCapsSecond.hasTransport(1) ? 1 : 0);
                // The second argument's score is passed first, so the two operands are swapped
                // relative to compare's parameter order.
                return g_2.k(valueFirst, valueSecond);
            }
            default: {
                final MaterialButton buttonFirst = (MaterialButton) other;
                final MaterialButton buttonSecond = (MaterialButton) first;
                final MaterialButtonToggleGroup group = (MaterialButtonToggleGroup) context;
                // Boolean.compareTo puts false before true, so buttons with E_3 false come first,
                // then unpressed before pressed; any remaining tie falls back to each button's
                // child index in the group.
                int result = Boolean.valueOf(buttonFirst.E_3).compareTo(Boolean.valueOf(buttonSecond.E_3));
                if (result == 0) {
                    result = Boolean.valueOf(buttonFirst.isPressed()).compareTo(Boolean.valueOf(buttonSecond.isPressed()));
                    if (result == 0) {
                        result = Integer.valueOf(group.indexOfChild(buttonFirst)).compareTo(Integer.valueOf(group.indexOfChild(buttonSecond)));
                    }
                }
                return result;
            }
        }
    }
}
