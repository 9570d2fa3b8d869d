/*
 * Runs the train screens from MainActivity's menu at a fixed time. startApp sets both the stub
 * server's clock and DeviceClock to 12:30, so live delays line up with the timetable, and restore
 * undoes both and closes the screens. Screens are opened by menu item number: 5 and 6 for the two
 * searches, 7 for transfers. The recorded Intent is built into the next activity, and destinations
 * are picked through the two-level station dialog. waitFor counts a step done only when
 * AsyncTask's pool is idle with an empty queue and the condition holds, so a condition of just
 * true waits for background work.
 */
package com.calretro.busquerysystemtou.traininfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquerysystemtou.DeviceClock;
import com.calretro.busquerysystemtou.MainActivity;
import com.calretro.busquerysystemtou.OpenScreens;
import com.calretro.busquerysystemtou.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The train jobs from MainActivity's menu, against the stand-in's timetable (stubs/data/train). */
@RunWith(RobolectricTestRunner.class)
public class TrainJobsTest {
	MainActivity main;

	@Before
	public void startApp() {
		// 誤點列以裝置時間比對時刻表: stand-in 的時鐘停在 12:30, 裝置的時鐘 (時區) 從 12:30 走起
		System.setProperty("stubserver.clock", "12:30");
		DeviceClock.pin("12:30");
		MainActivity.mUseSimulatedMyLocation = true;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ReadBusInfoDB.isInitialized());
	}

	@After
	public void restore() throws Exception {
		OpenScreens.closeAll();
		System.clearProperty("stubserver.clock");
		DeviceClock.restore();
		MainActivity.mUseSimulatedMyLocation = false;
	}

	@Test
	public void traSearchListsTrainsInDepartureOrderAndOneTrainShowsItsStopsAndDelay() throws Exception {
		TrainActivity train = openTrainSearch(5);
		// The from station starts as Taipei, the station at the simulated location.
		assertEquals("Taipei", train.btnFromStation.getText().toString());
		chooseToStation(train, "Kaohsiung City", "Kaohsiung");
		train.findViewById(R.id.btnTrainSearch).performClick();
		// The adapter switching to TrainScheduleAdapter marks the search result.
		waitFor(() -> train.lv.getAdapter() instanceof TrainActivity.TrainScheduleAdapter);

		// 台北→高雄: 自強 101.. 每 120 分 06:00 起, 莒光 511.. 每 180 分 07:51 起; 區間車不到高雄
		List<String> trainNos = column(train.lv, R.id.tvAdaptorTrainScheduleTrainNo, true);
		assertEquals(Arrays.asList("101", "511", "103", "105", "513", "107", "515", "109", "111", "517", "113", "519", "115"), trainNos);
		assertEquals("06:00", column(train.lv, R.id.tvAdaptorTrainScheduleDeparture, false).get(0));
		assertEquals("10:40", column(train.lv, R.id.tvAdaptorTrainScheduleArrival, false).get(0));
		assertEquals("$843", column(train.lv, R.id.tvAdaptorTrainScheduleNote, false).get(0));
		// 誤點欄: 行駛中的車次 (stand-in 的即時資料) 有誤點或準點, 其它空白
		JSONArray board = GetTRAInfo.downloadDelayInfo("", null);
		List<String> delays = column(train.lv, R.id.tvAdaptorTrainScheduleDelay, false);
		int chosen = 0, delay = 0;
		for (int i = 0; i < trainNos.size(); i++) {
			JSONObject live = find(board, trainNos.get(i));
			// A train missing from the board shows nothing. One present shows "Delay Nm" when N >
			// 0, and "On time" otherwise; DelayTime 5 gives "Delay 5m".
			int d = live == null ? 0 : live.getInt("DelayTime");
			assertEquals(live == null ? "" : d > 0 ? "Delay " + d + "m" : "On time", delays.get(i));
			// Keeps the most delayed train; ties keep the earlier row.
			if (d > delay) {
				chosen = i;
				delay = d;
			}
		}

		train.lv.performItemClick(null, chosen, chosen);
		Intent intent = shadowOf(train).getNextStartedActivity();
		assertEquals(TrainnoActivity.class.getName(), intent.getComponent().getClassName());
		TrainnoActivity trainno = Robolectric.buildActivity(TrainnoActivity.class, intent).setup().get();
		waitFor(() -> true); // 背景工作做完
		String no = trainNos.get(chosen);
		assertTrue(((TextView) trainno.findViewById(R.id.tvCustomDialogSubTitle)).getText().toString().startsWith(no + " "));
		ListView stops = (ListView) trainno.findViewById(R.id.lvAdaptorTrainStationList);
		List<String> expected = new ArrayList<String>(Arrays.asList("Taipei", "Banqiao", "Taoyuan", "Hsinchu", "Taichung",
				"Changhua", "Chiayi", "Tainan", "Kaohsiung"));
		// Trains numbered from 5 start at Keelung, so Keelung heads their expected stop list.
		if (no.startsWith("5"))
			expected.add(0, "Keelung");
		assertEquals(expected, column(stops, R.id.tvAdaptorTraingNoScheduleStation, false));
		int taipei = expected.indexOf("Taipei");
		// The departure shown in the search list must equal the train's time at Taipei in its own
		// stop list.
		assertEquals(column(train.lv, R.id.tvAdaptorTrainScheduleDeparture, false).get(chosen),
				column(stops, R.id.tvAdaptorTrainnoScheduleTime, false).get(taipei));
		// 行駛中且誤點的車 (12:30 台北往高雄五班車行駛中, 至少一班誤點): 下一站那一列顯示誤點分鐘, 其它列空白
		List<String> stopDelays = new ArrayList<String>(column(stops, R.id.tvAdaptorTrainnoDelayTime, false));
		// remove drops one matching entry and fails if there is none; every row left must be
		// blank.
		assertTrue(delay > 0 && stopDelays.remove(delay + "m"));
		for (String text : stopDelays)
			assertEquals("", text);
	}

	@Test
	public void thsrSearchListsItsV2TimetableAndABookingIsListedAndOpenedAgain() throws Exception {
		TrainActivity train = openTrainSearch(6);
		assertEquals("Taipei", train.btnFromStation.getText().toString());
		chooseToStation(train, "Kaohsiung City", "Zuoying");
		train.findViewById(R.id.btnTrainSearch).performClick();
		waitFor(() -> train.lv.getAdapter() instanceof TrainActivity.TrainScheduleAdapter);
		// 高鐵 (v2): 0101.. 06:09 起, 0801.. 07:09 起, 各每 120 分; 沒有誤點, 標準座票價
		List<String> trainNos = column(train.lv, R.id.tvAdaptorTrainScheduleTrainNo, true);
		assertEquals(Arrays.asList("0101", "0801", "0103", "0803", "0105", "0805", "0107", "0807", "0109", "0809",
				"0111", "0811", "0113", "0813", "0115", "0815", "0117", "0817"), trainNos);
		assertEquals("06:09", column(train.lv, R.id.tvAdaptorTrainScheduleDeparture, false).get(0));
		assertEquals("08:22", column(train.lv, R.id.tvAdaptorTrainScheduleArrival, false).get(0));
		assertEquals("", column(train.lv, R.id.tvAdaptorTrainScheduleDelay, false).get(0));
		assertEquals("$1480", column(train.lv, R.id.tvAdaptorTrainScheduleNote, false).get(0));

		// 一班車 → 官網訂票: 輸入身分證號碼, 記下訂票紀錄, 開訂票網頁 (高鐵的起訖站為車站選單的位置)
		train.lv.performItemClick(null, 1, 1);
		TrainnoActivity trainno = Robolectric.buildActivity(TrainnoActivity.class, shadowOf(train).getNextStartedActivity()).setup().get();
		waitFor(() -> true); // 背景工作做完
		trainno.findViewById(R.id.btnAdaptorTrainnoOrder).performClick();
		AlertDialog idDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(idDialog).getView()).setText("A123456789");
		idDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent booking = shadowOf(trainno).getNextStartedActivity();
		assertEquals(TrainMapActivity.class.getName(), booking.getComponent().getClassName());
		assertEquals("0801", booking.getStringExtra("trainno"));
		// The station extras are positions in the station list, so they must not be negative.
		assertTrue(Integer.parseInt(booking.getStringExtra("fromstation")) >= 0);
		assertTrue(Integer.parseInt(booking.getStringExtra("tostation")) >= 0);

		// 訂票紀錄 (時刻表畫面的選單) 列出這筆, 點選後開高鐵的訂票紀錄網頁
		shadowOf(train).clickMenuItem(R.id.trainmenu_orderlog);
		Intent logIntent = shadowOf(train).getNextStartedActivity();
		// The order log Intent carries the ID entered for the booking.
		assertEquals("A123456789", logIntent.getStringExtra("PERSONALID"));
		TrainOrderLogActivity log = Robolectric.buildActivity(TrainOrderLogActivity.class, logIntent).setup().get();
		ListView records = (ListView) log.findViewById(R.id.lvAdaptorTrainOrderLogList);
		assertEquals(1, records.getAdapter().getCount());
		View row = records.getAdapter().getView(0, null, records);
		assertEquals(Arrays.asList(booking.getStringExtra("scheduledate"), "0801", "Taipei", "Zuoying", "THSR"),
				Arrays.asList(text(row, R.id.tvAdaptorTrainHistoryLogDate), text(row, R.id.tvAdaptorTrainHistoryLogTrainNo),
						text(row, R.id.tvAdaptorTrainHistoryLogOriginal), text(row, R.id.tvAdaptorTrainHistoryLogDestination),
						text(row, R.id.tvAdaptorTrainHistoryLogClass)));
		// Reopening the record passes the same station positions as the booking did.
		records.performItemClick(row, 0, 0);
		Intent again = shadowOf(log).getNextStartedActivity();
		assertEquals(booking.getStringExtra("fromstation"), again.getStringExtra("fromstation"));
		assertEquals(booking.getStringExtra("tostation"), again.getStringExtra("tostation"));
		TrainMapActivity page = Robolectric.buildActivity(TrainMapActivity.class, again).setup().get();
		assertEquals("THSR Booking Records", page.getActionBar().getTitle().toString());
		assertEquals("https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History",
				text(page.getWindow().getDecorView(), R.id.edTrainMapUrl));
	}

	@Test
	public void trainTransferMenuShowsTheNearestStationsOfTheSimulatedLocation() {
		shadowOf(main).clickMenuItem(7);
		// Waits for the dialog that holds the transfer list, since it appears only after
		// background work.
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.lvStopScheduleArrivalTimeList) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Depart from Current Location", text(dialog.getWindow().getDecorView(), R.id.tvCustomTitle));
		ListView list = (ListView) dialog.findViewById(R.id.lvStopScheduleArrivalTimeList);
		assertEquals(Arrays.asList("TRA Taipei Station", "THSR Taipei Station", "Taipei MRT BL12 Taipei Main Station Station"),
				column(list, R.id.tvAdaptorTrainTransferTypeName, false));
		// Distances follow the same row order: 177 m to both rail stations, 10 m to the metro
		// station.
		assertEquals(Arrays.asList("177m", "177m", "10m"), column(list, R.id.tvAdaptorTrainTransferTypeDistance, false));
	}

	@Test
	public void searchFromAStationToItselfIsRefused() {
		TrainActivity train = openTrainSearch(5);
		// Choosing Taipei as the destination makes it the same as the from station.
		chooseToStation(train, "Taipei City", "Taipei");
		train.findViewById(R.id.btnTrainSearch).performClick();
		waitFor(() -> true); // 背景工作做完
		assertEquals("The departure and destination stations are the same, please choose again", ShadowToast.getTextOfLatestToast());
		// The list keeps its instruction adapter, whose first item is "Instruction".
		assertTrue(train.lv.getAdapter() instanceof AdaptorTrainInstruction);
		assertEquals("Instruction", train.lv.getAdapter().getItem(0));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private TrainActivity openTrainSearch(int menuItem) {
		shadowOf(main).clickMenuItem(menuItem);
		Intent intent = shadowOf(main).getNextStartedActivity();
		TrainActivity train = Robolectric.buildActivity(TrainActivity.class, intent).setup().get();
		// Station groups must be loaded before the station buttons can open their dialogs.
		waitFor(() -> !train.stationGroups.isEmpty());
		return train;
	}

	private void chooseToStation(TrainActivity train, String city, String station) {
		// The destination dialog lists cities first, then the chosen city's stations; each row is
		// found by its text.
		train.btnToStation.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView groups = (ListView) dialog.findViewById(R.id.lvAdaptorTrainStationSelectionMain);
		int row = indexOf(groups, city);
		groups.performItemClick(null, row, row);
		ListView stations = (ListView) dialog.findViewById(R.id.lvAdaptorTrainStationSelectionDetail);
		row = indexOf(stations, station);
		stations.performItemClick(null, row, row);
		assertEquals(station, train.btnToStation.getText().toString());
	}

	private static int indexOf(ListView list, String text) {
		List<String> rows = column(list, R.id.tvAdaptorTrainStationSelectionText, false);
		// On failure the message lists the rows that are present.
		assertTrue(text + " in " + rows, rows.contains(text));
		return rows.indexOf(text);
	}

	// 清單每一列某個 TextView 的文字 (firstLine: 只取第一行)
	private static List<String> column(ListView list, int id, boolean firstLine) {
		ListAdapter adapter = list.getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			String text = ((TextView) row.findViewById(id)).getText().toString();
			// split("\n")[0] returns the whole text when there is no newline.
			texts.add(firstLine ? text.split("\n")[0] : text);
		}
		return texts;
	}

	private static JSONObject find(JSONArray board, String trainNo) {
		for (int i = 0; i < board.length(); i++) {
			// Compares TrainNo as a string and returns null when no entry matches.
			if (board.optJSONObject(i).optString("TrainNo").equals(trainNo))
				return board.optJSONObject(i);
		}
		return null;
	}

	interface Condition {
		boolean holds();
	}

	// 等背景工作 (AsyncTask) 做完且主執行緒閒置, 並且條件成立
	private static void waitFor(Condition condition) {
		// The shared AsyncTask pool is cast so its active count and queue can be read.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// A deadline 30 s ahead, in nanoseconds.
		long deadline = System.nanoTime() + 30_000_000_000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && condition.holds())
				return;
			assertTrue("timed out", System.nanoTime() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Interruption is rethrown unchecked, because waitFor and Condition.holds declare
				// no checked exceptions.
				throw new RuntimeException(e);
			}
		}
	}
}
