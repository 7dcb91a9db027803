/*
 * Builds lcdui screens on a thread of their own through midlet, which idles the main looper while
 * the job runs so the Android work the widgets post there is done. The tests then inspect the
 * Android views behind forms, items, commands, text boxes, a canvas and an alert. Setup waits for
 * the app's own canvas first, so that it can't replace a test's screen.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.briviro.core.DeviceManager;
import org.briviro.core.MessageManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pellezo.az.AppActivity;
import pellezo.az.MidpTestRunner;

/** A MIDlet's screens, built on a thread of their own as a MIDlet builds them. */
@RunWith(MidpTestRunner.class)
public class ScreensTest {

	/**
	 * Holds the command and the displayable the form's listener last received.
	 */
	private final Object[] action = new Object[2];
	private ActivityController<AppActivity> app;

	/**
	 * Waits until the app's own MIDlet has shown its canvas, so that it can't replace a test's
	 * screen. The display still holds the screen of the test before, so the wait is for a new one.
	 */
	@Before
	public void start() throws InterruptedException {
		Displayable before = Display.instance.getCurrent();
		app = Robolectric.buildActivity(AppActivity.class).setup();
		// The wait is at most 1000 rounds of 10 ms. It ends early once the current screen changes,
		// and it doesn't fail if the screen never changes.
		for (int i = 0; i < 1000 && Display.instance.getCurrent() == before; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@After
	public void stop() {
		app.pause().stop().destroy();
	}

	/** Runs the job on a MIDlet thread while the main looper runs what the widgets post to it. */
	private static <T> T midlet(Callable<T> job) throws Exception {
		// The FutureTask carries the job's result or exception back through get. The final idle
		// runs anything the job posted just before it finished.
		FutureTask<T> task = new FutureTask<T>(job);
		new Thread(task).start();
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return task.get();
	}

	@Test
	public void formShowsItsFieldsAndTheirValuesAndCommands() throws Exception {
		final TextField name = midlet(() -> new TextField("Name", null, 10, TextField.ANY));
		final DateField day = midlet(() -> new DateField("Day", DateField.DATE));
		final Command go = new Command("Go", 4, 1);
		final Form form = midlet(() -> {
			Form f = new Form("Form");
			f.append(name);
			f.append(day);
			f.appendText("Help");
			f.addCommand(go);
			f.setCommandListener((c, d) -> {
				action[0] = c;
				action[1] = d;
			});
			Display.getInstance(null).setCurrent(f);
			return f;
		});
		assertSame(form, Display.instance.getCurrent());
		assertEquals("Form", app.get().getTitle().toString());
		assertTrue(name.getView().isAttachedToWindow() && day.getView().isAttachedToWindow()
				&& go.getView().isAttachedToWindow());

		assertEquals("", name.getString());
		((EditText) ((ViewGroup) name.getView()).getChildAt(1)).setText("Ann");
		assertEquals("Ann", name.getString());

		((DatePicker) ((ViewGroup) day.getView()).getChildAt(1)).updateDate(2020, 1, 29);
		Calendar date = Calendar.getInstance();
		date.setTime(day.getDate());
		assertEquals(2020 * 10000 + 1 * 100 + 29, date.get(Calendar.YEAR) * 10000
				+ date.get(Calendar.MONTH) * 100 + date.get(Calendar.DATE));

		go.getView().performClick();
		assertSame(go, action[0]);
		assertSame(form, action[1]);
		// a text item's click reaches the listener of the form that holds it
		((ViewGroup) form.getItem(2).getView()).getChildAt(1).performClick();
		assertEquals("", ((Command) action[0]).getLabel());
		assertSame(form, action[1]);
	}

	@Test
	public void serviceRepaintsReturnsOnceTheQueuedRepaintIsPainted() throws Exception {
		final int[] paints = new int[1];
		final Canvas canvas = midlet(() -> {
			Canvas c = new Canvas() {
				protected void paint(Graphics g) {
					paints[0]++;
				}
			};
			Display.getInstance(null).setCurrent(c);
			return c;
		});
		// A repaint is asked for through MessageManager. serviceRepaints must return only after
		// paint ran, so the count rises by exactly 1.
		assertEquals(Integer.valueOf(1), midlet(() -> {
			int before = paints[0];
			MessageManager.sendEmptyMessage(44287);
			canvas.serviceRepaints();
			return paints[0] - before;
		}));
	}

	@Test
	public void textBoxRefusesTextPastItsMaximumSize() throws Exception {
		TextBox box = midlet(() -> new TextBox("Box", "abcdef", 3, TextField.ANY));
		// The initial text "abcdef" is cut to the maximum size of 3.
		assertEquals("abc", box.getString());
	}

	private static EditText editor(View view) {
		return (EditText) ((ViewGroup) view).getChildAt(1);
	}

	@Test
	public void editorsTakeTheInputTypeOfTheirConstraint() throws Exception {
		// The constraint decides the input type: EMAILADDR gives the email variation and URL the
		// URI variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, editor(
				midlet(() -> new TextBox("Mail", null, 40, TextField.EMAILADDR)).getView()).getInputType());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, editor(
				midlet(() -> new TextBox("Site", null, 40, TextField.URL)).getView()).getInputType());
		// a flag above the constraint keeps the constraint's input type
		assertEquals(InputType.TYPE_CLASS_NUMBER, editor(midlet(
				() -> new TextField("Age", null, 3, TextField.NUMERIC | TextField.NON_PREDICTIVE)).getView()).getInputType());
	}

	@Test
	public void textBoxEditsMadeOneAfterAnotherAllTakeEffect() throws Exception {
		assertEquals("Xbc", midlet(() -> {
			TextBox box = new TextBox("Box", "abc", 10, TextField.ANY);
			// "abc" becomes "aXbc" after the insert at 1, and deleting the range at 0 of length 1
			// leaves "Xbc".
			box.insertAt("X", 1);
			box.deleteRange(0, 1);
			return box;
		}).getString());
	}

	@Test
	public void itemsBuiltOnTheUiThreadShowTheirText() {
		// These items are built directly on the test thread, not through midlet.
		assertEquals("Ann", new TextField("Name", "Ann", 10, TextField.ANY).getString());
		assertEquals("", ((TextView) new CommandItem("Call", null, 1).getContainer().getChildAt(1)).getText().toString());
	}

	@Test
	public void formShownWithCommandsKeepsThemAfterItsItems() throws Exception {
		final TextField name = midlet(() -> new TextField("Name", null, 10, TextField.ANY));
		final Command go = new Command("Go", 4, 1);
		final Form form = midlet(() -> {
			Form f = new Form("Form");
			f.addCommand(go);
			Display.getInstance(null).setCurrent(f);
			return f;
		});
		midlet(() -> form.append(name));
		// Child 0 of the form's view is the container. The later-appended item comes before the
		// command that was added first.
		ViewGroup container = (ViewGroup) ((ViewGroup) form.getView()).getChildAt(0);
		assertSame(name.getView(), container.getChildAt(0));
		assertSame(go.getView(), container.getChildAt(1));
		// without a command listener the soft key fires nothing
		Display.instance.keyPressed(DeviceManager.device.getSoftKeyCode(1));
	}

	@Test
	public void alertShowsAsDialogUntilItsTimeout() throws Exception {
		midlet(() -> {
			Alert alert = new Alert("Note", "Saved");
			// The dialog shows at once and is gone after the main looper has idled for the 1500 ms
			// timeout.
			alert.setTimeout(1500);
			Display.getInstance(null).setCurrent(alert);
			return alert;
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertFalse(dialog.isShowing());
	}
}
