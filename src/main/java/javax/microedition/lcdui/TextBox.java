package javax.microedition.lcdui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Screen with a label above an editor. The views are built on the handler thread, and text changes
 * are made there too; a caller on another thread waits for them.
 */
public class TextBox extends Screen {

	private EditText editor;
	private LinearLayout container;

	private TextView label;
	private int maxSize, inputType;
	private Screen parent = null;
	/** Set by the build job once the views are built. */
	private boolean built;

	public TextBox(String title, final String text, final int maxSize,
			final int inputType) {
		super(title);
		// container, label and editor are assigned inside this runnable, on the UI thread: at once
		// when it runs the constructor, else posted to it.
		Runnable build = new Runnable() {

			@Override
			public void run() {

				Activity activity = org.briviro.core.ApplicationManager.getActivity();
				container = new LinearLayout(activity);
				container.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				container.setOrientation(LinearLayout.VERTICAL);

				label = new TextView(activity);
				label.setLayoutParams(new ViewGroup.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

				editor = new EditText(activity);
				editor.setLayoutParams(new ViewGroup.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

				container.addView(label);
				container.addView(editor);

				// The switch matches the constraint and PASSWORD. Other flag bits, such as
				// NON_PREDICTIVE, are masked off.
				switch (inputType & (TextField.CONSTRAINT_MASK | TextField.PASSWORD)) {
				case TextField.ANY:
					editor.setSingleLine(true);
					editor.setInputType(InputType.TYPE_CLASS_TEXT);
					break;
				case TextField.PASSWORD:
					editor.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
					editor.setTypeface(Typeface.MONOSPACE);

					break;
				case TextField.PHONENUMBER:
					editor.setSingleLine(true);
					editor.setInputType(InputType.TYPE_CLASS_PHONE);
					break;
				case TextField.NUMERIC:
					editor.setSingleLine(true);
					editor.setInputType(InputType.TYPE_CLASS_NUMBER);
					break;
				case TextField.EMAILADDR:
					editor.setSingleLine(true);
					editor.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					break;

				case TextField.URL:
					editor.setSingleLine(true);
					editor.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_URI);
					break;

				case TextField.DECIMAL:
					editor.setSingleLine(true);
					editor.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_SIGNED
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
					break;
				}

				// Runs after editor exists, so the text set below is already limited by the length
				// filter.
				setMaxSize(maxSize);

				editor.setText(text == null ? "" : text);

				synchronized (TextBox.this) {
					built = true;
					TextBox.this.notify();
				}

			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			build.run();
		} else {
			org.briviro.core.ApplicationManager.getHandler().post(build);
		}
		// wait for the UI thread to build the views
		synchronized (this) {
			try {
				// Waits at most 1000 ms for the notify in the runnable, unless the views are
				// already built. After that, or on interrupt, the constructor returns whether or
				// not the views exist yet.
				if (!built) {
					this.wait(1000);
				}
			} catch (InterruptedException e) {
			}
		}

	}

	public void deleteRange(int offset, int length) {
		StringBuffer builder = new StringBuffer(getString());
		// "hello" with offset 1 and length 3 gives "ho". The end is clamped to the length, and an
		// offset outside 0..length throws.
		builder.delete(offset, offset + length);
		setString(builder.toString());
	}

	public void insertChars(char[] data, int offset, int length, int position) {
		insertAt(new String(data, offset, length), position);

	}

	public void setHint(String text) {

	}

	public void setChars(char[] data, int offset, int length) {
		setString(new String(data, offset, length));
	}

	public int setMaxSize(int maxSize) {
		// Replaces any filters already set on the editor. It touches editor directly, so the views
		// must already be built.
		editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxSize) });
		this.maxSize = maxSize;
		return maxSize;
	}

	public void setInputType(int type) {
		inputType = type;
	}

	public int charCount(char[] data) {
		return getString().toCharArray().length;
	}

	/*
	 * 添加 按钮
	 */
	@Override
	public void onShow() {
		super.onShow();

		org.briviro.core.ApplicationManager.getHandler().post(new Runnable() {

			@Override
			public void run() {
				for (Command command : getCommands()) {
					Log.d("Screen", "Add command " + command.getLabel());
					// A view can have only one parent, so onHide must remove these views before
					// the next onShow adds them again.
					getContainer().addView(command.getView());
				}

				getContainer().requestLayout();
			}
		});
	}

	@Override
	public void onHide() {
		super.onHide();

		org.briviro.core.ApplicationManager.getHandler().post(new Runnable() {

			@Override
			public void run() {
				for (Command command : getCommands()) {
					Log.d("Screen", "Remove command " + command.getLabel());
					getContainer().removeView(command.getView());
				}

				getContainer().requestLayout();
			}
		});
	}

	@Override
	public int getScreenType() {
		return TEXTBOX;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public String getString() {
		return editor.getText().toString();
	}

	@Override
	public View getView() {
		return getContainer();
	}

	public LinearLayout getContainer() {
		return container;
	}

	@Override
	protected void hideKeyboard() {
		org.briviro.core.ApplicationManager
				.getInputMethodManager()
				.hideSoftInputFromWindow(editor.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		Log.d("TextBox", "Force close soft input.");
	}

	@Override
	protected void removeFocus() {
		editor.clearFocus();
	}

	public int getInputType() {
		return inputType;
	}

	public int getLineCount() {
		return 0;
	}

	public void invalidate() {
		if (getContainer() != null) {
			getContainer().postInvalidate();
		}
	}

	public void insertAt(String data, int position) {
		// "abc" with position 1 and data "X" gives "aXbc". position must lie in 0..length, or
		// substring throws.
		setString(new StringBuffer().append(
				getString().substring(0, position)).append(data).append(
				getString().substring(position)).toString());
	}

	public void setString(final String text) {
		// Set at once on the UI thread; another thread waits until the UI thread has set it, so a
		// getString or edit that follows reads the new text.
		TextField.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				editor.setText(text);
			}

		});
	}

	public int size() {
		return getString().length();
	}
}
