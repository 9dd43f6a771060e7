/*
 * Parses JSON text into plain Kotlin values: objects become insertion-ordered maps, arrays become
 * lists, numbers become Double, and strings, booleans and null map directly. One Parser walks the
 * text with a shared cursor i. value picks obj, arr, str, lit or num from the first character, and
 * these recurse back through value. Each of them leaves i just past what it consumed. parse then
 * rejects anything but whitespace after the top-level value.
 */
package eltanor.core

/** Parser mínimo de JSON sin dependencias. */
object MiniJson {

    fun parse(text: String): Any? {
        val p = Parser(text)
        p.ws()
        val v = p.value()
        p.ws()
        // The trailing whitespace has already been skipped, so for "1 2" the cursor stops at the 2
        // and this check throws.
        require(p.i == text.length) { "JSON con basura al final (pos ${p.i})" }
        return v
    }

    private class Parser(private val s: String) {
        var i = 0

        fun ws() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        fun value(): Any? {
            ws()
            require(i < s.length) { "JSON incompleto" }
            // The first non-blank character alone decides the kind of value. A leading '-' or
            // digit starts a number.
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> lit("true", true)
                'f' -> lit("false", false)
                'n' -> lit("null", null)
                else -> if (c == '-' || c.isDigit()) num() else error("Carácter inesperado '$c' en pos $i")
            }
        }

        /**
         * The whole word must match at the cursor, so "tru" fails. v is returned unchanged, which
         * makes null a normal result here.
         */
        private fun lit(word: String, v: Any?): Any? {
            require(s.startsWith(word, i)) { "Literal inválido en pos $i" }
            i += word.length
            return v
        }

        private fun obj(): Map<String, Any?> {
            // LinkedHashMap keeps keys in source order. A duplicate key overwrites the earlier
            // value but keeps the first key's position.
            val map = LinkedHashMap<String, Any?>()
            i++ // {
            ws()
            // An empty object closes right away, so no key is read.
            if (s[i] == '}') { i++; return map }
            while (true) {
                ws()
                val key = str()
                ws()
                require(s[i] == ':') { "Se esperaba ':' en pos $i" }
                i++
                map[key] = value()
                ws()
                when (s[i]) {
                    ',' -> i++
                    '}' -> { i++; return map }
                    else -> error("Se esperaba ',' o '}' en pos $i")
                }
            }
        }

        private fun arr(): List<Any?> {
            val list = ArrayList<Any?>()
            i++ // [
            ws()
            if (s[i] == ']') { i++; return list }
            while (true) {
                list.add(value())
                ws()
                when (s[i]) {
                    ',' -> i++
                    ']' -> { i++; return list }
                    else -> error("Se esperaba ',' o ']' en pos $i")
                }
            }
        }

        private fun str(): String {
            require(s[i] == '"') { "Se esperaba string en pos $i" }
            i++
            val sb = StringBuilder()
            while (true) {
                // Each character is read and the cursor advanced in one step, so after the closing
                // quote i is already past it.
                val c = s[i++]
                if (c == '"') break
                if (c == '\\') {
                    when (val e = s[i++]) {
                        '"', '\\', '/' -> sb.append(e)
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            sb.append(s.substring(i, i + 4).toInt(16).toChar())
                            i += 4
                        }
                        else -> error("Escape inválido \\$e")
                    }
                } else sb.append(c)
            }
            return sb.toString()
        }

        private fun num(): Double {
            val start = i
            if (s[i] == '-') i++
            while (i < s.length && (s[i].isDigit() || s[i] in ".eE+-")) i++
            return s.substring(start, i).toDouble()
        }
    }
}
