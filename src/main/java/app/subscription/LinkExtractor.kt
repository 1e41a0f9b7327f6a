/*
 * Pulls proxy share links and Xray profiles out of a subscription body. parseBody first reads the
 * body as JSON through XrayConfigConverter, which fills profiles and placeholder entries. Profiles
 * whose representative link is shared get a marked link. Only when no links, no profiles and no
 * JSON come out does it fall back to scanning raw text, base64 payloads, HTML snippets and JSON
 * string values. collectAllLinks drives a bounded breadth-first walk that feeds every decoded or
 * extracted piece back through the same extractors, while splitLinks yields nothing for
 * WireGuard-style configs.
 */
package app.subscription

import app.json.JsonParser
import app.model.ParsedSubscription
import app.entries.HeaderEntry
import java.util.regex.Pattern

object LinkExtractor {
  /**
   * Splits on LF or CRLF, so lines from either line-ending style come out without a trailing
   * carriage return.
   */
  val lineSplitter = Pattern.compile("\r?\n").toRegex()
  /**
   * Matches a line holding only "[interface]", with any ASCII or Unicode whitespace around it;
   * MULTILINE binds ^ and $ to each line, so the section may sit anywhere in the text.
   */
  val interfacePattern =
      Pattern.compile(
          "^[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*\\[interface\\][\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*$",
          Pattern.MULTILINE or Pattern.CASE_INSENSITIVE)
  /**
   * Matches a line assigning a non-empty value to privatekey; splitLinks treats text as a
   * WireGuard config only when this and interfacePattern both match.
   */
  val privateKeyPattern =
      Pattern.compile(
          "^[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*privatekey[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*=[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*.+$",
          Pattern.MULTILINE or Pattern.CASE_INSENSITIVE)
  /**
   * Anything outside the standard and URL-safe base64 alphabets; decodeBase64 deletes these, so
   * line breaks or spaces inside a payload do not stop decoding.
   */
  val nonBase64Regex = Pattern.compile("[^A-Za-z0-9+/=_-]").toRegex()
  /**
   * The lazy body makes each textarea end at its nearest closing tag, so two textareas give two
   * snippets rather than one spanning both.
   */
  val textareaPattern =
      Pattern.compile("<textarea[^>]*>([\\s\\S]*?)</textarea>", Pattern.CASE_INSENSITIVE)
  val prePattern =
      Pattern.compile("<pre[^>]*>([\\s\\S]*?)</pre>", Pattern.CASE_INSENSITIVE)
  val clipboardPattern =
      Pattern.compile("data-clipboard-text=\\\"([^\\\"]+)\\\"", Pattern.CASE_INSENSITIVE)
  val valuePattern =
      Pattern.compile("value=\\\"([^\\\"]+)\\\"", Pattern.CASE_INSENSITIVE)

  /**
   * Keeps group 1 of every match in pattern order: all textareas, then pre blocks, then clipboard
   * attributes, then value attributes. Whitespace-only captures are dropped and the rest are
   * stored trimmed; duplicates are kept.
   */
  fun extractHtmlSnippets(text: String): ArrayList<String> {
    val snippets = ArrayList<String>()
    listOf(textareaPattern, prePattern, clipboardPattern, valuePattern).forEach {
        pattern ->
      val matcher = pattern.matcher(text)
      while (matcher.find()) {
        val snippet = matcher.group(1) ?: continue
        if (trimJsonWhitespace(snippet).isNotEmpty()) {
          snippets.add(trimJsonWhitespace(snippet))
        }
      }
    }
    return snippets
  }

  /**
   * The WireGuard check looks at the whole text, but LinkSplitter gets the original untrimmed
   * text.
   */
  fun splitLinks(text: String): List<String> {
    val trimmed = trimJsonWhitespace(trimJsonWhitespace(text))
    // WireGuard configs are not split into links
    if (trimmed.isNotEmpty() &&
        interfacePattern.matcher(trimmed).find() &&
        privateKeyPattern.matcher(trimmed).find()) {
      return emptyList()
    }
    return LinkSplitter.extractLinks(text)
  }

  /**
   * Empty text returns before splitting; because result is a LinkedHashSet, repeated links keep
   * their first-seen position.
   */
  fun addLinks(result: LinkedHashSet<String>, text: String) {
    if (text.isEmpty()) {
      return
    }
    result.addAll(splitLinks(text))
  }

  /**
   * Succeeds only if the whole text is one JSON value with nothing but whitespace around it. For
   * example, "[1] x" leaves position short of the length and gives an empty list. Any parse
   * exception also gives an empty list, so non-JSON and JSON without strings look the same to
   * callers.
   */
  fun parseStructuredStrings(text: String): List<String> {
    return try {
      val strings = ArrayList<String>()
      val parser = JsonParser(text)
      parser.skipWhitespace()
      val value = parser.readValueDepth(0)
      parser.skipWhitespace()
      if (parser.position != text.length) {
        JsonParser.throwInvalidJson()
      }
      collectStrings(strings, value)
      strings
    } catch (e: Exception) {
      emptyList()
    }
  }

  /**
   * Walks depth-first through list items and map values in order; map keys are ignored, and
   * numbers, booleans and null add nothing.
   */
  fun collectStrings(result: ArrayList<String>, node: Any?) {
    when (node) {
      is String -> result.add(node)
      is List<*> -> node.forEach { collectStrings(result, it) }
      is Map<*, *> -> node.values.forEach { collectStrings(result, it) }
    }
  }

  /**
   * Each dequeued string adds its split links. Then its base64 decoding, its HTML snippets, its
   * JSON strings and, for multi-line text, each trimmed line are queued for the same treatment.
   * The cap of 100 dequeues bounds the work even when decoding keeps producing new strings.
   */
  fun collectAllLinks(text: String): List<String> {
    val queue = ArrayDeque<String>()
    queue.addLast(text)
    val seen = HashSet<String>()
    val results = LinkedHashSet<String>()
    var iterations = 0
    while (queue.isNotEmpty() && iterations < 100) {
      iterations++
      val current = queue.removeFirst()
      // seen.add both tests and records, so a string queued twice before its first turn is still
      // processed once.
      if (current.isEmpty() || !seen.add(current)) {
        continue
      }
      results.addAll(splitLinks(current))
      decodeBase64(current)?.let { decoded ->
        if (decoded !in seen) {
          queue.addLast(decoded)
        }
      }
      extractHtmlSnippets(current).forEach { snippet ->
        if (snippet !in seen) {
          queue.addLast(snippet)
        }
      }
      parseStructuredStrings(current).forEach { extracted ->
        if (extracted !in seen) {
          queue.addLast(extracted)
        }
      }
      if ('\n' in current) {
        current.split(lineSplitter).forEach { line ->
          val trimmed = trimJsonWhitespace(line)
          if (trimmed.isNotEmpty() && trimmed !in seen) {
            queue.addLast(trimmed)
          }
        }
      }
    }
    return results.toList()
  }

  fun parseBody(body: String): ParsedSubscription {
    val jsonSource = body
    val unwrapped = XrayConfigConverter.unwrapEmbeddedJson(jsonSource)
    val jsonConfig = when (unwrapped) {
        is Map<*, *> -> unwrapped
        is List<*> -> unwrapped
        else -> null
      }
    // root is the JSON tree when the body unwraps to an object or array; otherwise it is the raw
    // body string.
    val root = jsonConfig ?: body
    val validator =
        Validator(
            /* acceptOutbound = */ true,
            /* acceptXrayLinks = */ true)
    val parsedProfiles = ArrayList<XrayProfile>()
    val links = LinkedHashSet<String>()
    val seen = HashSet<String>()
    val placeholders = ArrayList<HeaderEntry>()
    // The same validator instance walks root first and is then handed to collectLinks.
    validator.validate(/* depth = */ 0, /* node = */ root)
    XrayConfigConverter.collectLinks(
        validator = validator,
        visitedText = seen,
        links = parsedProfiles,
        headers = placeholders,
        uniqueLinks = links,
        value = root,
        depth = 0)
    // Counts how many profiles share each representative link.
    val linkCounts = HashMap<String, Int>()
    parsedProfiles.forEach { profile ->
      linkCounts.merge(profile.representativeLink, 1, Int::plus)
    }
    val sourceProfiles =
        ArrayList<XrayProfile>(parsedProfiles.size)
    // A profile keeps its own link only when its representative link is unique among profiles and
    // does not also appear among the collected direct links.
    parsedProfiles.forEach { profile ->
      val duplicate =
          linkCounts[profile.representativeLink] != 1 ||
              profile.representativeLink in links
      if (!duplicate) {
        sourceProfiles.add(profile)
        return@forEach
      }
      // Shared links get a profile marker so each profile stays addressable
      val representativeLink = profile.representativeLink
      val hashIndex = representativeLink.indexOf('#')
      val base = if (hashIndex < 0) representativeLink else representativeLink.substring(0, hashIndex)
      val fragment = if (hashIndex < 0) "" else representativeLink.substring(hashIndex)
      val separator = if ('?' in base) "&" else "?"
      sourceProfiles.add(
          XrayProfile(
              id = profile.id,
              name = profile.name,
              link = "$base${separator}dodo-profile=${profile.id}$fragment",
              representativeLink = profile.representativeLink,
              configJson = profile.configJson))
    }
    val sourceProfilesById = sourceProfiles.associateBy(XrayProfile::id)
    // A placeholder holds either a profile id, resolved to that profile's possibly marked link, or
    // a raw link; distinct drops repeats and keeps first-seen order.
    val resolvedPlaceholders =
        placeholders
            .map { placeholder ->
              val (reference, rawLink) = placeholder
              if (reference != null) sourceProfilesById.getValue(reference).link else rawLink!!
            }
            .distinct()
    // mixLinks is true whenever at least one Xray profile was found, whether or not direct links
    // exist.
    val hasPureXrayConfig = sourceProfiles.isNotEmpty()
    val mixLinks = hasPureXrayConfig
    var linksList = resolvedPlaceholders
    // Nothing structured found: look for plain, base64-encoded or HTML-embedded links
    if (linksList.isEmpty() && !hasPureXrayConfig && jsonConfig == null) {
      val fallbackLinks = LinkedHashSet<String>()
      addLinks(fallbackLinks, body)
      try {
        // A failing LinkCodec.decode is ignored so the remaining fallback steps still run.
        addLinks(fallbackLinks, LinkCodec.decode(body, false))
      } catch (e: Exception) {
      }
      // Each snippet is tried both as plain text and, when it decodes, as base64 content.
      extractHtmlSnippets(body).forEach({ node ->
        addLinks(fallbackLinks, node)
        val decoded = decodeBase64(node) ?: return@forEach
        addLinks(fallbackLinks, decoded)
        fallbackLinks.addAll(collectAllLinks(decoded))
      })
      val decoded = decodeBase64(body)
      if (decoded != null) {
        addLinks(fallbackLinks, decoded)
        fallbackLinks.addAll(collectAllLinks(decoded))
        decoded.split(lineSplitter).forEach { line ->
          addLinks(fallbackLinks, trimJsonWhitespace(line))
          fallbackLinks.addAll(collectAllLinks(trimJsonWhitespace(line)))
        }
        parseStructuredStrings(decoded).forEach { extracted ->
          addLinks(fallbackLinks, extracted)
          decodeBase64(extracted)?.let { nested ->
            addLinks(fallbackLinks, nested)
            fallbackLinks.addAll(collectAllLinks(nested))
          }
        }
      }
      // Line-by-line scanning runs only when every earlier fallback found nothing; each line is
      // tried as base64 first and then as plain text.
      if (fallbackLinks.isEmpty()) {
        body.split(lineSplitter).forEach { line ->
          val trimmed = trimJsonWhitespace(line)
          if (trimmed.isEmpty()) {
            return@forEach
          }
          decodeBase64(trimmed)?.let { nested ->
            addLinks(fallbackLinks, nested)
            fallbackLinks.addAll(collectAllLinks(nested))
          }
          addLinks(fallbackLinks, trimmed)
          fallbackLinks.addAll(collectAllLinks(trimmed))
        }
      }
      parseStructuredStrings(body).forEach { extracted ->
        addLinks(fallbackLinks, extracted)
        decodeBase64(extracted)?.let { nested ->
          addLinks(fallbackLinks, nested)
          fallbackLinks.addAll(collectAllLinks(nested))
        }
      }
      linksList = fallbackLinks.toList()
    }
    // Keys are the final links, which stay distinct for shared representative links because those
    // carry the profile marker.
    val xrayConfigs = sourceProfiles.associate { it.link to it.configJson }
    return ParsedSubscription(
        linksToConfigs = xrayConfigs,
        directLinks = linksList,
        mixLinks = mixLinks)
  }

  /**
   * Accepts an optional case-insensitive "base64:" prefix, removes characters outside the alphabet
   * and pads to a multiple of 4. For example, "YWJj\nZA" becomes "YWJjZA", of length 6, then
   * "YWJjZA==". Returns null for an empty payload or when byte decoding or strict UTF-8 decoding
   * throws.
   */
  fun decodeBase64(input: String): String? {
    val trimmed = trimJsonWhitespace(input)
    val normalized =
        if (trimmed.lowercase().startsWith("base64:"))
            trimJsonWhitespace(trimmed.substring(7))
        else
            trimmed
    val payload = normalized.replace(nonBase64Regex, "")
    if (payload.isEmpty()) {
      return null
    }
    var padded = payload
    val remainder = payload.length % 4
    if (remainder != 0) {
      padded += "=".repeat(4 - remainder)
    }
    return try {
      decodeUtf8Strict(decodeBase64Bytes(padded))
    } catch (e: Exception) {
      null
    }
  }
}
