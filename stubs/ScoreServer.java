/*
 * Stand-in for the game's online score server, which can't be had: a plain HTTP server on this
 * machine's loopback, on the port it is given, that reads the requests GameCanvas2.sendScore
 * writes, keeps the uploaded names and scores in memory and answers with the top ten.
 * Start: java -cp target/classes ScoreServer PORT
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler
{
    /** The key the game XORs the request with after its header, byte by byte. */
    private static final byte[] KEY = "YOUR_UPLOAD_KEY".getBytes();
    private static final int UPLOAD = 1, LIST_FOLLOWS = 1, LIST_SIZE = 10;

    /** Name and score text pairs, highest score first. */
    private final List<String[]> entries = new ArrayList<String[]>();

    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        for (int b; (b = in.read()) != -1;)
            body.write(b);
        byte[] data = body.toByteArray();

        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream request = new DataInputStream(bytes);
        int action = request.readInt();
        request.readUTF(); // portal code
        request.readUTF(); // game code
        for (int k = data.length - bytes.available(); k < data.length; k++)
            data[k] ^= KEY[k % KEY.length];
        request.readUTF(); // "playerName"
        String name = request.readUTF();
        request.readUTF(); // "score"
        String score = request.readUTF();

        int position = -1;
        if (action == UPLOAD)
        {
            position = 0;
            while (position < entries.size() && Long.parseLong(entries.get(position)[1]) >= Long.parseLong(score))
                position++;
            entries.add(position, new String[] { name, score });
            position++;
        }

        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(answer);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(LIST_FOLLOWS);
        out.writeInt(position);
        out.writeUTF("");
        int count = Math.min(LIST_SIZE, entries.size());
        out.writeInt(count);
        for (int i = 0; i < count; i++)
        {
            out.writeUTF(entries.get(i)[0]);
            out.writeUTF(entries.get(i)[1]);
        }
        exchange.sendResponseHeaders(200, answer.size());
        exchange.getResponseBody().write(answer.toByteArray());
        exchange.close();
    }
}
