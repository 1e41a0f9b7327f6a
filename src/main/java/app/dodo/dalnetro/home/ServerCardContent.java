/*
 * Stores the arguments of HomeCards.HomeCard so the card can be drawn later as a two-argument
 * function taking a composer and an Integer. The three colours are kept as long values, and
 * defaultBits is passed through unchanged.
 */
package app.dodo.dalnetro.home;

import app.layout.NotificationCard;

public final class ServerCardContent implements functions.Function2 {
    public final NotificationCard info;
    public final androidx.compose.ui.t modifier;
    public final long background;
    public final long contentColor;
    public final long borderColor;
    public final functions.Clock content;
    public final int changedBits;
    public final int defaultBits;

    public ServerCardContent(NotificationCard info, androidx.compose.ui.t modifier, long background, long contentColor, long borderColor, functions.Clock content, int changedBits, int defaultBits) {
        this.info = info;
        this.modifier = modifier;
        this.background = background;
        this.contentColor = contentColor;
        this.borderColor = borderColor;
        this.content = content;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((Integer) obj2).getClass();
        // ORs 1 into the saved changed bits before b_2.z, so a stored 6 becomes 7 and a stored 7
        // stays 7.
        int changedFlags = androidx.compose.runtime.b_2.z(this.changedBits | 1);
        HomeCards.HomeCard(this.info, this.modifier, this.background, this.contentColor, this.borderColor, this.content, (androidx.compose.runtime.m_2) obj, changedFlags, this.defaultBits);
        return LocaleTable.Unit.INSTANCE;
    }
}
