/*
 * Drives RootActivity under Robolectric through its own views: synthetic touches, swipes across
 * both pagers, and clicks on dialog buttons. Results are checked in shown texts, the "config"
 * preferences, SoundPool playbacks and the counts database. Two clocks are in play. advance moves
 * the main looper's clock, which the app's current time follows, while the activity's
 * java.util.Timer needs real sleeps through tick. Each test gets a fresh activity from setUp and
 * is torn down by destroy. restartActivity runs both mid-test, so preferences and rows written
 * earlier in the test are seen again.
 */
package com.dordavia.fmcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dordavia.controls.VerticalViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that the app's System.currentTimeMillis() follows Robolectric's clock.
@Config(instrumentedPackages = "com.dordavia.fmcounter")
public class RootActivityTest {
	private ActivityController<RootActivity> controller;
	private RootActivity activity;

	@Before
	public void setUp() {
		// setup() runs the activity through create, start, resume and visible, so views are laid
		// out and have sizes for the touch helpers.
		controller = Robolectric.buildActivity(RootActivity.class).setup();
		activity = controller.get();
	}

	/** Destroying the activity stops its count's timer, which would otherwise tick into the next test. */
	@After
	public void destroy() {
		controller.pause().stop().destroy();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void idle() {
		// Runs every main-looper task already due without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** java.util.Timer runs on real time: lets it tick, then runs what it posted. */
	private void tick(long millis) throws InterruptedException {
		// The sleep is wall time, so every tick(1100) or tick(3500) lengthens the test by that
		// much.
		Thread.sleep(millis);
		idle();
	}

	private void advance(long seconds) {
		// Moves the looper clock and runs tasks falling due; with the instrumented package, the
		// app also sees these seconds pass. For example, advance(90) puts it 90 s later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and event time are equal and meta state is 0; the event goes straight to the view,
		// not through the window.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void tap(int id) {
		View view = activity.findViewById(id);
		// (1, 1) is in the view's own coordinates, just inside its top-left corner.
		touch(view, MotionEvent.ACTION_DOWN, 1, 1);
		touch(view, MotionEvent.ACTION_UP, 1, 1);
		idle();
	}

	/** A finger's drag over the pager from the centre of a view on its page. */
	private void swipe(int fromId, float dx, float dy) {
		View pager = activity.findViewById(R.id.hViewPager);
		int[] at = new int[2];
		int[] origin = new int[2];
		View from = activity.findViewById(fromId);
		from.getLocationInWindow(at);
		pager.getLocationInWindow(origin);
		// Converts the centre of the view to the pager's coordinates. Example: the view at window
		// (100, 300), 200×80, and the pager at (0, 50) give (200, 290).
		float x = at[0] - origin[0] + from.getWidth() / 2f;
		float y = at[1] - origin[1] + from.getHeight() / 2f;
		touch(pager, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) {
			// Ten equal moves; a dy of -800 steps by -80, ending at -800 before the UP.
			touch(pager, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
		}
		touch(pager, MotionEvent.ACTION_UP, x + dx, y + dy);
		// Robolectric draws no frames: once the animation's time is up, one computeScroll ends it.
		advance(1);
		// Both pagers get computeScroll because either one may have taken the swipe.
		pager.computeScroll();
		activity.findViewById(R.id.vViewPager).computeScroll();
	}

	private AlertDialog confirm() {
		// This is the most recently shown dialog, so it must be shown just before this call.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	private List<ShadowSoundPool.Playback> played(int soundId) throws Exception {
		// The field name must match RootActivity's private field, or getDeclaredField throws.
		java.lang.reflect.Field field = RootActivity.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		return shadowOf((SoundPool) field.get(activity)).getResourcePlaybacks(soundId);
	}

	private void restartActivity() {
		destroy();
		setUp();
	}

	private int pageOf(int pagerId) {
		// The cast to the support ViewPager fits both pagers, as VerticalViewPager extends it.
		return ((android.support.v4.view.ViewPager) activity.findViewById(pagerId)).getCurrentItem();
	}

	private ListView list() {
		return activity.findViewById(R.id.listViewCounts);
	}

	private String cell(int row, int col) {
		// A null convertView makes the adapter build a new row. Children are the cells col1, col2,
		// col3 and then any delete button, so col 2 is the count.
		View rowView = list().getAdapter().getView(row, null, list());
		return ((TextView) ((ViewGroup) rowView).getChildAt(col)).getText().toString();
	}

	@Test
	public void opensOnCountPageWhereATapBeforeStartDoesNothing() throws Exception {
		// The horizontal pager starts on page 1, since page 0 is the option page (see the left and
		// right swipe test); the vertical one starts on the count page 0.
		assertEquals(1, pageOf(R.id.hViewPager));
		assertEquals(0, pageOf(R.id.vViewPager));
		assertEquals(activity.getString(R.string.tip_start), text(R.id.textViewTip));
		assertEquals("5\u5206\u949f", text(R.id.textMinInterval));

		tap(R.id.countTextView);
		assertEquals("", text(R.id.countTextView));
		// Before start, a tap leaves the count blank but still plays sound y once.
		assertEquals(1, played(R.raw.y).size());
	}

	@Test
	public void startShowsBeginTimeAndCountsDown() throws Exception {
		tap(R.id.btStart);
		assertEquals("0", text(R.id.countTextView));
		assertTrue(text(R.id.textBeginTime).matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutTopButtons).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btStart).getVisibility());
		assertEquals(activity.getString(R.string.tip_count), text(R.id.textViewTip));

		// The count lasts an hour (see finishedSessionsAreSavedAndListed), so 90 s in leaves 3510
		// s, shown as 58 and 30. 29 is accepted too, since the real sleep in tick can push the
		// display over a second boundary.
		advance(90);
		tick(1100);
		assertTrue(text(R.id.textLastTime).matches("58\u5206 (29|30)\u79d2"));
		// 90 + 3480 = 3570 s gone, so 30 s (or 29) remain.
		advance(58 * 60);
		tick(1100);
		assertTrue(text(R.id.textLastTime).matches("(29|30)\u79d2"));
	}

	@Test
	public void tapCountsAndATooEarlyTapIsRefused() throws Exception {
		tap(R.id.btStart);
		tap(R.id.countTextView);
		assertEquals("1", text(R.id.countTextView));
		assertTrue(text(R.id.textLastCountTime).matches("\\d\\d:\\d\\d:\\d\\d"));
		// Index 1 is this test's second playback of y, the one from the count tap. 0.5 is a stored
		// volume of 50 scaled by /100, as volumeIsSavedWhenTheDragEndsAndScalesSounds checks.
		assertEquals(0.5f, played(R.raw.y).get(1).leftVolume, 0);

		// 299 s after the first count is one second short of the default minimum, so the tap is
		// refused with sound n.
		advance(5 * 60 - 1);
		tap(R.id.countTextView);
		assertEquals("1", text(R.id.countTextView));
		assertEquals(String.format(activity.getString(R.string.tip_min_interval_warning), "5\u5206\u949f"),
				text(R.id.textViewTip));
		assertEquals(1, played(R.raw.n).size());
		// The warning tip reverts within 3.5 s of real time plus an idle.
		tick(3500);
		assertEquals(activity.getString(R.string.tip_count), text(R.id.textViewTip));

		// 301 s in total since the first count, so this tap is accepted.
		advance(2);
		tap(R.id.countTextView);
		assertEquals("2", text(R.id.countTextView));
	}

	@Test
	public void finishedSessionsAreSavedAndListed() throws Exception {
		for (int session = 1; session <= 2; session++) {
			tap(R.id.btStart);
			// Session s taps s times, each tap followed by 6 min, which is above the minimum. The
			// extra hour then passes the count's end, so the finish dialog reports s counts.
			for (int i = 0; i < session; i++) {
				tap(R.id.countTextView);
				advance(6 * 60);
			}
			advance(60 * 60);
			tick(1100);
			AlertDialog dialog = confirm();
			assertEquals(String.format(activity.getString(R.string.info_finish_msg), session),
					shadowOf(dialog).getMessage().toString());
			assertEquals(1, pageOf(R.id.vViewPager));
		}
		assertEquals(2, played(R.raw.finish).size());

		List<CountRecord> counts = new CountDBHelper(activity).query();
		assertEquals(2, counts.size());
		// The finish time minus the start time is exactly 3600000 ms, because the app's clock
		// follows the looper and not real time.
		assertEquals(60 * 60 * 1000, counts.get(1).finishTime - counts.get(1).startTime);
		assertEquals(2, list().getAdapter().getCount());
		assertEquals("1", cell(0, 2));
		assertEquals("2", cell(1, 2));
	}

	@Test
	public void restartStartsTheCountAgain() {
		tap(R.id.btStart);
		tap(R.id.countTextView);
		String begin = text(R.id.textBeginTime);
		advance(60);
		tap(R.id.btRestart);
		confirm();
		assertEquals("0", text(R.id.countTextView));
		// Restart sets a new begin time, and 60 s later its seconds-precise text differs.
		assertNotEquals(begin, text(R.id.textBeginTime));
		tap(R.id.countTextView);
		assertEquals("1", text(R.id.countTextView));
	}

	@Test
	public void abandonClearsWithoutSaving() {
		tap(R.id.btStart);
		tap(R.id.countTextView);
		tap(R.id.btAbandon);
		confirm();
		assertEquals(activity.getString(R.string.tip_start), text(R.id.textViewTip));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btStart).getVisibility());
		assertEquals(1, pageOf(R.id.vViewPager));
		// Abandoning writes no row.
		assertEquals(0, new CountDBHelper(activity).query().size());
	}

	@Test
	public void countTimeOptionIsSavedAndRetimesARunningCount() throws Exception {
		tap(R.id.btStart);
		tap(R.id.rbtCountTime1);
		// The first count-time option is stored as index 0 under "countTime"; the running count is
		// retimed, so its remainder starts at 29.
		assertEquals(0, activity.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("countTime", -1));
		tick(1100);
		assertTrue(text(R.id.textLastTime).startsWith("29\u5206"));

		restartActivity();
		// After a restart the saved option is checked again from preferences.
		assertTrue(((RadioButton) activity.findViewById(R.id.rbtCountTime1)).isChecked());
	}

	@Test
	public void minIntervalOptionIsSavedShownAndUsed() throws Exception {
		tap(R.id.rbtMinInterval1);
		// The first minimum-interval option is stored as index 0, and 31 s later a second tap is
		// accepted.
		assertEquals(0, activity.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("minInterval", -1));
		assertEquals("30\u79d2", text(R.id.textMinInterval));
		tap(R.id.btStart);
		tap(R.id.countTextView);
		advance(31);
		tap(R.id.countTextView);
		assertEquals("2", text(R.id.countTextView));

		restartActivity();
		assertEquals("30\u79d2", text(R.id.textMinInterval));
	}

	@Test
	public void volumeIsSavedWhenTheDragEndsAndScalesSounds() throws Exception {
		View seekBar = activity.findViewById(R.id.sbVolume);
		// A press and release at a fifth of the bar's width set the volume; it is saved on release
		// and asserted only loosely.
		touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 5f, 1);
		touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() / 5f, 1);
		int volume = activity.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("volume", -1);
		assertTrue(volume > 0 && volume < 40);

		tap(R.id.btStart);
		tap(R.id.countTextView);
		// The count tap's playback uses the saved volume divided by 100.
		assertEquals(volume / 100f, played(R.raw.y).get(1).rightVolume, 0);
	}

	@Test
	public void listIsLoadedWhenItsPageIsFirstShown() {
		((VerticalViewPager) activity.findViewById(R.id.vViewPager)).setCurrentItem(1);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnEditList).getVisibility());

		CountDBHelper dbHelper = new CountDBHelper(activity);
		dbHelper.addCount(new CountRecord(0, 1800000, 7));
		dbHelper.addCount(new CountRecord(3600000, 7200000, 9));
		restartActivity();
		// After the restart, no adapter is set until the list page is first shown.
		assertNull(list().getAdapter());
		((VerticalViewPager) activity.findViewById(R.id.vViewPager)).setCurrentItem(1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnEditList).getVisibility());
		assertEquals(2, list().getAdapter().getCount());
		assertEquals("7", cell(0, 2));
		assertEquals("9", cell(1, 2));
	}

	@Test
	public void editModeDeletesARowByItsId() {
		CountDBHelper dbHelper = new CountDBHelper(activity);
		dbHelper.addCount(new CountRecord(0, 1800000, 7));
		dbHelper.addCount(new CountRecord(3600000, 7200000, 9));
		restartActivity();
		((VerticalViewPager) activity.findViewById(R.id.vViewPager)).setCurrentItem(1);
		// Not editable: three cells and no delete button.
		assertEquals(3, ((ViewGroup) list().getAdapter().getView(0, null, list())).getChildCount());

		activity.findViewById(R.id.btnEditList).performClick();
		assertEquals("\u5b8c\u6210", text(R.id.btnEditList));
		ViewGroup row = (ViewGroup) list().getAdapter().getView(0, null, list());
		// Child 3 is the delete button; clicking it removes the first row from both the database
		// and the list, leaving the 9 row.
		row.getChildAt(3).performClick();
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("9", cell(0, 2));

		activity.findViewById(R.id.btnEditList).performClick();
		assertEquals(activity.getString(R.string.edit), text(R.id.btnEditList));
		// Reloading from the database after a restart shows that the delete was saved.
		restartActivity();
		List<CountRecord> counts = new CountDBHelper(activity).query();
		assertEquals(1, counts.size());
		assertEquals(9, counts.get(0).count);
	}

	@Test
	public void swipesUpAndDownMoveBetweenCountAndListPagesStoodOneAboveTheOther() {
		View pager = activity.findViewById(R.id.vViewPager);
		ImageButton btOptionToCountOrList = activity.findViewById(R.id.btOptionToCountOrList);
		// Swiping up by 80% of the pager's height from the count page moves to the list page,
		// which loads an empty adapter.
		swipe(R.id.textViewTip, 0, -pager.getHeight() * 0.8f);
		assertEquals(1, pageOf(R.id.vViewPager));
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(R.drawable.list, shadowOf(btOptionToCountOrList.getDrawable()).getCreatedFromResId());
		int[] pagerAt = new int[2];
		int[] countAt = new int[2];
		pager.getLocationInWindow(pagerAt);
		((View) activity.findViewById(R.id.countTextView).getParent()).getLocationInWindow(countAt);
		assertEquals(pagerAt[0], countAt[0]);
		// The count page now sits exactly one pager height above the pager's top, so pages are
		// stacked vertically.
		assertEquals(pagerAt[1] - pager.getHeight(), countAt[1]);

		swipe(R.id.btnEditList, 0, pager.getHeight() * 0.8f);
		assertEquals(0, pageOf(R.id.vViewPager));
		assertEquals(R.drawable.babyfoot, shadowOf(btOptionToCountOrList.getDrawable()).getCreatedFromResId());

		View btCountToList = activity.findViewById(R.id.btCountToList);
		touch(btCountToList, MotionEvent.ACTION_DOWN, 1, 1);
		// Holding btCountToList shifts the pager by 20 px, and releasing it returns the pager to
		// 0.
		assertEquals(20, pager.getScrollY());
		touch(btCountToList, MotionEvent.ACTION_UP, 1, 1);
		assertEquals(0, pager.getScrollY());
	}

	@Test
	public void swipesRightAndLeftMoveBetweenOptionAndMainPages() {
		View pager = activity.findViewById(R.id.hViewPager);
		// Swiping right by 80% of the width shows option page 0, and swiping left from an option
		// returns to page 1.
		swipe(R.id.textViewTip, pager.getWidth() * 0.8f, 0);
		assertEquals(0, pageOf(R.id.hViewPager));
		swipe(R.id.rbtCountTime2, -pager.getWidth() * 0.8f, 0);
		assertEquals(1, pageOf(R.id.hViewPager));
	}

	@Test
	public void backKeyAsksAndQuitStopsTheTimer() throws Exception {
		tap(R.id.btStart);
		// onKeyDown is called directly; the positive button of the quit dialog finishes the
		// activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = confirm();
		assertEquals(activity.getString(R.string.confirm_quit_title), shadowOf(dialog).getTitle().toString());
		assertTrue(activity.isFinishing());

		String remaining = text(R.id.textLastTime);
		advance(60);
		tick(1100);
		// A minute on the looper plus a real second leave the remainder unchanged, so the timer
		// has stopped.
		assertEquals(remaining, text(R.id.textLastTime));

		// Destroyed mid-count without the dialog, as on rotation: no tick reaches the dead activity.
		restartActivity();
		tap(R.id.btStart);
		destroy();
		advance(60 * 60);
		tick(1100);
		// After destroy, even an hour later no finish sound plays and no row is saved.
		assertEquals(0, played(R.raw.finish).size());
		assertEquals(0, new CountDBHelper(activity).query().size());
		// setUp builds a live activity again for the @After destroy to tear down.
		setUp();
	}
}
