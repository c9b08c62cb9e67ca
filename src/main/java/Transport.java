// Line-oriented text I/O over a socket connection (CRLF line ends), used by MailSender for SMTP.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class Transport
{
    private SocketConnection connection;
    private InputStream in;
    private OutputStream out;

    public void open(String host, int port) throws IOException {
        connection = (SocketConnection)Connector.open("socket://".concat(host).concat(":").concat(String.valueOf(port)));
        in = connection.openInputStream();
        out = connection.openOutputStream();
    }

    public void writeLine(String s) throws IOException {
        out.write(s.concat("\r\n").getBytes("UTF-8"));
        // Flushing every line makes sure a command is sent before its reply is awaited.
        out.flush();
    }

    public String readLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        // Reads one byte at a time up to LF. Every CR is dropped, even mid-line, and end of stream
        // before a LF throws.
        while((c = in.read()) != '\n') {
            if(c < 0)
                throw new IOException("Сервер закрыл соединение");
            if(c != '\r')
                b.write(c);
        }
        // Decoding through TextCodec turns malformed bytes into U+FFFD instead of failing.
        return TextCodec.decode(b.toByteArray(), "UTF-8");
    }

    public void close() {
        try {
            in.close();
            out.close();
            connection.close();
        } catch(Exception e) { }
    }
}
