/*
 * Provides a login and registration form prefilled from a saved name pair. Any command first saves
 * both fields and sets the network host from the Game-Server application property or a default.
 * Register then sends packet 1 and sets registerPending, login sends packet 2 and sets
 * loginPending, and WAP payment opens a payment page carrying the user name through
 * platformRequest.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class RegisterForm extends Form{
	/**
	 * Index 0 holds the user name and index 1 the password; loadNamePair must return at least two
	 * entries, since both are read below.
	 */
	public String[] namePair;
	public TextField username;
	public TextField password;
	public StringItem instructionItem;
	public Command registerCmd;
	public Command loginCmd;
	public Command wapPayCmd;
	public MIDlet target;
	public RegisterForm(String sTitle, MIDlet midlet) {
		super(sTitle);
		target = midlet;
		// Requires MainProg.mainScreen to exist already, so the form is built after the canvas.
		namePair = MainProg.mainScreen.loadNamePair();
		// Both fields accept any characters but at most 10.
		username = new TextField("用户名禁用中文", namePair[0], 10, TextField.ANY);
		password = new TextField("密码禁用中文", namePair[1], 10, TextField.ANY);
		instructionItem = new StringItem("", "编辑好上两项再选操作");
		loginCmd = new Command("登陆(先注册)", Command.OK, 1);
		registerCmd = new Command("注册(禁空名)", Command.OK, 1);
		wapPayCmd = new Command("WAP快速支付", Command.OK, 1);
		this.append(username);
	    this.append(password);
	    this.append(instructionItem);
	    this.addCommand(loginCmd);
	    this.addCommand(registerCmd);
	    this.addCommand(wapPayCmd);
	    this.setCommandListener(new CommandListener(){
	    	public final void commandAction(Command c, Displayable d){
	    		// The fields are saved before any action, so even the payment command keeps the
	    		// edits.
	    		namePair[0] = username.getString();
				namePair[1] = password.getString();
				MainProg.mainScreen.saveNamePair(namePair[0], namePair[1]);
				// The Game-Server attribute of the JAD, where set, names the server.
				String host = target.getAppProperty("Game-Server");
				// The host is assigned before any packet is sent on this command.
				MainProg.mainScreen.engine.host = host != null ? host : "203.0.113.10:7778";
			    if(c == registerCmd){
			    	// The packet is sent first and the pending flag set right after.
			    	MainProg.mainScreen.sendPacket((short)1);
			    	MainProg.mainScreen.registerPending = true;}
			    if(c == loginCmd){
			    	MainProg.mainScreen.sendPacket((short)2);
			    	MainProg.mainScreen.loginPending = true;}
			    if(c == wapPayCmd){
			    	try{
			    		// A failed platformRequest is ignored and the form stays on screen.
			    		target.platformRequest("http://wap.payment.example/payment/08A.jsp?cid=10&aid=YOUR_APP_ID&uid="+namePair[0]);
			    	}
			    	catch(Exception e){}
			    }
	    	}
	    });
	}


}
