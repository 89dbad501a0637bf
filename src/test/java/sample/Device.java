/*
 * Runs the device stub script as a child process on its own port for one test class, and drives
 * the program's connect and login screens against that stub. The constructor builds the script
 * command and a per-port log path. start launches the script with the port in GSP_PORT and blocks
 * until the log shows the readiness line. Tests read the merged output through log() to see which
 * coils the program wrote. close must be called when a test class is done; a shutdown hook also
 * destroys the process if the JVM exits first.
 */
package sample;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

// Заглушка ГСП-01 (stubs/device) на своей паре псевдотерминалов: запускается и останавливается тестом
class Device implements AutoCloseable {
    final String port;
    private final Process proc;
    private final File log;

    Device(String port, String... options) throws Exception {
        this.port = port;
        List<String> cmd = new ArrayList<>(Arrays.asList("bash", "stubs/device/start.sh"));
        cmd.addAll(Arrays.asList(options));
        // For port /dev/ttyUSB91 the log is target/device-ttyUSB91.log, so test classes on
        // different ports never share a log file.
        log = new File("target/device-" + new File(port).getName() + ".log");
        proc = start(cmd, Map.of("GSP_PORT", port), log, "Заглушка ГСП-01 на");
    }

    // запускает заглушку (stubs/*/start.sh) и ждет в ее выводе строку готовности
    static Process start(List<String> cmd, Map<String, String> env, File log, String ready) throws Exception {
        // stderr is merged into stdout and both go to the log file, which is the only place the
        // readiness text is looked for.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log);
        pb.environment().putAll(env);
        Process proc = pb.start();
        Runtime.getRuntime().addShutdownHook(new Thread(proc::destroy));
        // Polls every 200 ms for up to 60 s; if the stub exits or never prints the line, this
        // fails with the whole log in the message.
        long end = System.currentTimeMillis() + 60000;
        while (!read(log).contains(ready)) {
            if (!proc.isAlive() || System.currentTimeMillis() > end)
                throw new IllegalStateException("заглушка не запустилась: " + read(log));
            Thread.sleep(200);
        }
        return proc;
    }

    static String read(File log) throws Exception {
        // Returns an empty string while the file does not exist, so early polling just keeps
        // waiting.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    String log() throws Exception {
        return read(log);
    }

    @Override
    public void close() throws Exception {
        proc.destroy();
        // Waits at most 15 s for the stub to exit so the next class can reuse the environment.
        proc.waitFor(15, TimeUnit.SECONDS);
    }

    // вход на уровень доступа через Controller.Auth, как из окна авторизации; возвращает сообщение программы
    static String login(Controller c, int level, int password) throws Exception {
        // Auth goes through later rather than run because it opens a modal message; answerAlert
        // then reads that message and closes it.
        Fx.later(() -> c.Auth(level, password));
        return Fx.answerAlert();
    }

    // программа подключается к заглушке так, как это делает пользователь: список портов, выбор, «Подключиться»
    static void connect(Controller c, String port) throws Exception {
        // Refreshing the port list first puts the stub's port into the items, so select can find
        // it.
        Fx.run(() -> {
            c.comportListShowing(null);
            c.comportList.getSelectionModel().select(port);
            c.BtnConnectClicked(null);
        });
        // The connection counts as finished only once the device has filled both the pressure and
        // the complex number fields, within 30 s.
        Fx.waitFor("параметры прибора", () -> !c.uppDavl.getText().isEmpty() && !c.ECpxNum.getText().isEmpty(), 30);
    }
}
