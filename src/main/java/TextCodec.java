// Byte-to-text decoding: a tolerant hand-written UTF-8 decoder (malformed input becomes U+FFFD), other encodings via String.
public final class TextCodec
{
    public static String decode(byte[] d, String encoding) {
        // Other encodings go to the String constructor, and an unsupported one falls back to the
        // platform default.
        if(!"UTF-8".equals(encoding))
            try {
                return new String(d, encoding);
            } catch(Exception e) {
                return new String(d);
            }
        StringBuffer sb = new StringBuffer(d.length);
        for(int i = 0; i < d.length;) {
            int c = d[i++] & 0xFF;
            // n is the count of continuation bytes the lead byte announces. Bytes 0x80 to 0xC1 and
            // 0xF5 up are invalid.
            int n = c < 0x80 ? 0 : c < 0xC2 ? -1 : c < 0xE0 ? 1 : c < 0xF0 ? 2 : c < 0xF5 ? 3 : -1;
            int v = c & 0x7F >> n, j = 0;
            // A byte that is not a continuation is left unread and decoded as the next character.
            while(j < n && i < d.length && (d[i] & 0xC0) == 0x80) {
                v = v << 6 | d[i++] & 0x3F;
                j++;
            }
            if(n < 0 || j < n || n == 2 && v < 0x800 || n == 3 && (v < 0x10000 || v > 0x10FFFF) || v >= 0xD800 && v <= 0xDFFF)
                sb.append('\uFFFD');
            else if(v >= 0x10000)
                sb.append((char)(0xD7C0 + (v >> 10))).append((char)(0xDC00 | v & 0x3FF));
            else
                sb.append((char)v);
        }
        return sb.toString();
    }
}
