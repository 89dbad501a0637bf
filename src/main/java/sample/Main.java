/*
 * Starts the JavaFX application: loads messages, builds the window from the sample.fxml resource,
 * registers the stage with Controller and shows it. Startup exceptions are printed to standard
 * output and rethrown. On close it disconnects through Controller and exits the JVM.
 */
package sample;

import com.obdaro.language.Messages;

import java.net.URL;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception{


	    try {

		    URL u= getClass().getResource("/sample.fxml");

		    Messages.Load();

		    Parent root= FXMLLoader.load(u);

	        primaryStage.setTitle("ГСП-Конфигуратор");
		    primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/app.png")));
	        Controller.Owner = primaryStage;
	        primaryStage.setScene(new Scene(root, 812, 580));
	        primaryStage.show();

	    } catch (Exception e) {
            e.printStackTrace(System.out);
            throw e;
        }
    }

	@Override
	public void stop() throws Exception {

		Controller.This.Disconnect();

		// System.exit ends the process even if other non-daemon threads are still running.
		System.exit(0);

	}

	public static void main(String[] args) {
        launch(args);
    }

}
