/*
 * Drives the exam panel of HomeActivity under Robolectric: each test clicks a panel row, takes the
 * Intent the home screen started, builds that activity from it and checks the question screens
 * against the 12-question bank. setUp resets the back end, stores a logged-in user, deletes any
 * earlier copy of the bank and marks storage mounted before building HomeActivity, so each test
 * starts with no copy and the question screen must make one itself. Two tests change that path,
 * one with a copy that fails and one with unmounted storage.
 */
package cn.cyravan.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import cn.cyravan.AppTestSupport;
import cn.cyravan.R;
import cn.cyravan.base.DataBaseToSD;
import cn.cyravan.buttom.HomeActivity;
import cn.cyravan.config.QuestionConfig;
import cn.cyravan.ui.AnalogyExaminationActivity;
import cn.cyravan.ui.Section_One_Order_Practice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The exam panel of HomeActivity, its two question screens and the four truck rows. */
@RunWith(RobolectricTestRunner.class)
public class ExamJobsTest {
	/**
	 * Option buttons indexed 0 to 3 in the order A to D, matching the index that "ABCD".indexOf
	 * gives in the mock exam.
	 */
	private static final int[] OPTIONS = { R.id.bt_option_a, R.id.bt_option_b, R.id.bt_option_c,
			R.id.bt_option_d };
	private HomeActivity home;

	@Before
	public void setUp() {
		AppTestSupport.freshServer();
		AppTestSupport.loginSeedUser(); // else the sign-up panel's thread starts the login screen
		// QuestionConfig keeps the path of the first test's storage; no copy of an earlier test may remain there.
		new File(QuestionConfig.DB_FILE_PATH).delete();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Clicks a row of the exam panel and builds the screen it starts. */
	private <T extends Activity> T open(int row, Class<T> cls) {
		home.findViewById(row).performClick();
		// getNextStartedActivity consumes the recorded Intent, so each row click is read exactly
		// once here.
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void practiceShowsTheBankInOrderAndJudgesAnswers() {
		Activity p = open(R.id.fr_main_rl_one_practice, Section_One_Order_Practice.class);
		assertEquals("1/12", text(p, R.id.tv_question_index));
		assertTrue(text(p, R.id.tv_question).startsWith("饮酒后驾驶机动车的"));
		assertEquals("C. 6个月", text(p, R.id.bt_option_c));
		p.findViewById(R.id.bt_option_a).performClick();
		assertTrue(text(p, R.id.tv_question_result).startsWith("回答错误，正确答案：C\n"));
		// An answer counts once: the second click, even on the right option C, leaves the first
		// verdict.
		p.findViewById(R.id.bt_option_c).performClick(); // answered once
		assertTrue(text(p, R.id.tv_question_result).startsWith("回答错误"));

		p.findViewById(R.id.bt_question_next).performClick();
		assertEquals("2/12", text(p, R.id.tv_question_index));
		// Moving on clears the verdict line, and going back below restores question 1's stored
		// wrong verdict.
		assertEquals("", text(p, R.id.tv_question_result));
		p.findViewById(R.id.bt_option_d).performClick();
		assertTrue(text(p, R.id.tv_question_result).startsWith("回答正确\n"));

		p.findViewById(R.id.bt_question_previous).performClick();
		assertEquals("1/12", text(p, R.id.tv_question_index));
		assertTrue(text(p, R.id.tv_question_result).startsWith("回答错误"));
		p.findViewById(R.id.bt_question_previous).performClick();
		assertEquals("已经是第一题", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mockExamScoresARun() {
		Activity e = open(R.id.fr_main_rl_one_examination, AnalogyExaminationActivity.class);
		Map<String, String> answers = new HashMap<String, String>();
		// Reads the copy that opening the exam screen has just made, mapping each question text to
		// its answer letter.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(QuestionConfig.DB_FILE_PATH, null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select question, answer from question", null);
		while (c.moveToNext()) {
			answers.put(c.getString(0), c.getString(1));
		}
		c.close();
		db.close();
		// every answer right but the first one
		for (int n = 1; n <= 12; n++) {
			assertEquals(n + "/12", text(e, R.id.tv_question_index));
			int right = "ABCD".indexOf(answers.get(text(e, R.id.tv_question)));
			// For question 1, (right + 1) % 2 is always a wrong option: right 0 gives B, 1 gives
			// A, 2 gives B and 3 gives A.
			e.findViewById(OPTIONS[n == 1 ? (right + 1) % 2 : right]).performClick();
			e.findViewById(R.id.bt_question_next).performClick();
		}
		assertEquals("考试结束", text(e, R.id.tv_question));
		// 11 of 12 right is 91.67 percent, shown as 91.
		assertEquals("答对11题，共12题\n得分：91分，合格", text(e, R.id.tv_question_result));
	}

	@Test
	public void truckRowsAreInDevelopment() {
		int[] rows = { R.id.fr_main_rl_four_practice, R.id.fr_main_rl_four_more,
				R.id.fr_main_rl_four_animation, R.id.fr_main_rl_four_Simulation };
		for (int row : rows) {
			// Cleared each round so that a toast from the previous row cannot satisfy the check.
			ShadowToast.reset();
			home.findViewById(row).performClick();
			assertEquals("开发正在进行中", ShadowToast.getTextOfLatestToast());
			assertEquals(null, shadowOf(home).getNextStartedActivity());
		}
	}

	/** A copy of the bank that fails partway (as on a full card) leaves no file, so the next opening copies it whole. */
	@Test
	public void aCopyCutShortIsMadeAgain() {
		// The wrapper gives DataBaseToSD resources whose raw stream yields 4096 zero bytes and
		// then fails on the 4097th read.
		new DataBaseToSD(new ContextWrapper(home) {
			@Override
			public Resources getResources() {
				Resources r = super.getResources();
				return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						return new InputStream() {
							int n;

							@Override
							public int read() throws IOException {
								if (++n > 4096) {
									throw new IOException("No space left on device");
								}
								return 0;
							}
						};
					}
				};
			}
		}).WriteToSD();
		assertFalse(new File(QuestionConfig.DB_FILE_PATH).exists());
		// Opening the practice screen then finds no file and copies the real bank, giving the full
		// 12 questions.
		Activity p = open(R.id.fr_main_rl_one_practice, Section_One_Order_Practice.class);
		assertEquals("1/12", text(p, R.id.tv_question_index));
	}

	@Test
	public void unmountedStorageShowsTheToastAndNoQuestion() {
		// Set after HomeActivity is built, so only the question screen sees unmounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity p = open(R.id.fr_main_rl_one_practice, Section_One_Order_Practice.class);
		assertEquals("您的SD卡没有挂载", ShadowToast.getTextOfLatestToast());
		assertEquals("暂无题目", text(p, R.id.tv_question));
		assertEquals(View.GONE, p.findViewById(R.id.bt_option_a).getVisibility());
		assertFalse(new File(QuestionConfig.DB_FILE_PATH).exists());
	}
}
