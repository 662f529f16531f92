/*
 * Acts as the MIDlet entry point: the constructor builds the display and screens, creating
 * GameCanvas first because the input box and register form read MainProg.mainScreen in their
 * constructors; startApp then shows the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainProg extends MIDlet {
	public static Display display;
	public static GameCanvas mainScreen;
	public static RegisterForm registerForm;
	public static InputTextBox inputBox; 
	public MainProg() {
		display = Display.getDisplay(this);
		mainScreen = new GameCanvas(this);
		inputBox = new InputTextBox(null, null, 30, 0);
		registerForm = new RegisterForm("神役注册", this);
		new PaymentNotice("支付说明");
	}
      public void startApp() {
    	  display.setCurrent(mainScreen);
      }
      public void pauseApp() {}
      public void destroyApp(boolean unc) {
          display.setCurrent(null);
      }
}
