/*
 * Tests the rules under the service screens directly: FileSizeUtil's totals per unit,
 * DataCleanManager's cache cleaning, the personal pop-ups on repeated use and the chat's
 * blank-input and no-server paths. It builds each activity itself without the home screen. It
 * reuses ServiceJobsTest's static text, latestPopup and pickDate helpers, so their rules about
 * fresh pop-ups hold here too.
 */
package cn.cyravan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import cn.cyravan.AppTestSupport;
import cn.cyravan.R;
import cn.cyravan.server.BackendServer;
import cn.cyravan.ui.PersonalInformation;
import cn.cyravan.ui.RobotActivity;
import cn.cyravan.utils.DataCleanManager;
import cn.cyravan.utils.FileSizeUtil;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the service screens rest on: cache sizes and cleaning, the pop-ups' choices, the chat's branches. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

	/**
	 * setLength gives the file its size without writing its bytes, so large sizes cost nothing. An
	 * existing file is cut or extended to length, and missing parent folders are made first.
	 */
	static File file(File dir, String name, long length) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.setLength(length);
		raf.close();
		return f;
	}

	@Test
	public void fileSizeCountsSubfoldersInEachUnitToTwoDecimals() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sizes");
		file(dir, "a", 1L << 30);
		file(dir, "sub/b", 1L << 29);
		String path = dir.getPath();
		// The folder holds 2^30 + 2^29 = 1610612736 bytes, including the sub-folder's file. Unit
		// codes 1 to 4 each divide by 1024 once more: 1572864 KB, 1536 MB, 1.5 GB.
		assertEquals(1610612736.0, FileSizeUtil.getFileOrFilesSize(path, 1), 0);
		assertEquals(1572864.0, FileSizeUtil.getFileOrFilesSize(path, 2), 0);
		assertEquals(1536.0, FileSizeUtil.getFileOrFilesSize(path, 3), 0);
		assertEquals(1.5, FileSizeUtil.getFileOrFilesSize(path, 4), 0);
		// 1000 B = 0.9765625 KB
		assertEquals(0.98, FileSizeUtil.getFileOrFilesSize(file(dir, "c", 1000).getPath(), 2), 0);
	}

	@Test
	public void cleaningTheCacheDeletesItsFilesOnly() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File cache = app.getCacheDir();
		File inSub = file(cache, "img/x.png", 10);
		File top = file(cache, "y", 10);
		File kept = file(app.getFilesDir(), "z", 10);
		// Files at the cache's top level and in its sub-folders are deleted. The cache folder
		// itself and files outside it are kept.
		DataCleanManager.cleanInternalCache(app);
		assertFalse(inSub.exists() || top.exists());
		assertTrue(cache.isDirectory() && kept.exists());
		// An emptied cache measures 0 bytes.
		assertEquals(0.0, FileSizeUtil.getFileOrFilesSize(cache.getPath(), 1), 0);
	}

	@Test
	public void sexPopupWritesEachChoiceAndTheBirthdayOkWaitsForAChange() {
		PersonalInformation info = Robolectric.buildActivity(PersonalInformation.class).setup().get();
		// The pop-up is opened afresh for each choice; the field keeps the last one, man after
		// woman.
		for (int choice : new int[] { R.id.pop_sex_woman, R.id.pop_sex_man }) {
			info.findViewById(R.id.ac_peraonal_infor_rl__sex).performClick();
			ServiceJobsTest.latestPopup().getContentView().findViewById(choice).performClick();
		}
		assertEquals("男", ServiceJobsTest.text(info, R.id.ac_peraonal_infor_et_sex));
		// a second birthday pop-up again hides OK until its date is changed
		info.findViewById(R.id.ac_peraonal_infor_rl__birthday).performClick();
		ServiceJobsTest.pickDate(2001, 1, 3);
		info.findViewById(R.id.ac_peraonal_infor_rl__birthday).performClick();
		// Month 9 is October, since months start at 0.
		ServiceJobsTest.pickDate(2002, 9, 30);
		assertEquals("2002年10月30日", ServiceJobsTest.text(info, R.id.ac_peraonal_infor_et_birthday));
	}

	@Test
	public void chatSendsNoBlankMessageAndShowsTheBusyAnswerWithoutServer() throws Exception {
		// With the backend stopped, the chat still answers, but with the busy message.
		BackendServer.stop();
		RobotActivity chat = Robolectric.buildActivity(RobotActivity.class).setup().get();
		final ListView list = (ListView) chat.findViewById(R.id.lv_robot_chat);
		EditText input = (EditText) chat.findViewById(R.id.et_robot_message);
		// Whitespace alone counts as blank: a toast is shown and no row is added.
		input.setText("  ");
		chat.findViewById(R.id.bt_robot_send).performClick();
		assertEquals("发送的消息不能为空", ShadowToast.getTextOfLatestToast());
		AppTestSupport.idleFor(200);
		// Even after idling, no row has appeared, so the blank message was never queued.
		assertEquals(0, list.getAdapter().getCount());

		input.setText("你好");
		chat.findViewById(R.id.bt_robot_send).performClick();
		// The user's line plus the fallback answer make two rows.
		AppTestSupport.waitFor("the answer", () -> list.getAdapter().getCount() == 2);
		assertEquals("服务器繁忙，请稍候再试", ((String[]) list.getAdapter().getItem(1))[1]);
	}
}
