/*
 * Builds an item whose view is a vertical container holding an optional title and then, chosen by
 * type in the constructor, a plain text view, a tel: link or a button. Clicking that view passes
 * the current command and this item to the item's command listener, and does nothing unless both
 * are set. setCommand replaces the command a click sends, and setText rewrites the link view's
 * text.
 */
package javax.microedition.lcdui;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CommandItem extends Item {

	/**
	 * Field initializers run before the constructor body, so the container below and every view
	 * built in the constructor are made with this activity.
	 */
	private final Activity activity = org.briviro.core.ApplicationManager.getActivity();
	/**
	 * Clicks send this default command until setCommand replaces it. After setCommand(null),
	 * clicks do nothing.
	 */
	private Command command = new Command("", 8, 0);
	private int itemType;
	private LinearLayout container = new LinearLayout(activity);
	private TextView linkView;
	private Button button;
	private TextView titleView;
	private String url;
	private ItemLayout layout;
	private String text;

	public CommandItem(String title, String text) {
		this(title, text, 0);
	}

	public CommandItem(String title, String text, int type) {
		super(title);

		container.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		container.setOrientation(LinearLayout.VERTICAL);

		linkView = new TextView(activity);
		button = new Button(activity);
		titleView = new TextView(activity);

		// With a null title no title view is added, so the body view becomes the container's first
		// child.
		if (title != null) {
			titleView.setText(title);
			titleView.setTextSize(20);
			container.addView(titleView, new ViewGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		// 0: plain text, 1: phone number link, 2: button
		switch (type) {
		case 0:
			if (text != null) {
				linkView.setText(text);
			}

			linkView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The listener is read at click time, so a listener set after construction
					// still gets clicks.
					if (command != null && getCommandListener() != null) {
						getCommandListener().commandAction(command, CommandItem.this);
					}
				}
			});

			container.addView(linkView, new ViewGroup.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			container.postInvalidate();

			break;
		case 1:
			if (text != null) {
				// For text "12345" this builds <a href=tel:12345>12345</a>, shown as the link text
				// 12345. When text is null, url keeps its current value, which is null on a new
				// item, and the link shows no text.
				url = "<a href=tel:" + text + ">" + text + "</a>";
			}
			if (url != null) {
				linkView.setText(Html.fromHtml(url));
			}
			linkView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (command != null && getCommandListener() != null) {
						getCommandListener().commandAction(command, CommandItem.this);
					}
				}
			});
			container.addView(linkView, new ViewGroup.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			container.postInvalidate();
			break;
		case 2:
			button.setText(text);
			container.addView(button, new ViewGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (command != null && getCommandListener() != null) {
						getCommandListener().commandAction(command, CommandItem.this);
					}
				}
			});
			container.postInvalidate();
			break;
		}

		// A type other than 0, 1 or 2 matches no case, so only the title view, if any, is added,
		// though the type is still stored.
		setItemType(type);
	}

	public void setLayout(ItemLayout layout) {
		this.layout = layout;
	}

	public void setItemType(int type) {
		itemType = type;
	}

	@Override
	public void setCommand(Command command) {
		this.command = command;
	}

	public ItemLayout getLayout() {
		return layout;
	}

	public String getText() {
		return text;
	}

	@Override
	public View getView() {
		return getContainer();
	}

	public LinearLayout getContainer() {
		return container;
	}

	public int getItemType() {
		return itemType;
	}

	public void setText(String text) {
		this.text = text;

		// For type 1 this replaces the HTML link with plain text. For type 2 the link view is not
		// in the container, so the new text is not shown.
		linkView.setText(text);
		linkView.postInvalidate();
	}
}
