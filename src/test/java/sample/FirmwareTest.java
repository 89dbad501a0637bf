/*
 * Drives opening and uploading firmware images at access level 2 against a stub on /dev/ttyUSB97.
 * Test images are built in a temporary directory. open drives the native file dialog, and upload
 * clicks update, answers the waiting message and returns the final status text. The order matters:
 * a file without a header is refused, then an image the stub rejects must leave the version
 * unchanged, and then a good image must change it.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Открытие и загрузка прошивки в заглушку на уровне доступа 2
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FirmwareTest {
    static Controller c;
    static Device dev;
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        dev = new Device("/dev/ttyUSB97");
        c = Fx.startApp();
        Device.connect(c, dev.port);
        Device.login(c, 2, 2222);
        Fx.run(() -> c.tabPane.getSelectionModel().select(c.firmwareTab));
        // Images are written here so the file dialog gets an absolute path that exists.
        dir = Files.createTempDirectory("gsp-fw").toFile();
    }

    @AfterAll
    static void stop() throws Exception {
        Fx.run(() -> c.Disconnect());
        dev.close();
    }

    // тестовый файл прошивки (не прошивка производителя): заголовок BTHDRS..BTHDRE и данные
    static File firmware(String name, int version, int date, int size) throws Exception {
        // The buffer is little-endian and sized to the whole file: 24 header bytes, then filler up
        // to size.
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // Header layout: "BTHDRS", the int 1, version and date, then "BTHDRE" on the next line.
        b.put("BTHDRS".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(version).putInt(date);
        b.put("BTHDRE".getBytes(StandardCharsets.US_ASCII));
        while (b.hasRemaining()) b.put((byte) (b.position() * 7));
        File f = new File(dir, name);
        Files.write(f.toPath(), b.array());
        return f;
    }

    static void open(File f) throws Exception {
        // later is needed because the handler blocks in the file dialog until chooseFile closes
        // it.
        Fx.later(() -> c.BtnFirmwareOpenClicked(null));
        Fx.chooseFile("Выберите файл прошивки", f.getAbsolutePath());
    }

    static String upload() throws Exception {
        Fx.later(() -> c.BtnFirmwareUploadClicked(null));
        // Allows 60 s for the message that announces the update has started.
        assertEquals("Идет обновление! Связь восстановится через несколько минут", Fx.answerAlert(null, 60));
        // The status label is checked only for its prefix; the caller compares the full result.
        Fx.waitFor("статус обновления", () -> c.fwUpgradeLabel.getText().startsWith("Статус обновления: "), 20);
        return Fx.call(() -> c.fwUpgradeLabel.getText());
    }

    @Test
    @Order(1)
    void fileWithoutHeaderIsRefused() throws Exception {
        File bad = new File(dir, "bad.gsb");
        // 3000 zero bytes contain no BTHDRS marker, so opening must fail with the file path in the
        // message.
        Files.write(bad.toPath(), new byte[3000]);
        open(bad);
        assertEquals("Неверный формат файла " + bad.getAbsolutePath(), Fx.answerAlert());
    }

    @Test
    @Order(2)
    void imageTheDeviceRejectsReportsItsCode() throws Exception {
        // Version 0 is expected to be rejected by the stub with code 4, and the shown version must
        // stay 403.32.
        open(firmware("zero.gsb", 0, 20261201, 2500));
        assertEquals("Статус обновления: произошла ошибка. код 4", upload());
        Fx.run(() -> assertEquals("Номер версии ПО: 403.32 (10.03.2025)", c.aboutWindowController.lblDownVersion.getText()));
    }

    @Test
    @Order(3)
    void firmwareOpenedAndUploaded() throws Exception {
        // The test expects this version number to be shown as 403.33 and the date 20261201 as
        // 01.12.2026.
        File f = firmware("gsp01_4.0.3.33.gsb", 0x04000321, 20261201, 5000);
        open(f);
        Fx.run(() -> {
            assertEquals("Номер версии ПО: 403.33\nДата: 01.12.2026", c.EFirmwareInfo.getText());
            assertEquals(f.getAbsolutePath(), c.EFirmwareFileName.getText());
        });
        assertEquals("Статус обновления: успешно", upload());
        Fx.run(() -> {
            assertEquals("Номер версии ПО: 403.33 (01.12.2026)", c.aboutWindowController.lblDownVersion.getText());
            // Adding 1.0 and comparing with 1.0 passes only if the progress is 0 within 1e-9.
            assertEquals(1.0, c.ProgressBarFirmware.getProgress() + 1.0, 1e-9);
            assertEquals("Обновить", c.BtnFirmwareUpload.getText());
        });
    }
}
