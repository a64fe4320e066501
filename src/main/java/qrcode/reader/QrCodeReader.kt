/*
 * Extends ZXing's QRCodeReader so that decoding also splits the symbol's data bytes into mode
 * segments. decode finds the symbol and reads its version with the inner BitMatrixParser, retrying
 * with mirrored coordinates. It then decodes the text with ZXing's Decoder and copies byte
 * segments, error correction level and structured append data into the Result metadata. When the
 * version is known, it walks the data bits mode by mode and stores the segments under OTHER as
 * DecodedSegments. If it meets a mode it does not handle, it stores null under OTHER instead.
 */
package qrcode.reader

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.Result
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.BitSource
import com.google.zxing.common.DetectorResult
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.decoder.Decoder
import com.google.zxing.qrcode.decoder.Mode
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData
import com.google.zxing.qrcode.decoder.Version
import com.google.zxing.qrcode.detector.Detector

import java.io.ByteArrayOutputStream

class QrCodeReader(private val hints: Map<DecodeHintType, *>?) : QRCodeReader() {
    /**
     * One Decoder instance serves every decode call on this reader.
     */
    private val errorDecoder = Decoder()
    /**
     * These are the 45 alphanumeric-mode characters, and each one's index is its code value.
     */
    private val alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:".toCharArray()

    @Throws(FormatException::class, ChecksumException::class, NotFoundException::class)
    override fun decode(image: BinaryBitmap): Result {
        val bitMatrix: BitMatrix = image.blackMatrix

        val detector = Detector(bitMatrix)
        val detectorResult: DetectorResult = detector.detect(hints)
        val bits = detectorResult.bits
        val parser = BitMatrixParser(bits)
        var parsedVersion: Version? = null

        try {
            // On failure the cache is cleared and the version is read again with rows and columns
            // swapped. If both reads fail, parsedVersion stays null: the text is still decoded,
            // but no segments are built.
            parsedVersion = parser.readVersion()
        } catch (ignore: FormatException) {
            try {
                parser.cachedVersion = null
                parser.mirrored = true
                parsedVersion = parser.readVersion()
            } catch (ignore: FormatException) {
                // Version unknown: the segments are not extracted
            }
        }

        // Error correction runs on the same bits, and its exceptions propagate out of decode.
        val decoderResult = errorDecoder.decode(bits, hints)
        val points = detectorResult.points
        val other = decoderResult.other
        if (other is QRCodeDecoderMetaData) {
            // ZXing's metadata reorders the corner points when the symbol was read mirrored.
            other.applyMirroredCorrection(points)
        }
        val result = Result(
            decoderResult.text,
            decoderResult.rawBytes,
            points,
            BarcodeFormat.QR_CODE
        )

        if (decoderResult.byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, decoderResult.byteSegments)
        }
        if (decoderResult.ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.ecLevel)
        }
        // ZXing uses negative values when there is no structured append, so both values must be
        // non-negative before they are stored.
        if (decoderResult.structuredAppendParity >= 0 && decoderResult.structuredAppendSequenceNumber >= 0) {
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, decoderResult.structuredAppendSequenceNumber)
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY, decoderResult.structuredAppendParity)
        }
        
        if (parsedVersion != null) {
            // The raw bytes are read as a bit stream from the first bit.
            val bytes = result.rawBytes
            val version = parsedVersion.versionNumber
            val segments = mutableListOf<Segment>()

            val reader = BitSource(bytes)
            // Each segment starts with a 4-bit mode indicator. The walk stops at mode 0 or when
            // fewer than 4 bits remain.
            var type = reader.readBits(4) // mode

            var fc1InEffect = false
            while (reader.available() >= 4 && type != 0) {
                val mode = Mode.forBits(type)
                when (mode) {
                    // The FNC1 modes add no segment. They only change how later alphanumeric
                    // segments treat '%'.
                    Mode.FNC1_FIRST_POSITION -> {
                        fc1InEffect = true
                    }

                    Mode.FNC1_SECOND_POSITION -> {
                        fc1InEffect = true
                    }

                    Mode.NUMERIC -> {
                        // The width of the count field depends on the version range: 10, 12 or 14
                        // bits for versions 1 to 9, 10 to 26 and 27 to 40.
                        var n = reader.readBits(charCountBits(version, intArrayOf(10, 12, 14)))
                        val builder = StringBuilder()

                        while (n > 0) {
                            if (n >= 3) {
                                // Three digits take 10 bits, so a value of 7 becomes "007". A
                                // remainder of two digits takes 7 bits and one digit takes 4 bits.
                                builder.append(reader.readBits(10).toString().padStart(3, '0'))
                                n -= 3
                            } else if (n == 2) {
                                builder.append(reader.readBits(7).toString().padStart(2, '0'))
                                n -= 2
                            } else if (n == 1) {
                                builder.append(reader.readBits(4).toString())
                                n -= 1
                            }
                        }

                        segments.add(
                            Segment(
                                mode,
                                builder.toString().toByteArray(Charsets.ISO_8859_1)
                            )
                        )
                    }

                    Mode.ALPHANUMERIC -> {
                        var n = reader.readBits(charCountBits(version, intArrayOf(9, 11, 13)))
                        val builder = StringBuilder()

                        while (n > 1) {
                            // Each pair of characters is packed as 45 times the first plus the
                            // second. For example, 461 gives 461/45 = 10, which is 'A', and 461%45
                            // = 11, which is 'B'. An odd last character takes 6 bits.
                            val nextTwoCharsBits = reader.readBits(11)
                            builder.append(alphabet[(nextTwoCharsBits / 45)])
                            builder.append(alphabet[(nextTwoCharsBits % 45)])
                            n -= 2
                        }
                        if (n == 1) {
                            builder.append(alphabet[reader.readBits(6)])
                        }

                        // Under FNC1, "%%" becomes a single '%' and a lone '%' becomes the GS
                        // character 0x1D. After a deletion, index++ steps past the kept '%'.
                        if (fc1InEffect) {
                            var index = 0
                            while (index < builder.length) {
                                if (builder[index] == '%') {
                                    if (index < builder.length - 1 && builder[index + 1] == '%') {
                                        builder.deleteCharAt(index + 1)
                                    } else {
                                        builder.setCharAt(index, 0x1D.toChar())
                                    }
                                }
                                index++
                            }
                        }

                        segments.add(
                            Segment(
                                mode,
                                builder.toString().toByteArray(Charsets.ISO_8859_1)
                            )
                        )
                    }

                    Mode.BYTE -> {
                        // Byte segments use an 8-bit count up to version 9 and a 16-bit count
                        // above it. The bytes are copied without any charset decoding.
                        val n = reader.readBits(charCountBits(version, intArrayOf(8, 16, 16)))
                        val out = ByteArrayOutputStream()

                        for (i in 0 until n) {
                            out.write(reader.readBits(8))
                        }

                        segments.add(Segment(mode, out.toByteArray()))
                    }

                    else -> {
                        // Any other mode, such as ECI or Kanji, ends the walk early. The segments
                        // gathered so far are dropped and OTHER is set to null.
                        result.putMetadata(ResultMetadataType.OTHER, null)
                        return result
                    }
                }

                type = reader.readBits(4)
            }

            result.putMetadata(ResultMetadataType.OTHER, DecodedSegments(segments.toTypedArray()))
        }

        return result
    }

    /**
     * For example, version 9 selects sizes[0], version 10 sizes[1] and version 27 sizes[2].
     */
    private fun charCountBits(version: Int, sizes: IntArray): Int {
        return sizes[if (version <= 9) 0 else (if (version <= 26) 1 else 2)]
    }

    /**
     * mirrored swaps the matrix coordinates in copyBit, and cachedVersion keeps the first version
     * that is accepted. A caller must clear cachedVersion before re-reading mirrored, as decode
     * does.
     */
    inner class BitMatrixParser(private val matrix: BitMatrix) {
        var mirrored = false
        var cachedVersion: Version? = null
        /**
         * These 34 words are compared with the 18 bits read from a version block, and the entry at
         * index k stands for version k + 7.
         */
        private val versionDecodeInfo = intArrayOf(
            31892, 34236, 39577, 42195, 48118, 51042, 55367, 58893,
            63784, 68472, 70749, 76311, 79154, 84390, 87683, 92361,
            96236, 102084, 102881, 110507, 110734, 117786, 119615,
            126325, 127568, 133589, 136944, 141498, 145311, 150283,
            152622, 158308, 161089, 167017
        )

        @Throws(FormatException::class)
        fun readVersion(): Version {
            if (cachedVersion != null) {
                return cachedVersion as Version
            }

            val dimension = matrix.height
            // For example, a 45-module matrix gives (45 - 17) / 4 = 7. Versions 6 and lower are
            // taken from the size alone, with no block read.
            val provisionalVersion = (dimension - 17) / 4
            if (provisionalVersion <= 6) {
                return Version.getVersionForNumber(provisionalVersion)
            }

            // Version information is read from the top-right block first, then the bottom-left one
            val ijMin = dimension - 11
            // Six rows of three columns (dimension-9 down to dimension-11) make 18 bits. The first
            // bit read ends up most significant.
            var topRightVersionBits = 0
            for (j in 5 downTo 0) {
                for (i in dimension - 9 downTo ijMin) {
                    topRightVersionBits = copyBit(i, j, topRightVersionBits)
                }
            }

            val topRightVersion = decodeVersionInformation(topRightVersionBits)
            // A decoded version is accepted only if its size matches the matrix; otherwise the
            // bottom-left block is tried.
            if (topRightVersion != null && topRightVersion.dimensionForVersion == dimension) {
                cachedVersion = topRightVersion
                return topRightVersion
            }

            var bottomLeftVersionBits = 0
            // This block has the same shape with i and j swapped.
            for (i in 5 downTo 0) {
                for (j in dimension - 9 downTo ijMin) {
                    bottomLeftVersionBits = copyBit(i, j, bottomLeftVersionBits)
                }
            }

            val bottomLeftVersion = decodeVersionInformation(bottomLeftVersionBits)
            if (bottomLeftVersion == null || bottomLeftVersion.dimensionForVersion != dimension) {
                throw FormatException.getFormatInstance()
            }
            cachedVersion = bottomLeftVersion
            return bottomLeftVersion
        }

        fun copyBit(i: Int, j: Int, versionBits: Int): Int {
            val bit = if (mirrored) matrix.get(j, i) else matrix.get(i, j)
            // The word shifts left and a dark module sets the new low bit.
            return if (bit) (versionBits shl 1) or 1 else versionBits shl 1
        }

        /**
         * An exact match returns at once. Otherwise the entry with the fewest differing bits wins,
         * and a tie keeps the earlier entry. For example, a word 2 bits away from entry 0 gives
         * version 7, while any word more than 3 bits from every entry gives null.
         */
        fun decodeVersionInformation(versionBits: Int): Version? {
            var bestDifference = Int.MAX_VALUE
            var bestVersion = 0

            for (index in versionDecodeInfo.indices) {
                val targetVersion = versionDecodeInfo[index]
                if (targetVersion == versionBits) {
                    return Version.getVersionForNumber(index + 7)
                }

                val bitsDifference = Integer.bitCount(targetVersion xor versionBits)
                if (bitsDifference < bestDifference) {
                    bestVersion = index + 7
                    bestDifference = bitsDifference
                }
            }

            return if (bestDifference <= 3) {
                Version.getVersionForNumber(bestVersion)
            } else {
                null
            }
        }
    }

    /**
     * bytes holds digits or characters as ISO-8859-1 text for numeric and alphanumeric segments,
     * and the payload bytes for byte segments.
     */
    class Segment(mode: Mode, @JvmField val bytes: ByteArray)

    /**
     * decode stores this under ResultMetadataType.OTHER, with the segments in the order they were
     * read.
     */
    class DecodedSegments(@JvmField val segments: Array<Segment>)
}
