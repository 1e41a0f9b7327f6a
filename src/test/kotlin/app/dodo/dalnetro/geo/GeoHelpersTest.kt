package app.dodo.dalnetro.geo

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

/** Link parameter decoding and the small text rules the settings rows rest on. */
class GeoHelpersTest {

    @Test
    fun percentDecodingReadsUtf8AndKeepsBrokenEscapes() {
        assertEquals("Мой ключ", GeoUtils.percentDecode("%D0%9C%D0%BE%D0%B9+%D0%BA%D0%BB%D1%8E%D1%87", true))
        assertEquals("a+b", GeoUtils.percentDecode("a+b", false))
        assertEquals("100%", GeoUtils.percentDecode("100%", true))
        assertEquals("%zz😀", GeoUtils.percentDecode("%zz😀", true))
    }

    @Test
    fun onlyNonBlankLinesCount() {
        assertEquals(2, UiUtils.countNonBlankLines("geosite:ru\n\n   \ndomain:example.com\n"))
    }

    @Test
    fun largeNumbersFollowTheLocaleGrouping() {
        assertEquals("12,345", SettingsIcons.formatLargeNumber(12345, Locale.US))
        assertEquals("1.234.567", SettingsIcons.formatLargeNumber(1234567L, Locale.GERMANY))
    }
}
