package com.pelvaro.client.Receiver.ui.activities

class StringDecoder {
    // Every two letters hold one value as 'A'-based nibbles; each value is XOR-chained with the one before it.
    fun decode(input: String): String {
        val shorts = mutableListOf<Int>()
        val bytes = input.toByteArray(Charsets.UTF_8)
        // An odd-length input drops its last letter; an empty input leaves shorts empty and
        // shorts[0] throws.
        for (i in 0 until (input.length / 2)) {
            // Each letter is read as its offset from 'A', so only 'A'..'P' give a nibble in 0..15;
            // e.g. "BC" gives (1 shl 4) + 2 = 18.
            val short = ((bytes[i * 2] - 'A'.code shl 4) + bytes[(i * 2) + 1] - 'A'.code)
            shorts.add(short)
        }
        var result = ""
        val xorValue: Char = 0xa5.toChar()
        result += (shorts[0] xor xorValue.code).toChar()
        for (i in 1 until shorts.size) {
            result += (shorts[i] xor shorts[i-1] xor xorValue.code).toChar()
        }
        return result
    }
}
