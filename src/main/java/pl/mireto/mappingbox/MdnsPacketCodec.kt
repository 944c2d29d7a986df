/*
 * Encodes and decodes minimal mDNS packets that resolve one host under ".local" to an IPv4
 * address. parseFirstQuestion, matchesLocalHost and buildAResponse serve the answering side, while
 * buildAQuery and parseAResponse serve the asking side. Both parsers rely on readDnsName to walk
 * labels and compression pointers. Both writers share writeLocalHostName and the big-endian
 * helpers. The object keeps no state, so its calls need no particular order.
 */
package pl.mireto.mappingbox

import java.io.ByteArrayOutputStream

internal object MdnsPacketCodec {

  data class DnsQuestion(
    val transactionId: Int,
    val qname: String,
    val qtype: Int,
    val qclass: Int,
    val unicastResponse: Boolean,
  )

  data class DnsARecord(
    val name: String,
    val ipv4: String,
  )

  const val TYPE_A = 1
  const val TYPE_ANY = 255
  const val CLASS_IN = 1

  /**
   * Reads only the first question, which starts right after the 12-byte header. It returns null
   * for responses, a zero QDCOUNT, truncated data or a malformed name. The length parameter lets a
   * caller pass a reused receive buffer that is larger than the datagram.
   */
  fun parseFirstQuestion(packet: ByteArray, length: Int = packet.size): DnsQuestion? {
    if (length < 12 || length > packet.size) return null
    val transactionId = ((packet[0].toInt() and 0xFF) shl 8) or (packet[1].toInt() and 0xFF)
    val flags = ((packet[2].toInt() and 0xFF) shl 8) or (packet[3].toInt() and 0xFF)
    val isResponse = (flags and 0x8000) != 0
    if (isResponse) return null

    val questionCount = ((packet[4].toInt() and 0xFF) shl 8) or (packet[5].toInt() and 0xFF)
    if (questionCount <= 0) return null

    val name = readDnsName(packet, length, 12) ?: return null
    val offset = name.second
    if (offset + 4 > length) return null

    val qtype = ((packet[offset].toInt() and 0xFF) shl 8) or (packet[offset + 1].toInt() and 0xFF)
    val qclassRaw = ((packet[offset + 2].toInt() and 0xFF) shl 8) or (packet[offset + 3].toInt() and 0xFF)
    // The top bit of QCLASS is the mDNS unicast-response flag, so a raw 0x8001 yields qclass 1
    // with unicastResponse true.
    val qclass = qclassRaw and 0x7FFF
    val unicastResponse = (qclassRaw and 0x8000) != 0
    return DnsQuestion(
      transactionId = transactionId,
      qname = name.first,
      qtype = qtype,
      qclass = qclass,
      unicastResponse = unicastResponse,
    )
  }

  /**
   * Skips every question, each a name plus 4 bytes of type and class. It then scans the answers
   * and returns the first A record with exactly 4 bytes of data, stepping over other records by
   * their RDLENGTH.
   */
  fun parseAResponse(packet: ByteArray, length: Int = packet.size): DnsARecord? {
    if (length < 12 || length > packet.size) return null
    val flags = ((packet[2].toInt() and 0xFF) shl 8) or (packet[3].toInt() and 0xFF)
    if ((flags and 0x8000) == 0) return null

    val questionCount = ((packet[4].toInt() and 0xFF) shl 8) or (packet[5].toInt() and 0xFF)
    val answerCount = ((packet[6].toInt() and 0xFF) shl 8) or (packet[7].toInt() and 0xFF)
    if (answerCount <= 0) return null

    var offset = 12
    repeat(questionCount) {
      val q = readDnsName(packet, length, offset) ?: return null
      offset = q.second + 4
      if (offset > length) return null
    }

    repeat(answerCount) {
      val record = readDnsName(packet, length, offset) ?: return null
      val name = record.first
      offset = record.second
      if (offset + 10 > length) return null
      val rtype = ((packet[offset].toInt() and 0xFF) shl 8) or (packet[offset + 1].toInt() and 0xFF)
      // The 10 fixed bytes after the name are TYPE(2), CLASS(2), TTL(4) and RDLENGTH(2), which
      // puts RDLENGTH at offset+8.
      val rdLen = ((packet[offset + 8].toInt() and 0xFF) shl 8) or (packet[offset + 9].toInt() and 0xFF)
      offset += 10
      if (offset + rdLen > length) return null
      if (rtype == TYPE_A && rdLen == 4) {
        val ip = buildString {
          append(packet[offset].toInt() and 0xFF)
          append('.')
          append(packet[offset + 1].toInt() and 0xFF)
          append('.')
          append(packet[offset + 2].toInt() and 0xFF)
          append('.')
          append(packet[offset + 3].toInt() and 0xFF)
        }
        return DnsARecord(name = name, ipv4 = ip)
      }
      offset += rdLen
    }
    return null
  }

  /**
   * Returns the dotted name and the offset just past the name in the original stream. end is fixed
   * at the first pointer or terminator, so after following a pointer the caller resumes after the
   * 2-byte pointer rather than at the pointed-to data.
   */
  private fun readDnsName(packet: ByteArray, length: Int, startOffset: Int): Pair<String, Int>? {
    val labels = mutableListOf<String>()
    var offset = startOffset
    var jumps = 0
    var end = -1
    // The cap of 16 jumps stops pointer cycles. Hitting the cap or running past length leaves end
    // at -1, which yields null.
    while (offset < length && jumps < 16) {
      val len = packet[offset].toInt() and 0xFF
      if (len == 0) {
        if (end < 0) end = offset + 1
        break
      }
      // Both top bits set marks a 14-bit compression pointer; for example, bytes C0 0C point to
      // offset 12.
      if ((len and 0xC0) == 0xC0) {
        if (offset + 1 >= length) return null
        val ptr = ((len and 0x3F) shl 8) or (packet[offset + 1].toInt() and 0xFF)
        if (ptr >= length) return null
        if (end < 0) end = offset + 2
        offset = ptr
        jumps++
        continue
      }
      // Length bytes from 64 to 191 are neither labels nor pointers and fall through to null.
      if (len <= 63 && offset + 1 + len <= length) {
        labels.add(String(packet, offset + 1, len, Charsets.UTF_8))
        offset += len + 1
        continue
      }
      return null
    }
    // The root name, which has no labels, also yields null.
    if (end < 0 || labels.isEmpty()) return null
    return labels.joinToString(".") to end
  }

  fun matchesLocalHost(qname: String, host: String): Boolean {
    val clean = BetaFeatures.sanitizeMdnsHost(host)
    if (clean.isEmpty()) return false
    // The comparison ignores case, surrounding whitespace and trailing dots, so "Box.Local."
    // matches when the sanitized host is "box".
    val normalized = qname.trim().trimEnd('.').lowercase()
    return normalized == "$clean.local"
  }

  fun buildAQuery(host: String, transactionId: Int = 0): ByteArray? {
    val clean = BetaFeatures.sanitizeMdnsHost(host)
    if (clean.isEmpty()) return null
    val out = ByteArrayOutputStream(48)
    writeShort(out, transactionId)
    writeShort(out, 0x0000) // query, recursion desired off
    writeShort(out, 0x0001) // QDCOUNT
    writeShort(out, 0x0000) // ANCOUNT
    writeShort(out, 0x0000) // NSCOUNT
    writeShort(out, 0x0000) // ARCOUNT
    writeLocalHostName(out, clean)
    writeShort(out, TYPE_A)
    writeShort(out, CLASS_IN)
    return out.toByteArray()
  }

  fun buildAResponse(
    transactionId: Int,
    host: String,
    ipv4: ByteArray,
    ttlSeconds: Int = 120,
  ): ByteArray? {
    val clean = BetaFeatures.sanitizeMdnsHost(host)
    if (clean.isEmpty() || ipv4.size != 4) return null
    val out = ByteArrayOutputStream(64)
    writeShort(out, transactionId)
    writeShort(out, 0x8400) // response, authoritative, no recursion
    writeShort(out, 0x0000) // QDCOUNT
    writeShort(out, 0x0001) // ANCOUNT
    writeShort(out, 0x0000) // NSCOUNT
    writeShort(out, 0x0000) // ARCOUNT
    writeLocalHostName(out, clean)
    writeShort(out, TYPE_A)
    writeShort(out, 0x8001) // IN with cache-flush bit
    // The TTL is raised to at least 1, because an mDNS record with TTL 0 announces that the record
    // is being removed.
    writeInt(out, ttlSeconds.coerceAtLeast(1))
    writeShort(out, 4)
    out.write(ipv4)
    return out.toByteArray()
  }

  /**
   * Writes the name as two uncompressed labels, the host and then "local", followed by a zero
   * terminator. The host's byte count becomes its length prefix, so the host must stay within 63
   * bytes to read back as a label.
   */
  private fun writeLocalHostName(out: ByteArrayOutputStream, cleanHost: String) {
    val hostBytes = cleanHost.toByteArray(Charsets.US_ASCII)
    val localBytes = "local".toByteArray(Charsets.US_ASCII)
    out.write(hostBytes.size)
    out.write(hostBytes)
    out.write(localBytes.size)
    out.write(localBytes)
    out.write(0)
  }

  /**
   * Writes the low 16 bits in big-endian order and drops any higher bits; for example, 0x8001
   * becomes bytes 80 01.
   */
  private fun writeShort(out: ByteArrayOutputStream, value: Int) {
    out.write((value ushr 8) and 0xFF)
    out.write(value and 0xFF)
  }

  private fun writeInt(out: ByteArrayOutputStream, value: Int) {
    out.write((value ushr 24) and 0xFF)
    out.write((value ushr 16) and 0xFF)
    out.write((value ushr 8) and 0xFF)
    out.write(value and 0xFF)
  }
}
