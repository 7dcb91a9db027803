package javax.microedition.lcdui;

import android.view.View;
import android.widget.Button;

import org.briviro.core.ApplicationManager;

/**
 * A command of a screen. It shows as a button on its screen, and a click dispatches it to the
 * current displayable's listener.
 */
public class Command {

	private String label;
	private int type, priority;
	private Button button;

	public Command(String label, int type, int priority) {
		this.label = label;
		this.type = type;
		this.priority = priority;
	}

	public String getLabel() {
		return label;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * Built on first use, which is on the UI thread. The same button is returned after that, so the
	 * screen can remove it again.
	 */
	public View getView() {
		if (button == null) {
			button = new Button(ApplicationManager.getActivity());
			// The label is read once; the button keeps it.
			button.setText(label);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Goes to the listener of whatever displayable is current at click time, not
					// of a screen that holds this command.
					Display.instance.dispatchCommand(Command.this);
				}
			});
		}
		return button;
	}
}
