// Mail text encodings: quoted-printable bodies, RFC 2047 header words and base64.
import java.io.IOException;

public final class TextEncoder
{
    private static final String HEX = "0123456789ABCDEF";
    private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(String s, boolean header) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        if(header)
            return "=?UTF-8?B?".concat(base64(b)).concat("?=");
        StringBuffer out = new StringBuffer();
        StringBuffer line = new StringBuffer();
        for(int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            // CRLF collapses to LF, so each line break is written once as CRLF, while a lone CR is
            // encoded as =0D.
            if(c == '\r' && i + 1 < b.length && b[i + 1] == '\n')
                continue;
            if(c == '\n') {
                endLine(out, line);
                out.append("\r\n");
            } else
                add(out, line, c >= 33 && c <= 126 && c != '=' || c == ' ' || c == '\t' ? String.valueOf((char)c) : hex(c));
        }
        endLine(out, line);
        return out.toString();
    }

    private static String hex(int c) {
        return new StringBuffer(3).append('=').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15)).toString();
    }

    // appends one encoded character, breaking the line softly so that no line exceeds 76 characters
    private static void add(StringBuffer out, StringBuffer line, String t) {
        // The limit of 75 leaves room for the soft-break '=', so lines reach at most 76 chars, and
        // an =XX triplet is never split.
        if(line.length() + t.length() > 75) {
            out.append(line).append("=\r\n");
            line.setLength(0);
        }
        line.append(t);
    }

    // a space or tab before a line end must be encoded
    private static void endLine(StringBuffer out, StringBuffer line) {
        int n = line.length();
        // A trailing space or tab is re-added as =20 or =09, which may itself cause a soft break.
        if(n > 0 && (line.charAt(n - 1) == ' ' || line.charAt(n - 1) == '\t')) {
            char c = line.charAt(n - 1);
            line.setLength(n - 1);
            add(out, line, hex(c));
        }
        out.append(line);
        line.setLength(0);
    }

    static String base64(byte[] b) {
        StringBuffer sb = new StringBuffer((b.length + 2) / 3 * 4);
        for(int i = 0; i < b.length; i += 3) {
            int n = (b[i] & 0xFF) << 16 | (i + 1 < b.length ? (b[i + 1] & 0xFF) << 8 : 0) | (i + 2 < b.length ? b[i + 2] & 0xFF : 0);
            for(int k = 0; k < 4; k++)
                sb.append(k <= b.length - i ? B64.charAt(n >> 18 - 6 * k & 63) : '=');
        }
        return sb.toString();
    }
}
