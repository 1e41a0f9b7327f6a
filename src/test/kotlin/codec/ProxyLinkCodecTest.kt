package codec

import app.xray.config.XrayConfigBuilder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.util.Base64

/** Share links to the proxy outbound of the client config (the config a connect hands to the core). */
class ProxyLinkCodecTest {
    private fun proxy(link: String): JSONObject =
        XrayConfigBuilder.defaults.fromLink(link).build().getJSONArray("outbounds").getJSONObject(0)

    @Test
    fun vlessRealityLink() {
        val out = proxy("vless://uuid-1@10.0.0.1:443?security=reality&sni=example.test&pbk=KEY&sid=ab&fp=firefox&flow=xtls-rprx-vision#Name")
        assertEquals("proxy", out.getString("tag"))
        val user = out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0)
        assertEquals("uuid-1", user.getString("id"))
        assertEquals("xtls-rprx-vision", user.getString("flow"))
        val stream = out.getJSONObject("streamSettings")
        assertEquals("reality", stream.getString("security"))
        assertEquals("KEY", stream.getJSONObject("realitySettings").getString("publicKey"))
        assertFalse(stream.has("tlsSettings"))
    }

    @Test
    fun trojanDefaultsToTls() {
        val out = proxy("trojan://secret@h.example:8443?type=grpc&serviceName=svc#T")
        assertEquals("secret", out.getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getString("password"))
        val stream = out.getJSONObject("streamSettings")
        assertEquals("tls", stream.getString("security"))
        assertEquals("svc", stream.getJSONObject("grpcSettings").getString("serviceName"))
    }

    @Test
    fun shadowsocksBothForms() {
        val userInfo = Base64.getUrlEncoder().withoutPadding().encodeToString("aes-256-gcm:pw".toByteArray())
        val a = proxy("ss://$userInfo@1.2.3.4:8388#S").getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals("aes-256-gcm", a.getString("method"))
        assertEquals("pw", a.getString("password"))
        val whole = Base64.getEncoder().encodeToString("chacha20-ietf-poly1305:p2@5.6.7.8:9000".toByteArray())
        val b = proxy("ss://$whole#S").getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals("5.6.7.8", b.getString("address"))
        assertEquals(9000, b.getInt("port"))
        assertEquals("p2", b.getString("password"))
    }

    @Test
    fun vmessBase64Json() {
        val body = JSONObject().put("add", "v.example").put("port", "443").put("id", "u").put("net", "ws")
            .put("path", "/p").put("host", "cdn.example").put("tls", "tls").toString()
        val out = proxy("vmess://" + Base64.getEncoder().encodeToString(body.toByteArray()))
        assertEquals("vmess", out.getString("protocol"))
        val ws = out.getJSONObject("streamSettings").getJSONObject("wsSettings")
        assertEquals("/p", ws.getString("path"))
        assertEquals("cdn.example", ws.getJSONObject("headers").getString("Host"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun unknownSchemeIsRefused() {
        XrayConfigBuilder.defaults.fromLink("wireguard://x@1.2.3.4:51820")
    }
}
