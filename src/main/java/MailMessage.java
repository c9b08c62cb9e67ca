// One outgoing e-mail: sender, recipient, encoded subject, extra header lines and body text.
import java.util.Vector;

public final class MailMessage
{
    final String from, to, subject;
    final Vector headers = new Vector();
    String body = "";

    public MailMessage(String from, String to, String subject) {
        this.from = from;
        this.to = to;
        this.subject = subject;
    }

    public void addHeader(String line) {
        headers.addElement(line);
    }

    public void setBody(String text) {
        body = text;
    }
}
