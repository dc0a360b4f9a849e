/*
 * Shows the subject-one question bank one question at a time. onCreate finds the views, copies the
 * bank file, loads it into questions and shows the first question. An option click records a
 * letter in chosen and shows the result. chosen, index and questions are shared with subclasses,
 * which may override initView, loadQuestions and onLastQuestion, as the mock exam does to shuffle
 * and score.
 */
package cn.cyravan.ui;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.cyravan.R;
import cn.cyravan.base.DataBaseToSD;
import cn.cyravan.config.QuestionConfig;

/**
 * Subject-one practice: the question bank in order, one question at a time. Choosing an option
 * shows right or wrong, the right answer and the explanation; next and previous move.
 */
public class Section_One_Order_Practice extends Activity implements View.OnClickListener {
	private static final String[] LETTERS = { "A", "B", "C", "D" };
	// Each question: question, option_a .. option_d, answer, explain.
	List<String[]> questions;
	// The option chosen for each question, null while unanswered.
	String[] chosen;
	int index;
	TextView tv_question_back;
	TextView tv_question_title;
	TextView tv_question_index;
	TextView tv_question;
	TextView tv_question_result;
	Button[] bt_options;
	Button bt_question_previous;
	Button bt_question_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_question);
		// initView must precede loadQuestions, because it creates the empty questions list that
		// loadQuestions fills and resets index to 0.
		initView();
		// The bank is written to its file before loadQuestions looks for
		// QuestionConfig.DB_FILE_PATH.
		new DataBaseToSD(this).WriteToSD();
		loadQuestions();
		showQuestion();
	}

	void initView() {
		questions = new ArrayList<String[]>();
		index = 0;
		tv_question_back = (TextView) findViewById(R.id.tv_question_back);
		tv_question_title = (TextView) findViewById(R.id.tv_question_title);
		tv_question_index = (TextView) findViewById(R.id.tv_question_index);
		tv_question = (TextView) findViewById(R.id.tv_question);
		tv_question_result = (TextView) findViewById(R.id.tv_question_result);
		bt_options = new Button[] { (Button) findViewById(R.id.bt_option_a),
				(Button) findViewById(R.id.bt_option_b),
				(Button) findViewById(R.id.bt_option_c),
				(Button) findViewById(R.id.bt_option_d) };
		bt_question_previous = (Button) findViewById(R.id.bt_question_previous);
		bt_question_next = (Button) findViewById(R.id.bt_question_next);
		tv_question_title.setText("科目一顺序练习");
		tv_question_back.setOnClickListener(this);
		for (Button bt : bt_options) {
			bt.setOnClickListener(this);
		}
		bt_question_previous.setOnClickListener(this);
		bt_question_next.setOnClickListener(this);
	}

	/**
	 * Reads the bank copied by DataBaseToSD; without the file there is no question.
	 */
	void loadQuestions() {
		if (new File(QuestionConfig.DB_FILE_PATH).exists()) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(QuestionConfig.DB_FILE_PATH, null,
					SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = db.query(QuestionConfig.TABLE_NAME, new String[] { "question",
					"option_a", "option_b", "option_c", "option_d", "answer", "explain" },
					null, null, null, null, "id");
			while (cursor.moveToNext()) {
				String[] q = new String[7];
				for (int i = 0; i < 7; i++) {
					q[i] = cursor.getString(i);
				}
				questions.add(q);
			}
			cursor.close();
			db.close();
		}
		// chosen is sized after loading so it has one slot per question. With no file it is empty,
		// and every use of chosen[index] sits behind a non-empty check.
		chosen = new String[questions.size()];
	}

	void showQuestion() {
		if (questions.size() == 0) {
			tv_question.setText("暂无题目");
			for (Button bt : bt_options) {
				bt.setVisibility(View.GONE);
			}
			return;
		}
		String[] q = questions.get(index);
		// Shown 1-based, so index 0 of 20 questions reads 1/20.
		tv_question_index.setText((index + 1) + "/" + questions.size());
		tv_question.setText(q[0]);
		for (int i = 0; i < 4; i++) {
			// True/false questions have only two options.
			if (q[i + 1] == null || q[i + 1].equals("")) {
				bt_options[i].setVisibility(View.GONE);
			} else {
				bt_options[i].setVisibility(View.VISIBLE);
				bt_options[i].setText(LETTERS[i] + ". " + q[i + 1]);
			}
		}
		showResult();
	}

	void showResult() {
		// An unanswered question clears the result, so moving to a fresh question leaves no old
		// text behind.
		if (chosen[index] == null) {
			tv_question_result.setText("");
			return;
		}
		String[] q = questions.get(index);
		// The answer column is compared with the stored letter, so it must hold A to D to match; a
		// click on the third button stores C.
		if (chosen[index].equals(q[5])) {
			tv_question_result.setTextColor(0xFF228B22);
			tv_question_result.setText("回答正确\n" + q[6]);
		} else {
			tv_question_result.setTextColor(0xFFFF0000);
			tv_question_result.setText("回答错误，正确答案：" + q[5] + "\n" + q[6]);
		}
	}

	/**
	 * After the last question.
	 */
	void onLastQuestion() {
		Toast.makeText(this, "已经是最后一题", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_question_back:
			finish();
			break;
		case R.id.bt_option_a:
		case R.id.bt_option_b:
		case R.id.bt_option_c:
		case R.id.bt_option_d:
			// A question is answered once.
			if (questions.size() > 0 && chosen[index] == null) {
				for (int i = 0; i < 4; i++) {
					// The clicked view is matched to its button by identity to find its letter.
					if (bt_options[i] == v) {
						chosen[index] = LETTERS[i];
					}
				}
				showResult();
			}
			break;
		case R.id.bt_question_previous:
			// At the first question, previous only shows a toast; with no questions it does
			// nothing.
			if (index > 0) {
				index--;
				showQuestion();
			} else if (questions.size() > 0) {
				Toast.makeText(this, "已经是第一题", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bt_question_next:
			// With 3 questions, next works up to index 2 and then calls onLastQuestion; with none,
			// size - 1 is -1 and nothing happens.
			if (index < questions.size() - 1) {
				index++;
				showQuestion();
			} else if (questions.size() > 0) {
				onLastQuestion();
			}
			break;
		}
	}
}
