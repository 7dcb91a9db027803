/*
 * Lays out form items vertically inside a scrolling container. The item list is the model and is
 * changed at once. Each view change is posted to the application handler, so it runs later on that
 * thread in posting order. The container holds the item views first, at the same indices as the
 * list. The command views follow them while the form is shown: they are added in onShow and
 * removed in onHide. Show and hide notices are passed to every item on the handler.
 */
package javax.microedition.lcdui;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.briviro.core.ApplicationManager;

public class Form extends Screen {

	private List<Item> items;
	private ItemStateListener itemStateListener;
	/**
	 * Built when the form is constructed, so an activity must already be available from
	 * ApplicationManager.
	 */
	private LinearLayout container = new LinearLayout(ApplicationManager.getActivity());
	
	private ScrollView scrollView;

	//**********************************************//
	public Form(String title) {
		this(title, null);
	}

	public Form(String title, Item[] items) {
		super(title);
		container.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		container.setOrientation(LinearLayout.VERTICAL);
		// Copied on write, so the notify loops on the handler never see a change made meanwhile.
		this.items = new CopyOnWriteArrayList<Item>();
		// Each given item is appended in order and receives this form as its owner.
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				append(items[i]);
			}
		}
		scrollView = new ScrollView(ApplicationManager.getActivity());
		scrollView.addView(container);
		scrollView.setVerticalScrollBarEnabled(true);
		scrollView
				.setVerticalFadingEdgeEnabled(false);
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	//**********************************************//
	public int append(final Item item) {
		if (items.add(item)) {
			item.owner = this;
			// At the item's index, before the command views of a form that is shown.
			final int index = items.size() - 1;
			ApplicationManager.getHandler().post(new Runnable(){
				@Override
				public void run() {
					container.addView(item.getView(), index, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			});
			return items.size() - 1;
		}
		throw new IllegalStateException();
	}

	public void clear() {
		// Only the item views go; the command views of a form that is shown stay.
		final int count = items.size();
		items.clear();
		ApplicationManager.getHandler().post(new Runnable(){
			@Override
			public void run() {
				// count is read before the list is cleared, so exactly that many leading views are
				// removed.
				container.removeViews(0, count);
			}
		});
	}

	public void delete(final int index) {
		// An invalid index throws here, before any view change is posted.
		items.remove(index);
		ApplicationManager.getHandler().post(new Runnable(){
				@Override
				public void run() {
					container.removeViewAt(index);
				}
			});
	}

	public Item getItem(int index) {
		return items.get(index);
	}

	public ItemStateListener getItemStateListener() {
		return itemStateListener;
	}

	public void set(final int index, final Item item) {
		// Throws for an index outside the list before anything is posted; the replaced item's
		// owner is left as it was.
		items.set(index, item);
		item.owner = this;
		ApplicationManager.getHandler().post(new Runnable(){
			@Override
			public void run() {
				container.addView(item.getView(), index, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// the replaced view has moved one position down
				container.removeViewAt(index + 1);
			}
		});
	}

	public void insert(final int index, final Item item) {
		// Later items shift up by one, and the new view goes in at the same index so views and
		// items stay aligned.
		items.add(index, item);
		item.owner = this;
		ApplicationManager.getHandler().post(new Runnable(){
			@Override
			public void run() {
				container.addView(item.getView(), index, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		});
	}

	public void setItemStateListener(ItemStateListener listener) {
		itemStateListener = listener;
	}

	public int size() {
		return items.size();
	}

	public int appendChoice(final Choice choice) {
		// A null argument throws before anything is appended; appendText checks text the same way.
		if (choice == null) {
			throw new NullPointerException();
		}
		return append(new ChoiceItem("", choice, 0, null));
	}

	public int appendText(String text) {
		if (text == null) {
			throw new NullPointerException();
		}
		return append(new CommandItem("", text));
	}
	
	//**********************************************//
	@Override
	protected void hideNotify() {
		// Posted so the notices run after view changes that are already queued.
		ApplicationManager.getHandler().post(new Runnable(){
			@Override
			public void run() {
				for (Item item : items) {
					item.hideNotify();
				}
				container.clearFocus();
			}
		});
	}

	@Override
	protected void showNotify() {
		ApplicationManager.getHandler().post(new Runnable(){
			@Override
			public void run() {
				for (Item item : items) {
					item.showNotify();
				}
				container.clearFocus();
			}
		});
	}
	
	//**********************************************//
	@Override
	public void onShow() {
		// super.onShow registers the commands and notifies. The command views are then placed
		// after all item views, which is why item indices stay valid.
		super.onShow();
		ApplicationManager.getHandler().post(new Runnable(){
			@Override
			public void run() {
				for (Command cmd : getCommands()) {
					Log.d("Screen", "Add command " + cmd.getLabel());
					container.addView(cmd.getView());
				}
				// getView is the scroll view, so the layout pass covers the whole form.
				getView().requestLayout();
			}
		});
	}

	@Override
	public void onHide() {
		// Removing the command views leaves only item views, so clear and delete by index keep
		// matching the list.
		super.onHide();
		ApplicationManager.getHandler().post(new Runnable(){
			@Override
			public void run() {
				for (Command cmd : getCommands()) {
					Log.d("Screen", "Remove command " + cmd.getLabel());
					container.removeView(cmd.getView());
				}
				getView().requestLayout();
			}
		});
	}
	
	@Override
	public View getView() {
		return scrollView;
	}
	
	//**********************************************//
	@Override
	public int getType() {
		return FORM;
	}

}
