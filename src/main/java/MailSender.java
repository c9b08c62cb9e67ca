// SMTP client: greeting, EHLO, AUTH LOGIN, one message per send(), QUIT; an unexpected reply throws IOException with the server's line.
import java.io.IOException;

public final class MailSender
{
    private final Transport transport;

    public MailSender(Transport transport) {
        this.transport = transport;
    }

    // sends cmd (unless null) and reads the reply, whose code must be one of codes ("250 251")
    private void expect(String cmd, String codes) throws IOException {
        // codes lists the accepted three-digit codes separated by spaces. Lines with '-' after the
        // code, such as "250-AUTH LOGIN", continue a reply, and only the last line's code is
        // checked.
        if(cmd != null)
            transport.writeLine(cmd);
        String line;
        do
            line = transport.readLine();
        while(line.length() > 3 && line.charAt(3) == '-');
        if(line.length() < 3 || codes.indexOf(line.substring(0, 3)) < 0) {
            // The connection is closed before throwing, so a caller catching the IOException has
            // nothing left open.
            transport.close();
            throw new IOException(line);
        }
    }

    public void connect(String host, int port, String user, String password) throws IOException {
        transport.open(host, port);
        expect(null, "220");
        expect("EHLO localhost", "250");
        // The server prompts with 334 for the base64 user name and then for the password, and 235
        // means the login succeeded.
        expect("AUTH LOGIN", "334");
        expect(TextEncoder.base64(user.getBytes("UTF-8")), "334");
        expect(TextEncoder.base64(password.getBytes("UTF-8")), "235");
    }

    public void send(MailMessage m) throws IOException {
        expect("MAIL FROM:<".concat(m.from).concat(">"), "250");
        expect("RCPT TO:<".concat(m.to).concat(">"), "250 251");
        expect("DATA", "354");
        transport.writeLine("From: ".concat(m.from));
        transport.writeLine("To: ".concat(m.to));
        transport.writeLine("Subject: ".concat(m.subject));
        transport.writeLine("MIME-Version: 1.0");
        for(int i = 0; i < m.headers.size(); i++)
            transport.writeLine((String)m.headers.elementAt(i));
        // The empty line ends the header block.
        transport.writeLine("");
        String b = m.body;
        for(int i = 0; i < b.length();) {
            int j = b.indexOf('\n', i);
            if(j < 0)
                j = b.length();
            // Each body line is sent without its LF or trailing CR, since writeLine adds CRLF. A
            // body ending in LF gives no extra empty line.
            String line = b.substring(i, j > i && b.charAt(j - 1) == '\r' ? j - 1 : j);
            // A leading dot is doubled so that a body line "." cannot end the data early: ".b"
            // goes out as "..b".
            transport.writeLine(line.startsWith(".") ? ".".concat(line) : line);
            i = j + 1;
        }
        expect(".", "250");
    }

    public void finish() throws IOException {
        expect("QUIT", "221");
        transport.close();
    }
}
