/*
 * Holds one multipart form part: its name, optional filename and type, and its body bytes.
 */
package multipart

class PartBody(val mediaType: String, val bytes: ByteArray)

/** One part of a multipart form; a text part has no filename or type of its own. */
class FormPart(val name: String, val filename: String?, val mediaType: String?, val body: PartBody)
