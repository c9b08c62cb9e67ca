// Stand-in for the SMTP server smtp.mail.ru (the app's default "smtp.mail.ru:2525"): AUTH LOGIN/PLAIN for the app's
// default account only, MAIL/RCPT/DATA/QUIT; each message is written to mailDir as <millis>-<n>.eml (envelope, then the message).
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

final class SmtpStandIn {
    static final String USER = "sender@mail.example", PASSWORD = "PASSWORD";
    private static final AtomicInteger count = new AtomicInteger();

    static void start(int port, File mailDir) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        mailDir.mkdirs();
        StandInServer.daemon(() -> {
            try {
                for (;;) { Socket s = server.accept(); StandInServer.daemon(() -> session(s, mailDir)); }
            } catch (IOException e) { }
        });
    }

    private static String b64(String s) {
        try { return new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return ""; }
    }

    private static void session(Socket so, File mailDir) {
        try (Socket s = so) {
            s.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            PrintStream o = new PrintStream(out, true, "ISO-8859-1");
            o.print("220 smtp.mail.ru ESMTP stand-in ready\r\n");
            boolean authed = false, rcpt = false;
            StringBuilder envelope = new StringBuilder();
            for (String line; (line = StandInServer.readLine(in)) != null; ) {
                String cmd = line.toUpperCase();
                if (cmd.startsWith("EHLO")) {
                    o.print("250-smtp.mail.ru\r\n250-AUTH LOGIN PLAIN\r\n250-8BITMIME\r\n250 SIZE 10485760\r\n");
                } else if (cmd.startsWith("HELO")) {
                    o.print("250 smtp.mail.ru\r\n");
                } else if (cmd.startsWith("AUTH LOGIN")) {
                    String user = line.length() > 11 ? b64(line.substring(11)) : null;
                    if (user == null) { o.print("334 VXNlcm5hbWU6\r\n"); user = b64(String.valueOf(StandInServer.readLine(in))); }
                    o.print("334 UGFzc3dvcmQ6\r\n");
                    authed = USER.equals(user) && PASSWORD.equals(b64(String.valueOf(StandInServer.readLine(in))));
                    o.print(authed ? "235 2.7.0 Authentication successful\r\n" : "535 5.7.8 Authentication failed\r\n");
                } else if (cmd.startsWith("AUTH PLAIN")) {
                    String[] p = (line.length() > 11 ? b64(line.substring(11)) : "").split("\u0000", -1);
                    authed = p.length == 3 && USER.equals(p[1]) && PASSWORD.equals(p[2]);
                    o.print(authed ? "235 2.7.0 Authentication successful\r\n" : "535 5.7.8 Authentication failed\r\n");
                } else if (cmd.startsWith("MAIL FROM:") || cmd.startsWith("RCPT TO:")) {
                    if (!authed) { o.print("530 5.7.0 Authentication required\r\n"); continue; }
                    if (cmd.startsWith("MAIL")) { envelope.setLength(0); rcpt = false; } else rcpt = true;
                    envelope.append(cmd.startsWith("MAIL") ? "MAIL FROM:" : "RCPT TO:").append(line.substring(line.indexOf(':') + 1).trim()).append("\r\n");
                    o.print("250 2.1.0 Ok\r\n");
                } else if (cmd.equals("DATA")) {
                    if (!rcpt) { o.print("503 5.5.1 RCPT first\r\n"); continue; }
                    o.print("354 End data with <CR><LF>.<CR><LF>\r\n");
                    ByteArrayOutputStream msg = new ByteArrayOutputStream();
                    msg.write(envelope.toString().getBytes(StandardCharsets.ISO_8859_1));
                    for (String l; (l = StandInServer.readLine(in)) != null && !l.equals("."); )
                        msg.write((l.startsWith(".") ? l.substring(1) + "\r\n" : l + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    String name = System.currentTimeMillis() + "-" + count.incrementAndGet();
                    mailDir.mkdirs();
                    File tmp = new File(mailDir, name + ".tmp");
                    try (OutputStream f = new FileOutputStream(tmp)) { msg.writeTo(f); }
                    tmp.renameTo(new File(mailDir, name + ".eml"));
                    envelope.setLength(0);
                    rcpt = false;
                    o.print("250 2.0.0 Ok: queued as " + name + "\r\n");
                } else if (cmd.equals("RSET") || cmd.equals("NOOP")) {
                    if (cmd.equals("RSET")) { envelope.setLength(0); rcpt = false; }
                    o.print("250 2.0.0 Ok\r\n");
                } else if (cmd.equals("QUIT")) {
                    o.print("221 2.0.0 Bye\r\n");
                    return;
                } else {
                    o.print("502 5.5.2 Command not recognized\r\n");
                }
            }
        } catch (IOException e) { }
    }
}
