/*
 * A titled LCDUI form that adds nothing to Form itself.
 */
import javax.microedition.lcdui.Form;

public final class PaymentNotice extends Form {
	public PaymentNotice(String title) {
		super(title);
	}
}
