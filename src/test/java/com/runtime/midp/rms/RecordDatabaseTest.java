/*
 * Checks a record store kept through the runtime under a running activity. Records written,
 * replaced and reopened keep their ids and bytes, and after delete an open without create throws
 * FileNotFoundException.
 */
package com.runtime.midp.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pellezo.az.AppActivity;
import pellezo.az.MidpTestRunner;

/** Record stores as the payment SDK keeps its channel in one. */
@RunWith(MidpTestRunner.class)
public class RecordDatabaseTest {

	@Test
	public void recordsSurviveAReopenUntilTheStoreIsDeleted() throws Exception {
		ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
		RecordDatabase store = RecordDatabase.open("s", true);
		// Only byte 1 of "xa" is stored, so record 1 holds "a" until setRecord replaces it with
		// "c". Record 2 holds "b".
		store.addRecord("xa".getBytes(), 1, 1);
		store.addRecord("b".getBytes(), 0, 1);
		store.setRecord(1, "c".getBytes(), 0, 1);
		store.close();
		store = RecordDatabase.open("s", false);
		assertEquals(2, store.getRecordCount());
		assertArrayEquals("c".getBytes(), store.getRecord(1));
		assertArrayEquals("b".getBytes(), store.getRecord(2));
		store.close();
		RecordDatabase.delete("s");
		try {
			// The activity is torn down only on the expected exception path.
			RecordDatabase.open("s", false);
		} catch (FileNotFoundException e) {
			app.pause().stop().destroy();
			return;
		}
		throw new AssertionError("a deleted store opened");
	}
}
