package app.codec

import br.gov.tordetra.lince.reader.exception.SymbolInvalidException

/**
 * The text of the binary layouts (types 3 to 6): fixed-width symbols, most significant bit first,
 * each the code of a char of ALPHABET (code n is ALPHABET[n - 1]). Code 0 is the padding that ends
 * the text; a code past the alphabet is SymbolInvalidException. The values are joined by SEPARATOR.
 */
object StringDecoder {
    const val WIDTH = 7
    const val SEPARATOR = '|'
    const val ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" +
        ".,;:-/()'\"!?@&+*#%\$_=ºª°|ÁÀÂÃÉÊÍÓÔÕÚÜÇáàâãéêíóôõúüç"

    @Throws(SymbolInvalidException::class)
    fun decode(bytes: ByteArray): String {
        val text = StringBuilder()
        var bits = 0
        var count = 0
        for (b in bytes) {
            bits = ((bits shl 8) or (b.toInt() and 0xFF)) and 0xFFFF
            count += 8
            while (count >= WIDTH) {
                count -= WIDTH
                val code = (bits shr count) and ((1 shl WIDTH) - 1)
                if (code == 0) return text.toString()
                if (code > ALPHABET.length) throw SymbolInvalidException()
                text.append(ALPHABET[code - 1])
            }
        }
        return text.toString()
    }

    fun split(text: String): List<String> = text.split(SEPARATOR)
}
