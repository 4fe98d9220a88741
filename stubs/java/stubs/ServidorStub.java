// Stand-in for the zone and report server at servidor.example, which can't be had here: manifest and zone
// zips (built at start from stubs/zonas/<codigo>/), the three POST endpoints and the privacy page, over HTTPS.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Servidor de prueba en 127.0.0.1:443; la corrida apunta servidor.example aquí (jdk.net.hosts.file). */
public final class ServidorStub {
    /** Carpeta con servidor.jks y zonas/ (propiedad terralis.stubs, por omisión "stubs"). */
    static final Path CARPETA = Paths.get(System.getProperty("terralis.stubs", "stubs"));
    static final Path LOG = Paths.get(System.getProperty("terralis.stub.log", "target/stub-servidor.log"));
    public static final String CLAVE_ALMACEN = "terralis";
    static final String[] ARCHIVOS = {"comunas.geojson", "mapa_base.bin", "info.json"};

    private static final Map<String, List<String>> recibidos = new ConcurrentHashMap<>();
    private static final Map<String, String> versiones = new ConcurrentHashMap<>();
    private static final Set<String> huellasRotas = ConcurrentHashMap.newKeySet();
    private static final Map<String, CountDownLatch> retenidas = new ConcurrentHashMap<>();
    private static final Set<String> enEspera = ConcurrentHashMap.newKeySet();
    private static HttpsServer servidor;

    private ServidorStub() {}

    /** Arranca el servidor; si ya corre en esta JVM no hace nada. */
    public static synchronized void iniciar() {
        if (servidor != null) return;
        try {
            KeyStore almacen = KeyStore.getInstance("JKS");
            try (InputStream in = Files.newInputStream(CARPETA.resolve("servidor.jks"))) {
                almacen.load(in, CLAVE_ALMACEN.toCharArray());
            }
            KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            claves.init(almacen, CLAVE_ALMACEN.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(claves.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "servidor-stub");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", ServidorStub::atender);
            // The dispatcher thread takes its daemon flag from the thread that starts it: a daemon one
            // lets a test JVM end; main() keeps its own JVM alive.
            Thread arranque = new Thread(s::start);
            arranque.setDaemon(true);
            arranque.start();
            arranque.join();
            servidor = s;
        } catch (Exception e) {
            throw new IllegalStateException("No arrancó el servidor de prueba: " + e, e);
        }
    }

    /** Para el servidor y libera el puerto; {@link #iniciar()} lo vuelve a arrancar. */
    public static synchronized void detener() {
        if (servidor == null) return;
        // No grace period: a stopped stub stands for a server that doesn't answer at all.
        servidor.stop(0);
        servidor = null;
    }

    // ---- Test hooks: only a test's own call changes them. ----

    /** Publica otra versión de una zona: el manifiesto y el info.json del zip la llevan. */
    public static void publicarVersion(String codigo, String version) { versiones.put(codigo, version); }

    /** El manifiesto anuncia para la zona un sha256 que no es el de su zip. */
    public static void romperHuella(String codigo) { huellasRotas.add(codigo); }

    /** El zip de la zona, ya pedido, no se responde hasta {@link #soltar}: una descarga a medio camino. */
    public static void retener(String codigo) { retenidas.put(codigo, new CountDownLatch(1)); }

    /** ¿Hay un pedido del zip de la zona esperando a {@link #soltar}? */
    public static boolean esperando(String codigo) { return enEspera.contains(codigo); }

    public static void soltar(String codigo) {
        CountDownLatch suelta = retenidas.remove(codigo);
        if (suelta != null) suelta.countDown();
    }

    /** Cuerpos JSON recibidos en una ruta POST (p. ej. "/api/comentario.php"), en orden de llegada. */
    public static List<String> recibidos(String ruta) {
        return new ArrayList<>(recibidos.getOrDefault(ruta, List.of()));
    }

    /** Quita versiones publicadas, huellas rotas, retenciones y cuerpos recibidos. */
    public static void restablecer() {
        retenidas.keySet().forEach(ServidorStub::soltar);
        versiones.clear();
        huellasRotas.clear();
        recibidos.clear();
    }

    public static void main(String[] args) throws InterruptedException {
        iniciar();
        System.out.println("ServidorStub en https://servidor.example (127.0.0.1:443), zonas de " + CARPETA.toAbsolutePath());
        Thread.currentThread().join();
    }

    // ---- Requests ----

    private static void atender(HttpExchange x) throws IOException {
        try (x) {
            String ruta = x.getRequestURI().getPath();
            if (ruta.startsWith("/api/")) {
                api(x, ruta);
            } else if (ruta.equals("/datos/manifiesto.json")) {
                responder(x, 200, "application/json; charset=utf-8", manifiesto().getBytes(StandardCharsets.UTF_8));
            } else if (ruta.startsWith("/datos/") && ruta.endsWith(".zip") && esZona(ruta.substring(7, ruta.length() - 4))) {
                String codigo = ruta.substring(7, ruta.length() - 4);
                esperarSiRetenida(codigo);
                responder(x, 200, "application/zip", zip(codigo));
            } else if (ruta.equals("/privacidad.html")) {
                responder(x, 200, "text/html; charset=utf-8", ("<!doctype html><html lang=\"es\"><meta charset=\"utf-8\">"
                    + "<title>Privacidad</title><h1>Privacidad de Terralis</h1><p>Tu ubicación no sale del teléfono. "
                    + "Los comentarios y reportes solo llevan lo que escribes y datos técnicos del equipo.</p></html>")
                    .getBytes(StandardCharsets.UTF_8));
            } else {
                responder(x, 404, "text/plain; charset=utf-8", "No existe".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void api(HttpExchange x, String ruta) throws IOException {
        String mensaje = switch (ruta) {
            case "/api/comentario.php" -> "¡Gracias! Recibimos tu comentario.";
            case "/api/reporte.php" -> "¡Gracias! Revisaremos ese límite.";
            case "/api/estadistica.php" -> "Registrado.";
            default -> null;
        };
        if (mensaje == null) {
            json(x, 404, "{\"ok\":false,\"error\":\"No existe esa ruta.\"}");
        } else if (!x.getRequestMethod().equals("POST")) {
            json(x, 405, "{\"ok\":false,\"error\":\"Solo se acepta POST.\"}");
        } else {
            String cuerpo = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            // Minimal check: the JDK has no JSON parser, and the app always sends one object.
            if (!cuerpo.startsWith("{") || !cuerpo.endsWith("}")) {
                json(x, 400, "{\"ok\":false,\"error\":\"El cuerpo no es un objeto JSON.\"}");
                return;
            }
            recibidos.computeIfAbsent(ruta, k -> new CopyOnWriteArrayList<>()).add(cuerpo);
            anotar(ruta + " " + cuerpo.replace('\n', ' '));
            json(x, 200, "{\"ok\":true,\"mensaje\":\"" + mensaje + "\"}");
        }
    }

    private static synchronized void anotar(String linea) throws IOException {
        if (LOG.getParent() != null) Files.createDirectories(LOG.getParent());
        Files.writeString(LOG, Instant.now() + " " + linea + "\n", StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void json(HttpExchange x, int codigo, String texto) throws IOException {
        responder(x, codigo, "application/json; charset=utf-8", texto.getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange x, int codigo, String tipo, byte[] cuerpo) throws IOException {
        x.getResponseHeaders().set("Content-Type", tipo);
        x.sendResponseHeaders(codigo, cuerpo.length);
        x.getResponseBody().write(cuerpo);
    }

    // ---- Zones ----

    /** Holds a retained zone's zip until {@link #soltar}; 30 s at most, so a forgotten hold still ends. */
    private static void esperarSiRetenida(String codigo) {
        CountDownLatch suelta = retenidas.get(codigo);
        if (suelta == null) return;
        enEspera.add(codigo);
        try {
            suelta.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            enEspera.remove(codigo);
        }
    }

    private static boolean esZona(String codigo) {
        return !codigo.contains("/") && !codigo.startsWith(".") && Files.isRegularFile(CARPETA.resolve("zonas").resolve(codigo).resolve("info.json"));
    }

    private static String manifiesto() throws IOException {
        StringBuilder sb = new StringBuilder("{\"regiones\":[");
        List<String> codigos;
        try (Stream<Path> zonas = Files.list(CARPETA.resolve("zonas"))) {
            codigos = zonas.map(p -> p.getFileName().toString()).filter(ServidorStub::esZona).sorted().toList();
        }
        for (String codigo : codigos) {
            String info = info(codigo);
            byte[] zip = zip(codigo);
            String huella = huellasRotas.contains(codigo) ? "0".repeat(64) : sha256(zip);
            if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
            sb.append("\n{\"codigo\":\"").append(codigo)
                .append("\",\"nombre\":\"").append(campo(info, "\"nombre\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\""))
                .append("\",\"comunas\":").append(campo(info, "\"comunas\"\\s*:\\s*(\\d+)"))
                .append(",\"elementosMapa\":").append(campo(info, "\"elementosMapa\"\\s*:\\s*(\\d+)"))
                .append(",\"version\":\"").append(campo(info, "\"version\"\\s*:\\s*\"([^\"]*)\""))
                .append("\",\"archivo\":\"").append(codigo).append(".zip\",\"bytes\":").append(zip.length)
                .append(",\"sha256\":\"").append(huella).append("\"}");
        }
        return sb.append("\n]}\n").toString();
    }

    /** info.json de la zona, con la versión publicada por [publicarVersion] si la hay. */
    private static String info(String codigo) throws IOException {
        String info = Files.readString(CARPETA.resolve("zonas").resolve(codigo).resolve("info.json"));
        String version = versiones.get(codigo);
        return version == null ? info
            : info.replaceFirst("\"version\"\\s*:\\s*\"[^\"]*\"", Matcher.quoteReplacement("\"version\": \"" + version + "\""));
    }

    private static String campo(String json, String patron) {
        Matcher m = Pattern.compile(patron).matcher(json);
        return m.find() ? m.group(1) : "0";
    }

    /** The zip is rebuilt on each call with fixed entry times, so its bytes (and sha256) stay the same. */
    private static byte[] zip(String codigo) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String nombre : ARCHIVOS) {
                Path archivo = CARPETA.resolve("zonas").resolve(codigo).resolve(nombre);
                if (!Files.exists(archivo)) continue;
                ZipEntry entrada = new ZipEntry(nombre);
                entrada.setTime(946684800000L);
                zip.putNextEntry(entrada);
                zip.write(nombre.equals("info.json") ? info(codigo).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(archivo));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] datos) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(datos)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
