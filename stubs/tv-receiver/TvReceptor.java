/*
 * Stand-in for the NORDALIX TV receiver app (a TV-side program that can't be had here). It listens
 * on port 47920 (or the first argument), takes one stream at a time from GameActivity's TvStream,
 * inflates each frame, answers it with its send time (the app shows the delay) and prints
 * "quadro N LxA" per frame. Run: java stubs/tv-receiver/TvReceptor.java [porta]
 */
import java.io.*;
import java.net.*;
import java.util.zip.Inflater;

public class TvReceptor {
    public static void main(String[] args) throws Exception {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 47920;
        try (ServerSocket servidor = new ServerSocket()) {
            servidor.setReuseAddress(true);
            servidor.bind(new InetSocketAddress(porta));
            System.out.println("ouvindo " + porta);
            System.out.flush();
            while (true) {
                try (Socket s = servidor.accept()) {
                    receber(s);
                } catch (IOException e) {
                    System.out.println("fim: " + e.getMessage());
                }
            }
        }
    }

    static void receber(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        System.out.println("ligado " + s.getInetAddress().getHostAddress());
        for (int n = 1; ; n++) {
            if (in.readInt() != 0x4E4F5244) throw new IOException("quadro inválido");
            long enviado = in.readLong();
            int largura = in.readInt(), altura = in.readInt();
            byte[] dados = new byte[in.readInt()];
            in.readFully(dados);
            Inflater z = new Inflater();
            z.setInput(dados);
            byte[] pixels = new byte[largura * altura * 4];
            int lidos = 0;
            while (lidos < pixels.length && !z.finished()) lidos += z.inflate(pixels, lidos, pixels.length - lidos);
            z.end();
            if (lidos != pixels.length) throw new IOException("quadro incompleto");
            out.writeLong(enviado);
            out.flush();
            System.out.println("quadro " + n + " " + largura + "x" + altura);
            System.out.flush();
        }
    }
}
