/*
 * Tests update offers for both the configurator and the device firmware. The update server is
 * started on a temporary folder that holds a program archive and a firmware file. In the first
 * test, newer versions in that folder lead to alerts, and the test downloads each file through the
 * save dialog and compares it byte for byte with the original. In the second test, versions equal
 * to the current ones must produce no alert. After each test the application disconnects, the
 * device is closed and the server process is stopped.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Проверки обновлений против заглушки сервера (stubs/update-server); отдельная JVM с настройками
// jdk.net.hosts.file и хранилищем сертификатов заглушки (pom.xml, выполнение update-test)
class UpdateTest {
    Process server;
    File serverLog;
    Device dev;

    void startServer(File folder) throws Exception {
        serverLog = new File(folder, "server.log");
        server = Device.start(List.of("bash", "stubs/update-server/start.sh", folder.getAbsolutePath()), Map.of(),
                serverLog, "Остановка - Ctrl+C.");
    }

    String log() throws Exception {
        return Device.read(serverLog);
    }

    @AfterEach
    void stop() throws Exception {
        // dev can be null when a test failed before creating it, so it is checked, and Disconnect
        // is called first.
        Fx.run(() -> Controller.This.Disconnect());
        if (dev != null) dev.close();
        server.destroy();
        server.waitFor(10, TimeUnit.SECONDS);
    }

    static File folder(String config, int fwVersion) throws Exception {
        File dir = Files.createTempDirectory("gsp-upd").toFile();
        // The archive holds only this text, which is enough for the byte-for-byte comparison after
        // download.
        Files.write(new File(dir, config).toPath(), ("архив программы " + config).getBytes(StandardCharsets.UTF_8));
        FirmwareTest.dir = dir;
        // 0x04000321 is shown to the user as 403.33 and 0x04000320 as the version already present,
        // as the offers checked below expect.
        FirmwareTest.firmware("gsp01_" + FirmwareChecker.VersionToString(fwVersion) + ".gsb", fwVersion, 20261201, 3000);
        return dir;
    }

    @Test
    void newerConfiguratorAndFirmwareAreOfferedAndDownloaded() throws Exception {
        // 1.46 is newer than 1.45, the version that the About test in StartTest expects.
        File dir = folder("GSPConfig-1.46.zip", 0x04000321);
        startServer(dir);
        Controller c = Fx.startApp();
        // проверка версии программы через 5 с после запуска
        String offer = Fx.answerAlert(null, 30);
        assertTrue(offer.startsWith("Обнаружена новая версия ПО 1.46 от "), offer);
        File exe = new File(dir, "downloaded.zip");
        Fx.chooseFile("Выберите файл для сохранения", exe.getAbsolutePath());
        assertEquals("Сообщение | Загрузка обновления успешно завершена", Fx.answerAlert(null, 30));
        // The downloaded copy must match the server file exactly, not just exist.
        assertArrayEquals(Files.readAllBytes(new File(dir, "GSPConfig-1.46.zip").toPath()), Files.readAllBytes(exe.toPath()));

        // проверка версии прошивки после подключения
        dev = new Device("/dev/ttyUSB98");
        Device.connect(c, dev.port);
        // 2222 is the level-2 password of the device program in stubs/device.
        Device.login(c, 2, 2222);
        offer = Fx.answerAlert(null, 30);
        assertTrue(offer.startsWith("Обнаружена новая версия ГСП-01 403.33"), offer);
        File fw = new File(dir, "downloaded.gsb");
        Fx.chooseFile("Выберите файл для сохранения", fw.getAbsolutePath());
        // после загрузки программа открывает вкладку прошивки и выбор файла
        Fx.chooseFile("Выберите файл прошивки", fw.getAbsolutePath());
        Fx.waitFor("файл прошивки открыт", () -> c.EFirmwareFileName.getText().equals(fw.getAbsolutePath()), 20);
        Fx.run(() -> {
            assertTrue(c.firmwareTab.isSelected());
            // Date 20261201 given to the firmware file is shown as 01.12.2026.
            assertEquals("Номер версии ПО: 403.33\nДата: 01.12.2026", c.EFirmwareInfo.getText());
        });
        assertEquals("Сообщение | Загрузка обновления ГСП-01 успешно завершена", Fx.answerAlert());
    }

    @Test
    void sameVersionsAreNotOffered() throws Exception {
        // 0x04000320 is also the default --fw value of the device program, so no firmware update
        // is newer.
        startServer(folder("GSPConfig-1.45.zip", 0x04000320));
        Controller c = Fx.startApp();
        dev = new Device("/dev/ttyUSB98");
        Device.connect(c, dev.port);
        // Requiring both requests in the server log proves that the checks ran, because a missing
        // alert alone would also pass if no check happened.
        Fx.waitFor("обе проверки выполнены", () -> {
            try {
                return log().contains("GET www.vendor-site.example/files/gsp-config-ver.txt")
                        && log().contains("GET fw-portal.example/api/getversionactual.php");
            } catch (Exception e) {
                return false;
            }
        }, 30);
        // Gives any alert that follows the server replies time to appear before asserting that
        // there is none.
        Thread.sleep(2000);
        Fx.run(() -> assertTrue(Fx.findAlert() == null));
    }
}
