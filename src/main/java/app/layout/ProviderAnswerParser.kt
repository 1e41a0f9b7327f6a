/*
 * Turns a provider's raw service answer into a ServiceServerMarking by checking, in order, the
 * size, strict UTF-8 decoding, a JSON object parse, and then each field against the expected
 * provider and host. Every failed check goes through throwInvalidAnswer, so callers see one
 * ReportFailureException message whatever went wrong. A returned marking therefore means every
 * check passed.
 */
package app.layout

import app.dodo.dalnetro.geo.isWhitespaceOrSpace
import app.log.isHexString16
import app.log.toIntegerOrNull
import app.network.ProxyLinks
import k3.k_2
import org.json.JSONObject
import org.json.JSONTokener
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

// Parses and validates a provider's service answer.
internal object ProviderAnswerParser {
  // Words that must not appear in notification texts.
  private val bannedPattern =
    k_2(
      "vpn|впн|\\bprox(?:y|ies)\\b|прокси|vless|vmess|trojan|shadowsocks|hysteria" +
        "|\\breality\\b|xhttp|wireguard|v2ray|\\bsocks\\b|xray|remnawave|marzban" +
        "|subscri(?:ption|ber)|подписк|подписок|подписчик|провайдер|provider" +
        "|обход|обойти|bypass|unblock|цензур|censor",
      0
    )

  // Decodes ANY answer into the fields we use. Any structure/type
  // mismatch -> ReportFailureException("invalid service answer").
  fun parseServiceAnswer(
    providerId: String,
    host: String,
    bytes: ByteArray
  ): ServiceServerMarking {
    // Answers over 32768 bytes are rejected before any decoding work.
    if (bytes.size > 32768) throwInvalidAnswer()
    val text = try {
      // REPORT makes malformed or unmappable bytes throw instead of being replaced, so invalid
      // UTF-8 rejects the answer rather than passing through altered.
      Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
    } catch (e: CharacterCodingException) { null }
    if (text == null) throwInvalidAnswer()
    // A parse failure or a non-object top-level value, such as an array, becomes null and rejects
    // the answer.
    val root = runCatching { JSONTokener(text).nextValue() }.getOrNull() as? JSONObject
      ?: throwInvalidAnswer()
    if (root.opt("schema") != "dodo-provider-service/v1") throwInvalidAnswer()
    val answerProviderId = root.opt("providerId") as? String ?: throwInvalidAnswer()
    // Provider ids compare case-insensitively, but the marking keeps the answer's own spelling;
    // the host must match exactly.
    if (answerProviderId.lowercase() != providerId.lowercase()) throwInvalidAnswer()
    val answerHost = root.opt("host") as? String ?: throwInvalidAnswer()
    if (answerHost != host) throwInvalidAnswer()
    // Revision must convert through toIntegerOrNull and be at least 1, so zero or a negative value
    // rejects.
    val revision = (root.opt("revision")).toIntegerOrNull() ?: throwInvalidAnswer()
    if (revision < 1) throwInvalidAnswer()
    val server = root.opt("server") as? JSONObject ?: throwInvalidAnswer()
    val serverFp = server.opt("fp") as? String ?: throwInvalidAnswer()
    if (!serverFp.isHexString16()) throwInvalidAnswer()
    val modes = root.opt("modes") as? JSONObject ?: throwInvalidAnswer()
    val afterExpiry = modes.opt("afterExpiry") as? Boolean ?: throwInvalidAnswer()
    val trialPush = modes.opt("trial") as? Boolean ?: throwInvalidAnswer()
    val alwaysPush = modes.opt("always") as? Boolean ?: throwInvalidAnswer()
    if (!afterExpiry && !trialPush && !alwaysPush) throwInvalidAnswer()
    val texts = root.opt("texts") as? JSONObject ?: throwInvalidAnswer()
    // buttonUrl must always be a string, but it is checked and kept only when afterExpiry or
    // trialPush is set.
    val buttonUrl = root.opt("buttonUrl") as? String ?: throwInvalidAnswer()
    val daysLeft =
      if (modes.has("days") && !modes.isNull("days")) {
        val days = modes.opt("days").toIntegerOrNull() ?: throwInvalidAnswer()
        if (days !in 1..30) throwInvalidAnswer()
        days
      } else {
        null
      }
    val serverLink =
      if (server.has("link") && !server.isNull("link")) {
        val link = server.opt("link") as? String ?: throwInvalidAnswer()
        if (link.toByteArray().size > 4096 ||
          link.any { it.isWhitespaceOrSpace() } ||
          ProxyLinks.parseEndpoint(link) == null
        ) {
          throwInvalidAnswer()
        }
        link
      } else {
        null
      }
    val textsByLang = linkedMapOf<String, Texts>()
    // Both ru and en blocks are mandatory, each with string title, body and button.
    for (lang in listOf("ru", "en")) {
      val textBlock = texts.opt(lang) as? JSONObject ?: throwInvalidAnswer()
      val title = textBlock.opt("title") as? String ?: throwInvalidAnswer()
      val body = textBlock.opt("body") as? String ?: throwInvalidAnswer()
      val button = textBlock.opt("button") as? String ?: throwInvalidAnswer()
      // Limits count code points, not chars, so an emoji stored as a surrogate pair counts once
      // toward the 60, 300 and 30 limits.
      if (title.codePointCount(0, title.length) > 60 ||
        body.codePointCount(0, body.length) > 300 ||
        button.codePointCount(0, button.length) > 30
      ) {
        throwInvalidAnswer()
      }
      val plain = listOf(title, body, button)
      // If bannedPattern.a returns true for any of the three strings, the whole answer is
      // rejected.
      if (plain.any { value -> bannedPattern.a(value) }) throwInvalidAnswer()
      textsByLang[lang] = Texts(title, body, button)
    }
    // Empty texts are allowed unless a mode that shows a button is on; then all six strings must
    // be non-empty.
    if (afterExpiry || trialPush) {
      if (
        textsByLang.values.any { item ->
          item.title.isEmpty() || item.body.isEmpty() || item.button.isEmpty()
        }
      ) {
        throwInvalidAnswer()
      }
      if (buttonUrl.length > 512 || buttonUrl.isEmpty() ||
        buttonUrl.any { ch -> ch.isWhitespaceOrSpace() }
      ) {
        throwInvalidAnswer()
      }
      val uri = runCatching { URI(buttonUrl) }.getOrNull()
      val scheme = uri?.scheme?.lowercase()
      val withHost = uri?.host
      // Only tg links, or https links whose host contains a dot and which carry no user info,
      // pass; an https URL with host localhost, or with a user name before the host, is rejected.
      val urlOk = scheme == "tg" || (
        scheme == "https" && withHost != null && withHost.contains('.') && uri?.rawUserInfo == null
      )
      if (!urlOk) throwInvalidAnswer()
    }
    // providerId and host come from the answer; buttonUrl is replaced by an empty string unless
    // afterExpiry or trialPush is on, because only then was it validated.
    return ServiceServerMarking(
      answerProviderId,
      answerHost,
      revision,
      serverFp,
      serverLink,
      afterExpiry,
      daysLeft,
      trialPush,
      alwaysPush,
      textsByLang,
      if (afterExpiry || trialPush) buttonUrl else ""
    )
  }

  /**
   * Its Nothing return type lets it sit on the right of elvis operators and end each failed check
   * with the same exception.
   */
  fun throwInvalidAnswer(): Nothing {
    throw ReportFailureException("invalid service answer")
  }
}
