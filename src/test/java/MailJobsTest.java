/*
 * Sends mail from the program's feedback forms and finds it in the directory the SMTP server
 * writes to, read back as decoded envelope, headers and body. Each test snapshots the file names
 * before sending so that only new messages count, then waits for a file whose RCPT TO and content
 * match. The methods run in name order: job19 types login, password, server and recipient, which
 * the form keeps, and job20 relies on them and changes only the password. The "err" record and the
 * dialog texts show the error log being mailed and then cleared.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static java.nio.charset.StandardCharsets.*;
import static org.junit.Assert.*;

// Jobs 18-20: "Багрепорт", "Сообщения" and the error log, checked in the stand-in's mailbox (target/mail).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailJobsTest extends Harness {
    /**
     * The same property and default Harness uses to start the SMTP server, so the server field
     * below can name that port.
     */
    static final int PORT = Integer.getInteger("standin.smtp", 2525);

    static Set<String> box() {
        // list() gives null while the directory does not exist yet, which counts as an empty
        // mailbox.
        String[] n = MAIL.list();
        return new HashSet<>(Arrays.asList(n == null ? new String[0] : n));
    }

    /** Waits for a message delivered after the snapshot old, to rcpt and holding words; returns it decoded (envelope, headers, body). */
    static String mail(Set<String> old, String rcpt, String words) throws Exception {
        // A one-element array because the lambda can only write through an effectively final
        // holder; the assignment in the condition stores the match and yields true.
        String[] found = new String[1];
        waitFor("mail to " + rcpt + " with " + words, () -> {
            for (String n : MAIL.list()) {
                // Files from the snapshot and anything not ending in .eml are skipped; a file
                // still being written may fail to decode, which waitFor treats as not yet.
                if (old.contains(n) || !n.endsWith(".eml")) continue;
                String m = decode(new File(MAIL, n));
                if (m.contains("RCPT TO:<" + rcpt + ">") && m.contains(words)) return (found[0] = m) != null;
            }
            return false;
        });
        return found[0];
    }

    /** RFC 2047 words of the headers and the quoted-printable body decoded; line ends as \n. */
    static String decode(File f) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the raw bytes survive until the body is
        // decoded as UTF-8.
        String raw = new String(Files.readAllBytes(f.toPath()), ISO_8859_1);
        // Headers end at the first blank line; without one, h is -1 and the substring call throws.
        int h = raw.indexOf("\r\n\r\n");
        // Only base64 UTF-8 encoded words are replaced; other header text is copied unchanged.
        Matcher w = Pattern.compile("=\\?UTF-8\\?B\\?([^?]*)\\?=").matcher(raw.substring(0, h));
        StringBuffer b = new StringBuffer();
        while (w.find()) w.appendReplacement(b, Matcher.quoteReplacement(new String(Base64.getDecoder().decode(w.group(1)), UTF_8)));
        w.appendTail(b);
        return (b + "\r\n\r\n" + qp(raw.substring(h + 4))).replace("\r\n", "\n");
    }

    static String qp(String s) {
        // Soft line breaks, an "=" at a line end, are joined first.
        s = s.replace("=\r\n", "");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            // A plain char is written as its byte; after "=", substring takes i + 1 as its start
            // before i grows by 2, so for "=D0" at i = 0 it parses "D0" as 208 and the loop
            // resumes at i = 3.
            if (s.charAt(i) != '=') b.write(s.charAt(i));
            else b.write(Integer.parseInt(s.substring(i + 1, (i += 2) + 1), 16));
        }
        // The bytes are decoded as UTF-8 only once all are collected, since each Cyrillic letter
        // spans two bytes.
        return new String(b.toByteArray(), UTF_8).replace("\r\n", "\n");
    }

    /** Chooses a command of the mail form, as the soft keys would (the form's own listener, ModeScreen). */
    static void send(FeedbackForm f, String label) throws Exception {
        // The form's own listener receives the command, not main.onCommand.
        f.listener.onCommand(command(f, label), f);
    }

    static FeedbackForm open(main m, String command, String title) throws Exception {
        // Waiting for a different object with the title tells a newly opened form from one already
        // showing.
        Object before = current();
        press(m.weatherForm, command);
        waitFor(title, () -> current() != before && title.equals(titleOf(current())));
        return (FeedbackForm) current();
    }

    @Test
    public void job18_bugReportSendsTheLogWithAnAutoReplyAndClearsIt() throws Exception {
        main m = ready();
        // A log entry placed before the form opens; the prefilled body is expected to end with it.
        WeatherForecast.writeRecord("err", "12:00:00 01.01.2030 \nобрыв связи \n");
        Set<String> old = box();
        FeedbackForm f = open(m, "Багрепорт", "Сообщить об ошибке");
        assertTrue(f.bodyField.value.endsWith(" \nобрыв связи \n"));
        f.replyToField.setValue("user@mail.example");
        f.subjectField.setValue("Не грузится прогноз");
        // The typed text goes before the prefilled log, so the report carries both.
        f.bodyField.setValue("Пустой экран." + f.bodyField.value);
        send(f, "Отправить");
        dialog("Сообщение успешно отправлено");
        String report = mail(old, "developer@mail.example", "Пустой экран.");
        assertTrue(report, report.contains("\nSubject: Не грузится прогноз\n") && report.contains("\nОтветить на: user@mail.example \nПустой экран. \n")
                && report.contains(" \n12:00:00 01.01.2030 \nобрыв связи \n"));
        // A second message goes to the reply-to address as the automatic reply.
        assertTrue(mail(old, "user@mail.example", "\nSubject: Автоматическое оповещение\n").contains("Это сообщение автоматически отправлено"));
        // Sending the report deletes the log record.
        assertFalse(WeatherForecast.recordExists("err"));
    }

    @Test
    public void job19_messagesSendTheWeatherAndKeepTheFields() throws Exception {
        main m = ready();
        Set<String> old = box();
        FeedbackForm f = open(m, "Сообщения", "Отправить сообщение");
        assertTrue(f.bodyField.value, f.bodyField.value.startsWith("У меня сейчас такая погода \n" + WeatherForecast.cityName + "\n"));
        // The server field carries PORT, so the program reaches the local SMTP server.
        String[] typed = {"sender@mail.example", "PASSWORD", "smtp.mail.ru:" + PORT, "friend@mail.example", "Погода в Кременчуге"};
        TextFieldItem[] fields = {f.loginField, f.passwordField, f.smtpHostField, f.recipientField, f.subjectField};
        for (int i = 0; i < typed.length; i++) fields[i].setValue(typed[i]);
        send(f, "Отправить");
        dialog("Сообщение успешно отправлено");
        String msg = mail(old, "friend@mail.example", "У меня сейчас такая погода");
        // The envelope starts with the login as sender, and the body ends with a line naming the
        // app title.
        assertTrue(msg, msg.startsWith("MAIL FROM:<sender@mail.example>\n") && msg.contains("\nSubject: Погода в Кременчуге\n")
                && msg.contains("\n\n" + f.bodyField.value + " \nОтправлено с " + m.appTitle));
        FeedbackForm g = open(m, "Сообщения", "Отправить сообщение");
        TextFieldItem[] again = {g.loginField, g.passwordField, g.smtpHostField, g.recipientField, g.subjectField};
        // Reopening the form must show every typed value kept, the password included.
        for (int i = 0; i < typed.length; i++) assertEquals(typed[i], again[i].value);
        send(g, "Назад");
        waitFor("the weather screen", () -> current() == m.weatherForm);
    }

    @Test
    public void job20_errorIsLoggedShownAndReportedSilently() throws Exception {
        main m = ready();
        WeatherForecast.writeRecord("err", "старая ошибка \n");
        Set<String> old = box();
        FeedbackForm f = open(m, "Сообщения", "Отправить сообщение");
        // Only the password changes; the other fields keep job19's values, and the server rejects
        // the login.
        f.passwordField.setValue("не тот");
        send(f, "Отправить");
        assertTrue(dialog("Возникла ошибка при отправке\n").endsWith("IOException: 535 5.7.8 Authentication failed"));
        String report = mail(old, "developer@mail.example", "Ответить на: autoreplay \n");
        // The log gains a timestamped "send mail:" entry above the older one, and the report goes
        // out with the "autoreplay" reply-to line without the user sending it.
        assertTrue(report, Pattern.compile("\n\\d\\d:\\d\\d:\\d\\d \\d\\d\\.\\d\\d\\.\\d{4} \nsend mail:  4 java.io.IOException: 535 [^\n]* \nстарая ошибка \n").matcher(report).find());
        // The log is cleared only after that report goes out, so this polls for it.
        waitFor("the log cleared", () -> !WeatherForecast.recordExists("err"));
    }
}
