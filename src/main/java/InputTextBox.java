/*
 * Shows a text box whose OK and Back commands turn typed text into outgoing game packets through
 * the shared GameCanvas, then hand the display back to that canvas. The inputMode field picks the
 * action: mode 1 files the text into the first empty of three dialog slots and sends packet -2,
 * while other non-negative modes prefix the player name and send a chat-style packet. A negative
 * mode makes both commands do nothing, and each finished OK action resets it to -1, so callers set
 * the mode before showing the box.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class InputTextBox extends TextBox {
	public GameCanvas mainScreen;
	public short inputMode;
	public Command okCommand, backCommand;
	public char[] messageText;
	
	public InputTextBox(String title, String text, int maxSize, int constraints){
		super(title, text, maxSize, constraints);
		mainScreen = MainProg.mainScreen;
		inputMode = -1;
		okCommand = new Command("确定", Command.OK, 1);
		backCommand =  new Command("返回游戏", Command.BACK, 1);
		this.addCommand(okCommand);
		this.addCommand(backCommand);
		this.setCommandListener(new CommandListener() {
    		public final void commandAction(Command c,Displayable d) {
    			// While the mode is negative the box ignores both commands, so it stays on screen
    			// until some mode is set.
    			if(inputMode < 0)
    				return;
    			// Back leaves inputMode unchanged and falls through to the OK check, which cannot
    			// match the same command.
    			if(c == backCommand){
    				MainProg.display.setCurrent(MainProg.mainScreen);
    				InputTextBox.this.setMaxSize(20);
    				InputTextBox.this.setString("");
    				MainProg.mainScreen.cursorIndex = 0;
    			}
    			if(c == okCommand){
    				// Empty text on OK keeps the box shown with its mode intact.
    				if("".equals(InputTextBox.this.getString()))
    					return;
    				if(inputMode == 1){
    					// store the text in the first free of three slots
    					for(byte i = 0; i < 3; i++){
    						if(mainScreen.dialogs[0][i] == null){
    							mainScreen.dialogs[0][i] = InputTextBox.this.getString().toCharArray();
    							mainScreen.idx = i;
    							// Cursor 0 maps to drop value 0 and cursor 1 to -32768; any other
    							// cursor leaves that entry as it was. If all three slots are full,
    							// the text is dropped but packet -2 is still sent.
    							if(mainScreen.cursorIndex == 0)
    								mainScreen.dropList[i] = 0;
    							if(mainScreen.cursorIndex == 1)
    								mainScreen.dropList[i] = -32768;
    							break;
    						}
    					}
    					InputTextBox.this.setMaxSize(20);
    					mainScreen.sendPacket((short) -2);
    					MainProg.mainScreen.setMode(-1);
						MainProg.display.setCurrent(MainProg.mainScreen);
    					inputMode = -1;
    					return;
    				}
					String nameStr = new String(MainProg.mainScreen.dialogs[4][0]);
    				// Modes 2 and 3 use a full-width colon and packet 254; for example mode 5 with
    				// name "Ann" and text "hi" yields "Ann:hi" and packet 5.
    				if((inputMode != 2) && (inputMode != 3))
    					nameStr += ":" + InputTextBox.this.getString();
    				else
    					nameStr += "：" + InputTextBox.this.getString();
    				messageText = nameStr.toCharArray();
    				if((inputMode != 2) && (inputMode != 3))
    					MainProg.mainScreen.sendPacket(inputMode);
    				else 
    					MainProg.mainScreen.sendPacket((short) 254);
					MainProg.display.setCurrent(MainProg.mainScreen);
    				InputTextBox.this.setString("");
    				InputTextBox.this.setMaxSize(20);
    				inputMode = -1;
    			}
    			
    		}
    	});
	}
}
