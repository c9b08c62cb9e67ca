/*
 * Checks the encoding and SMTP rules the mail jobs depend on: TextEncoder's quoted-printable body
 * form and its Base64 header form, MailSender's refused login and its handling of lines that start
 * with a dot, and the feedback form's reply-address check. The encoder tests call TextEncoder
 * directly. The sender test runs against the host started by app() and reads delivered mail back
 * through MailJobsTest helpers. The form test drives a FeedbackForm on the ready app and waits for
 * its dialogs.
 */
import java.io.IOException;
import java.util.Base64;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

// The rules the mail jobs rest on: quoted-printable and RFC 2047 encoding, SMTP replies, the reply-address check.
public class MailRulesTest extends Harness {
    @Test
    public void quotedPrintableEscapesBreaksSoftlyAndKeepsLineEnds() throws Exception {
        // The input mixes two-byte UTF-8 letters, a literal "=", a 90-character run of x that
        // forces a soft break, a space before a bare LF, a CRLF and a trailing tab, so each
        // encoding rule has a case.
        String s = "Погода = ясно; " + new String(new char[90]).replace('\0', 'x') + "я \nвторая\r\nтретья\t";
        String qp = TextEncoder.encode(s, false);
        // A space before a line end must become "=20" to survive transport, the bare LF must come
        // out as CRLF, and the final tab must become "=09".
        assertTrue(qp, qp.startsWith("=D0=9F=D0=BE=D0=B3") && qp.contains(" =3D ") && qp.contains("=20\r\n=D0=B2") && qp.endsWith("=09"));
        // Fails on any "=" not followed by two upper-case hex digits or a CRLF soft break, on any
        // LF without a CR before it, and on any character outside tab, CR, LF and printable ASCII.
        assertFalse(qp, Pattern.compile("=(?![0-9A-F]{2}|\r\n)|[^\r]\n|[^\t\r\n -~]").matcher(qp).find());
        int soft = 0;
        for (String line : qp.split("\r\n")) {
            assertTrue(line, line.length() <= 76);
            if (line.endsWith("=")) soft++;
        }
        assertTrue(soft > 0);
        // Decoding through MailJobsTest.qp yields LF line ends, so the expected text has its one
        // CRLF turned into LF.
        assertEquals(s.replace("\r\n", "\n"), MailJobsTest.qp(qp));
    }

    @Test
    public void headerWordsAreBase64OfUtf8() throws Exception {
        // UTF-8 sizes of 8, 9 and 10 bytes leave remainders 2, 0 and 1 mod 3, so the Base64
        // padding is "=", none and "==".
        for (String s : new String[]{"Тема", "Тема!", "Тема!!"})
            assertEquals("=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(UTF_8)) + "?=", TextEncoder.encode(s, true));
    }

    @Test
    public void mailSenderThrowsTheRefusalAndDotStuffsTheBody() throws Exception {
        app();
        try {
            new MailSender(new Transport()).connect("smtp.mail.ru", MailJobsTest.PORT, "sender@mail.example", "wrong");
            fail("logged in with a wrong password");
        } catch (IOException e) {
            // The exception message must be the server's reply line exactly as sent.
            assertEquals("535 5.7.8 Authentication failed", e.getMessage());
        }
        // The mailbox is listed before sending so that mail() can pick out the newly delivered
        // message.
        Set<String> old = MailJobsTest.box();
        MailSender s = new MailSender(new Transport());
        s.connect("smtp.mail.ru", MailJobsTest.PORT, "sender@mail.example", "PASSWORD");
        MailMessage m = new MailMessage("sender@mail.example", "dots@mail.example", "dots");
        // A lone "." line would end the SMTP data early; the delivered text must match the body,
        // so the leading dots were doubled on sending and removed again by the server.
        m.setBody("начало\r\n.\r\n..две\r\n.конец\r\n");
        s.send(m);
        s.finish();
        assertTrue(MailJobsTest.mail(old, "dots@mail.example", "начало").endsWith("\n\nначало\n.\n..две\n.конец\n"));
    }

    @Test
    public void replyAddressNeedsADotAfterTheAt() throws Exception {
        main m = ready();
        FeedbackForm f = MailJobsTest.open(m, "Багрепорт", "Сообщить об ошибке");
        // Refused cases: no dot after "@", a dot only before "@", an empty value, and no "@" at
        // all.
        for (String bad : new String[]{"a@b", "a.b@c", "", "a.b"}) {
            // The current screen is kept so that the wait sees a new dialog rather than the one
            // left by the previous address.
            Object before = current();
            f.replyToField.setValue(bad);
            MailJobsTest.send(f, "Отправить");
            waitFor(bad + " refused", () -> current() != before && dialog("Введите адрес электронной почты для ответа") != null);
        }
        // The shortest accepted form has one character on each side of the "@" and of the dot
        // after it.
        f.replyToField.setValue("a@b.c");
        MailJobsTest.send(f, "Отправить");
        dialog("Сообщение успешно отправлено");
    }
}
