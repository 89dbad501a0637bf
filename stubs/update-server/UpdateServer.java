/*
 * Заглушка сервера обновлений производителя для ГСП-Конфигуратора.
 * Это НЕ часть программы-конфигуратора: отдельный вспомогательный сервер для отладки и тестов
 * проверки обновлений (Controller.updateCheckTimer / updateFirmwareCheckTimer и загрузки
 * softwareSaveRequest / firmwareSaveRequest), когда настоящий сервер недоступен.
 *
 * Все ответы вычисляются по файлам в папке (по умолчанию stubs/update-server/files/), заготовленных
 * ответов нет; папка перечитывается при каждом запросе:
 *   HTTP, порт 80 (www.vendor-site.example, downloads.example):
 *     /files/gsp-config-ver.txt  - версия, дата (дд.ММ.гггг, время изменения файла), имя, размер, 1;
 *                                  строки через "\r\n"; берется самый новый файл GSPConfig-<H>.<L>.<расш>
 *     /files/GSPConfig-<H>.<L>.<расш> - сам файл
 *   HTTPS, порт 443 (fw-portal.example, updates.example):
 *     /api/getversionactual.php, /api/getversionactualL433.php - {"version": N} из заголовка
 *                                  самого нового файла *.gsb (для L433 - *.gsb2)
 *     /api/getPoBoardSetup.php, /api/getPoBoardSetupProcL433.php - байты этого же файла
 *   остальное - 404.
 * Заголовок прошивки разбирается как в FirmwareLoader: "BTHDRS"..."BTHDRE", int32 little-endian:
 * версия заголовка по смещению 6 (1 для *.gsb, >= 0x28 для *.gsb2), версия ПО - 10, дата ггггммдд - 14.
 *
 * При запуске в рабочей папке /tmp/gsp-update-server/ (не в репозитории) создаются: keystore.p12 -
 * собственный сертификат заглушки (CN=fw-portal.example, SAN fw-portal.example, updates.example;
 * создается keytool, если его еще нет), server.crt, truststore.jks - только этот сертификат,
 * hosts - имена серверов на 127.0.0.1. Конфигуратору нужны опции JVM:
 *   -Djdk.net.hosts.file=/tmp/gsp-update-server/hosts
 *   -Djavax.net.ssl.trustStore=/tmp/gsp-update-server/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit
 *
 * Запуск (порты 80 и 443 - нужны права root):   java stubs/update-server/UpdateServer.java [папка]
 * или bash stubs/update-server/start.sh [папка].
 * Тестовый файл прошивки заглушки (это НЕ прошивка производителя, в прибор не загружать!):
 *   java stubs/update-server/UpdateServer.java --make-firmware out.gsb 4.0.3.33 [20261201]
 * (для *.gsb версия заголовка 1, для *.gsb2 - 0x28; дата по умолчанию - сегодняшняя).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class UpdateServer {
    static final Path WORK = Paths.get("/tmp/gsp-update-server");
    static final String PASS = "changeit";
    static final String ALIAS = "gsp-update-server";
    static final String[] HOST_NAMES = {"www.vendor-site.example", "downloads.example", "fw-portal.example", "updates.example"};
    static final Pattern CONFIG_NAME = Pattern.compile("GSPConfig-(\\d+)\\.(\\d+)\\..+");

    static Path folder;

    record Reply(int status, String type, byte[] body) {
        static Reply text(int status, String s) {
            return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    record Firmware(Path path, int hdrVersion, int version, int date) {}

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--make-firmware")) {
            try {
                makeFirmware(args);
            } catch (RuntimeException e) {
                System.err.println("Ошибка: " + e.getMessage());
                System.exit(2);
            }
            return;
        }
        folder = Paths.get(args.length > 0 ? args[0] : "stubs/update-server/files").toAbsolutePath().normalize();
        if (!Files.isDirectory(folder)) {
            System.err.println("Нет папки с файлами: " + folder);
            System.exit(2);
        }
        SSLContext ssl = prepareWorkFolder();

        InetAddress lo = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
        http.createContext("/", ex -> handle(ex, false));
        http.setExecutor(Executors.newCachedThreadPool());
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> handle(ex, true));
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();

        String hosts = WORK.resolve("hosts").toString();
        String trust = WORK.resolve("truststore.jks").toString();
        System.out.println("Заглушка сервера обновлений: http://127.0.0.1:80, https://127.0.0.1:443, файлы из " + folder);
        System.out.println("Сейчас отдается:");
        for (String[] p : new String[][]{{"http", "/files/gsp-config-ver.txt"}, {"https", "/api/getversionactual.php"},
                {"https", "/api/getversionactualL433.php"}}) {
            Reply r = route(p[0].equals("https"), p[1]);
            System.out.println("  " + p[1] + " -> " + r.status() + " "
                    + new String(r.body(), StandardCharsets.UTF_8).trim().replace("\r\n", " | "));
        }
        System.out.println("Опции JVM для ГСП-Конфигуратора:");
        System.out.println("  -Djdk.net.hosts.file=" + hosts + " -Djavax.net.ssl.trustStore=" + trust
                + " -Djavax.net.ssl.trustStorePassword=" + PASS);
        System.out.println("Например: JAVA_TOOL_OPTIONS=\"-Djdk.net.hosts.file=" + hosts + " -Djavax.net.ssl.trustStore="
                + trust + " -Djavax.net.ssl.trustStorePassword=" + PASS + "\" mvn javafx:run");
        System.out.println("Остановка - Ctrl+C.");
    }

    // ---- рабочая папка: hosts, сертификат, хранилище доверенных сертификатов ----

    static SSLContext prepareWorkFolder() throws Exception {
        Files.createDirectories(WORK);
        StringBuilder hosts = new StringBuilder("# создан заглушкой сервера обновлений ГСП-Конфигуратора\n127.0.0.1 localhost\n");
        for (String h : HOST_NAMES) hosts.append("127.0.0.1 ").append(h).append('\n');
        Files.writeString(WORK.resolve("hosts"), hosts.toString());

        Path ks = WORK.resolve("keystore.p12"), ts = WORK.resolve("truststore.jks"), crt = WORK.resolve("server.crt");
        if (!Files.exists(ks) || !Files.exists(ts)) {
            Files.deleteIfExists(ks);
            Files.deleteIfExists(ts);
            Files.deleteIfExists(crt);
            keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=fw-portal.example, O=GSP update-server stub",
                    "-ext", "SAN=dns:fw-portal.example,dns:updates.example",
                    "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
            keytool("-exportcert", "-rfc", "-alias", ALIAS, "-keystore", ks.toString(), "-storepass", PASS,
                    "-file", crt.toString());
            keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", crt.toString(),
                    "-keystore", ts.toString(), "-storetype", "JKS", "-storepass", PASS);
            System.out.println("Создан сертификат заглушки: " + ks + ", хранилище доверенных: " + ts);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) {
            store.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void keytool(String... args) throws Exception {
        File exe = Paths.get(System.getProperty("java.home"), "bin", "keytool").toFile();
        List<String> cmd = new ArrayList<>();
        cmd.add(exe.canExecute() ? exe.getPath() : "keytool");
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " завершился с ошибкой:\n" + out);
    }

    // ---- обработка запросов ----

    static void handle(HttpExchange ex, boolean https) {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Reply r;
            if (!method.equals("GET") && !method.equals("HEAD")) {
                ex.getResponseHeaders().add("Allow", "GET, HEAD");
                r = Reply.text(405, "Метод не поддерживается\n");
            } else {
                r = route(https, path);
            }
            System.out.println((https ? "https " : "http  ") + method + " " + ex.getRequestHeaders().getFirst("Host")
                    + path + " -> " + r.status() + " (" + r.body().length + " байт)");
            ex.getResponseHeaders().add("Content-Type", r.type());
            boolean head = method.equals("HEAD");
            if (head) ex.getResponseHeaders().set("Content-Length", Integer.toString(r.body().length));
            ex.sendResponseHeaders(r.status(), head ? -1 : (r.body().length == 0 ? -1 : r.body().length));
            if (!head && r.body().length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(r.body());
                }
            }
        } catch (Exception e) {
            System.out.println("Ошибка обработки запроса: " + e);
        } finally {
            ex.close();
        }
    }

    static Reply route(boolean https, String path) throws IOException {
        if (!https && path.equals("/files/gsp-config-ver.txt")) {
            Path f = newestConfigurator();
            if (f == null) return Reply.text(404, "В папке нет файла GSPConfig-<H>.<L>.<расш>\n");
            Matcher m = CONFIG_NAME.matcher(f.getFileName().toString());
            m.matches();
            String date = LocalDate.ofInstant(Files.getLastModifiedTime(f).toInstant(), ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            return Reply.text(200, String.join("\r\n", m.group(1) + "." + m.group(2), date,
                    f.getFileName().toString(), Long.toString(Files.size(f)), "1") + "\r\n");
        }
        if (!https && path.startsWith("/files/")) {
            String name = path.substring("/files/".length());
            if (CONFIG_NAME.matcher(name).matches() && !name.contains("/") && !name.contains("\\")
                    && Files.isRegularFile(folder.resolve(name)))
                return new Reply(200, "application/octet-stream", Files.readAllBytes(folder.resolve(name)));
        }
        if (https) {
            int procId = switch (path) {
                case "/api/getversionactual.php", "/api/getPoBoardSetup.php" -> 0;
                case "/api/getversionactualL433.php", "/api/getPoBoardSetupProcL433.php" -> 1;
                default -> -1;
            };
            if (procId >= 0) {
                Firmware fw = newestFirmware(procId);
                if (fw == null)
                    return Reply.text(404, "В папке нет годного файла *" + (procId == 0 ? ".gsb" : ".gsb2") + "\n");
                if (path.contains("getversionactual"))
                    return new Reply(200, "application/json", ("{\"version\": " + fw.version() + "}").getBytes(StandardCharsets.UTF_8));
                return new Reply(200, "application/octet-stream", Files.readAllBytes(fw.path()));
            }
        }
        return Reply.text(404, "Не найдено\n");
    }

    static List<Path> listFolder() throws IOException {
        try (Stream<Path> s = Files.list(folder)) {
            return s.filter(Files::isRegularFile).toList();
        }
    }

    static Path newestConfigurator() throws IOException {
        Path best = null;
        int bestHi = -1, bestLow = -1;
        for (Path f : listFolder()) {
            Matcher m = CONFIG_NAME.matcher(f.getFileName().toString());
            if (!m.matches()) continue;
            int hi = Integer.parseInt(m.group(1)), low = Integer.parseInt(m.group(2));
            if (hi > bestHi || (hi == bestHi && low > bestLow)) {
                best = f;
                bestHi = hi;
                bestLow = low;
            }
        }
        return best;
    }

    static Firmware newestFirmware(int procId) throws IOException {
        String ext = procId == 0 ? ".gsb" : ".gsb2";
        List<Firmware> list = new ArrayList<>();
        for (Path f : listFolder()) {
            if (!f.getFileName().toString().toLowerCase().endsWith(ext)) continue;
            Firmware fw = readFirmware(f, procId);
            if (fw == null) System.out.println("Пропущен файл с неверным заголовком: " + f.getFileName());
            else list.add(fw);
        }
        return list.stream().max(Comparator.comparingInt(Firmware::version).thenComparingInt(Firmware::date)
                .thenComparing(fw -> fw.path().getFileName().toString())).orElse(null);
    }

    // Разбор заголовка так же, как в FirmwareLoader.getInfo()
    static Firmware readFirmware(Path f, int procId) throws IOException {
        byte[] data = Files.readAllBytes(f);
        String s = new String(data, StandardCharsets.US_ASCII);
        if (data.length < 18 || s.indexOf("BTHDRS") == -1 || s.indexOf("BTHDRE") == -1) return null;
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int hdr = b.getInt(6), ver = b.getInt(10), date = b.getInt(14);
        boolean ok = procId == 0 ? hdr == 1 : hdr >= 0x28;
        return ok ? new Firmware(f, hdr, ver, date) : null;
    }

    // ---- тестовый файл прошивки заглушки ----

    static void makeFirmware(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Использование: --make-firmware <файл.gsb|файл.gsb2> <A.B.C.D|0xNNNNNNNN> [ггггммдд]");
            System.exit(2);
        }
        Path out = Paths.get(args[1]);
        int ver;
        if (args[2].startsWith("0x")) {
            ver = Integer.parseUnsignedInt(args[2].substring(2), 16);
        } else {
            String[] p = args[2].split("\\.");
            if (p.length != 4) throw new IllegalArgumentException("Версия должна быть A.B.C.D, например 4.0.3.33");
            ver = 0;
            for (String x : p) {
                int v = Integer.parseInt(x);
                if (v < 0 || v > 255) throw new IllegalArgumentException("Часть версии вне 0..255: " + x);
                ver = (ver << 8) | v;
            }
        }
        String dateText = args.length > 3 ? args[3] : LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        LocalDate.parse(dateText, DateTimeFormatter.BASIC_ISO_DATE); // проверка: конфигуратор показывает эту дату
        int date = Integer.parseInt(dateText);
        int hdr = out.getFileName().toString().toLowerCase().endsWith(".gsb2") ? 0x28 : 1;

        byte[] note = "GSP update-server stub: test file, NOT a firmware. Do not upload to a device.\n"
                .getBytes(StandardCharsets.US_ASCII);
        byte[] noise = new byte[4096 - note.length];
        new Random(ver ^ date).nextBytes(noise);
        ByteBuffer b = ByteBuffer.allocate(24 + 4096).order(ByteOrder.LITTLE_ENDIAN);
        b.put("BTHDRS".getBytes(StandardCharsets.US_ASCII)).putInt(hdr).putInt(ver).putInt(date)
                .put("BTHDRE".getBytes(StandardCharsets.US_ASCII)).put(note).put(noise);
        if (out.toAbsolutePath().getParent() != null) Files.createDirectories(out.toAbsolutePath().getParent());
        Files.write(out, b.array());
        System.out.printf("Создан тестовый файл %s: заголовок 0x%X, версия %d.%d.%d.%d (0x%08X, N=%d), дата %d, %d байт%n",
                out, hdr, ver >>> 24, (ver >> 16) & 0xff, (ver >> 8) & 0xff, ver & 0xff, ver, ver, date, b.capacity());
    }
}
