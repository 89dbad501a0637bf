/*
 * Starts the program's window inside the test JVM and lets tests act on the JavaFX thread and
 * answer its dialogs. call hands a task to the FX thread and blocks for its result, while later
 * only queues it for handlers that block in a modal dialog. waitFor polls a condition through
 * call, and answerAlert finds the open DialogPane, returns its text and presses a button.
 * chooseFile drives the native file dialog from outside with xdotool, since that dialog is not a
 * JavaFX window.
 */
package sample;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

// Запуск программы и работа с окнами JavaFX из тестов (нужен дисплей: xvfb-run)
class Fx {
    /**
     * The FX toolkit can be started only once per JVM, so later test classes reuse it.
     */
    private static boolean started = false;

    // окно программы, собранное так же, как в Main.start
    static synchronized Controller startApp() throws Exception {
        if (!started) {
            // Without this, closing the last window would stop the FX thread before the next test
            // class.
            Platform.setImplicitExit(false);
            CompletableFuture<Void> f = new CompletableFuture<>();
            // Blocks up to 30 s until the toolkit calls back on its thread.
            Platform.startup(() -> f.complete(null));
            f.get(30, TimeUnit.SECONDS);
            started = true;
        }
        return call(() -> {
            new Main().start(new Stage());
            // Main.start is expected to leave the new controller in Controller.This.
            return Controller.This;
        });
    }

    static <T> T call(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable e) {
                // Errors, including failed assertions, come back to the test thread through get
                // and fail the test there.
                f.completeExceptionally(e);
            }
        });
        // A task still blocked after 60 s fails with a timeout, e.g. a modal dialog started
        // through call instead of later.
        return f.get(60, TimeUnit.SECONDS);
    }

    static void run(Runnable r) throws Exception {
        call(() -> {
            r.run();
            return null;
        });
    }

    // для обработчиков, которые открывают модальные окна (showAndWait)
    static void later(Runnable r) {
        Platform.runLater(r);
    }

    static void waitFor(String what, BooleanSupplier cond, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Each check runs on the FX thread so it reads controls safely; it is repeated every
            // 100 ms until the time runs out.
            if (call(cond::getAsBoolean))
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("не дождались: " + what);
    }

    static DialogPane findAlert() {
        // Any showing window whose root is a DialogPane counts, so only one message should be open
        // at a time.
        for (Window w : Window.getWindows())
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                return (DialogPane) w.getScene().getRoot();
        return null;
    }

    // ждет сообщение программы, возвращает его заголовок и текст (через " | ") и закрывает его кнопкой button;
    // кнопка нажимается отдельной задачей: ее обработчик может открыть системный диалог
    static String answerAlert(String button, int seconds) throws Exception {
        waitFor("сообщение", () -> findAlert() != null, seconds);
        Button[] pressed = new Button[1];
        String text = call(() -> {
            DialogPane p = findAlert();
            String head = p.getHeaderText() == null ? "" : p.getHeaderText();
            // With button null the first button is taken, otherwise the first one whose text
            // matches.
            for (ButtonType bt : p.getButtonTypes())
                if (pressed[0] == null && (button == null || bt.getText().equals(button)))
                    pressed[0] = (Button) p.lookupButton(bt);
            // Header and content are joined with " | " only when both are present, e.g. "Вы
            // уверены… | Это займет несколько минут.".
            return head.isEmpty() || p.getContentText().isEmpty() ? head + p.getContentText() : head + " | " + p.getContentText();
        });
        // The press is queued rather than run through call, because its handler may open the next
        // dialog and block.
        later(pressed[0]::fire);
        return text;
    }

    // отвечает на системный диалог выбора файла с заголовком title: вводит путь и нажимает Enter (xdotool)
    static void chooseFile(String title, String path) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        String w = "";
        // Polls every 200 ms for up to 20 s until the dialog window appears.
        while (w.isEmpty() && System.currentTimeMillis() < end) {
            w = dialogWindow(title);
            if (w.isEmpty()) Thread.sleep(200);
        }
        if (w.isEmpty()) throw new AssertionError("нет диалога " + title);
        // диалог GTK при первом открытии готов не сразу: вводим путь, пока он не закроется
        for (int attempt = 0; attempt < 5 && !dialogWindow(title).isEmpty(); attempt++) {
            Thread.sleep(1000);
            // «/» в диалоге открытия сначала открывает строку адреса: остальное вводим после паузы
            for (String[] cmd : new String[][]{{"windowfocus", "--sync", w}, {"key", "ctrl+a"}, {"type", "/"}, {"sleep", "0.4"},
                    {"type", "--delay", "20", path.substring(1)}})
                new ProcessBuilder(concat("xdotool", cmd)).inheritIO().start().waitFor();
            // Enter может сначала закрыть подсказку автодополнения
            for (int i = 0; i < 3 && !dialogWindow(title).isEmpty(); i++) {
                Thread.sleep(400);
                // Up to 3 Enter presses, each only while the dialog is still open.
                new ProcessBuilder("xdotool", "windowfocus", "--sync", w, "key", "Return").inheritIO().start().waitFor();
                Thread.sleep(600);
            }
        }
    }

    private static String dialogWindow(String title) throws Exception {
        Process p = new ProcessBuilder("xdotool", "search", "--onlyvisible", "--name", title).start();
        // Empty output splits to one empty string, so no window gives "", and several matches give
        // the last id.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        String[] ids = out.split("\\s+");
        return ids[ids.length - 1];
    }

    private static String[] concat(String first, String[] rest) {
        // Builds the xdotool argument list with the program name first.
        String[] r = new String[rest.length + 1];
        r[0] = first;
        System.arraycopy(rest, 0, r, 1, rest.length);
        return r;
    }

    static String answerAlert() throws Exception {
        // Presses the first button and waits up to 20 s.
        return answerAlert(null, 20);
    }
}
