package javax.microedition.lcdui;

import android.app.Activity;
import android.graphics.Color;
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

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * 文本框
 *
 */

public class TextField extends Item {

	public static final int ANY = 0;
	/**
	 * The low 16 bits hold one constraint from ANY to DECIMAL, and higher bits are flags. The
	 * switch below still treats PASSWORD as a value of its own.
	 */
	public static final int CONSTRAINT_MASK = 65535;
	public static final int DECIMAL = 5;
	public static final int EMAILADDR = 1;
	public static final int INITIAL_CAPS_SENTENCE = 2097152;
	public static final int INITIAL_CAPS_WORD = 1048576;
	public static final int NON_PREDICTIVE = 524288;
	public static final int NUMERIC = 2;
	public static final int PASSWORD = 65536;
	public static final int PHONENUMBER = 3;
	public static final int SENSITIVE = 262144;
	public static final int UNEDITABLE = 131072;
	public static final int URL = 4;
	private EditText editor;
	private LinearLayout container;
	private int maxSize, inputType, lineCount;
	private TextView label;
	/** Set by the build job once the views are built. */
	private boolean built;

	public TextField(final String labelText, final String text,
			final int maxSize, final int initInputType) {
		super(labelText);
		this.maxSize = maxSize;
		this.inputType = initInputType;
		// The views are built on the UI thread: at once when it runs the constructor, else posted
		// to it.
		Runnable build = new Runnable() {

			@Override
			public void run() {
				Activity activity = org.briviro.core.ApplicationManager.getActivity();
				container = new LinearLayout(activity);
				container.setOrientation(LinearLayout.VERTICAL);
				container.setBackgroundColor(Color.BLACK);

				label = new TextView(activity);
				// setLabel posts again, so the label text appears on a later handler pass, after
				// this runnable ends.
				setLabel(labelText);
				container.addView(label, new ViewGroup.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				editor = new EditText(activity);
				setMaxSize(maxSize);

				// Set at once, as this runs on the UI thread, so getString returns it as soon as the
				// constructor returns.
				setString(text);
				// The switch matches the constraint and PASSWORD. Other flag bits, such as
				// NON_PREDICTIVE, are masked off.
				switch (initInputType & (CONSTRAINT_MASK | PASSWORD)) {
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

				container.addView(editor, new ViewGroup.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

				synchronized (TextField.this) {
					built = true;
					TextField.this.notify();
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
				// Waits at most 1000 ms for the notify, unless the views are already built. After
				// that, or on interrupt, the constructor returns even if editor and container are
				// still null.
				if (!built) {
					this.wait(1000);
				}
			} catch (InterruptedException e) {
			}
		}
	}

	public void deleteRange(int offset, int length) {
		StringBuffer builder = new StringBuffer(getString());
		builder.delete(offset, offset + length);
		// "hello" with offset 1 and length 3 gives "ho". An offset outside 0..length throws.
		setString(builder.toString());
	}

	public void insertChars(char[] data, int offset, int length, int position) {
		insertAt(new String(data, offset, length), position);
	}

	/**
	 * 设置label
	 */
	@Override
	public void setLabel(final String labelText) {
		super.setLabel(labelText);

		// The handler runs posts in order, so a call made after the constructor finds label
		// already built.
		org.briviro.core.ApplicationManager.getHandler().post(new Runnable() {
			@Override
			public void run() {
				label.setText(labelText);
			}

		});
	}

	public void setHint(String text) {
	}

	public void setChars(char[] data, int offset, int length) {
		setString(new String(data, offset, length));
	}

	public int setMaxSize(int maxSize) {
		// Replaces any filters on the editor. It touches editor directly rather than posting, so
		// the views must already exist.
		editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				maxSize) });
		this.maxSize = maxSize;
		return maxSize;
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	public int charCount(char[] data) {
		return getString().toCharArray().length;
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
		return lineCount;
	}

	public void insertAt(String data, int position) {
		// "abc" with position 1 and data "X" gives "aXbc". Both substrings are read before the
		// post, and position outside 0..length throws.
		setString(new StringBuffer().append(
				getString().substring(0, position)).append(data).append(
				getString().substring(position)).toString());
	}

	public void setString(final String text) {
		// Set at once on the UI thread; another thread waits until the UI thread has set it, so a
		// getString or edit that follows reads the new text.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				editor.setText(text);
			}

		});

	}

	public int size() {
		return getString().length();
	}

	/** Runs job at once on the UI thread; another thread waits until the UI thread has run it. */
	static void runOnUiThread(Runnable job) {
		FutureTask<Void> task = new FutureTask<Void>(job, null);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			org.briviro.core.ApplicationManager.getHandler().post(task);
		}
		try {
			task.get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			throw new RuntimeException(e.getCause());
		}
	}
}
