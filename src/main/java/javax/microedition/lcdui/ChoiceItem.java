package javax.microedition.lcdui;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.briviro.core.ApplicationManager;

/**
 * Shows a Choice as radio buttons under the label. A check selects that element in the Choice.
 */
public class ChoiceItem extends Item {

	private Choice choice;
	private int selected;
	private RadioGroup group;

	/** images are not shown. */
	public ChoiceItem(String label, Choice choice, int selected, Image[] images) {
		super(label);
		this.choice = choice;
		this.selected = selected;
	}

	/** Built on first use, on the UI thread. Radio button ids are the element indexes plus one. */
	@Override
	public View getView() {
		if (group == null) {
			group = new RadioGroup(ApplicationManager.getActivity());
			TextView label = new TextView(group.getContext());
			label.setText(getLabel());
			group.addView(label);
			// The elements are read once; later changes to the Choice are not shown.
			for (int i = 0; i < choice.size(); i++) {
				RadioButton button = new RadioButton(group.getContext());
				button.setId(i + 1);
				button.setText(choice.getString(i));
				group.addView(button);
			}
			group.check(selected + 1);
			// Set after check, so the initial selection is not reported back to the Choice.
			group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// A cleared group reports -1, which arrives here as index -2.
					choice.setSelectedIndex(checkedId - 1, true);
				}
			});
		}
		return group;
	}
}
