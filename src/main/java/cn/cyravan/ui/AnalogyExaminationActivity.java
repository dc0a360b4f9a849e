package cn.cyravan.ui;

import android.view.View;
import android.widget.Button;

import java.util.Collections;

/**
 * Subject-one mock exam: the practice's question bank in random order; after the last question
 * the score (100 points in all, 90 to pass) is shown.
 */
public class AnalogyExaminationActivity extends Section_One_Order_Practice {

	@Override
	void initView() {
		super.initView();
		tv_question_title.setText("科目一模拟考试");
	}

	@Override
	void loadQuestions() {
		super.loadQuestions();
		Collections.shuffle(questions);
	}

	@Override
	void onLastQuestion() {
		int right = 0;
		for (int i = 0; i < questions.size(); i++) {
			if (questions.get(i)[5].equals(chosen[i])) {
				right++;
			}
		}
		int score = right * 100 / questions.size();
		tv_question.setText("考试结束");
		for (Button bt : bt_options) {
			bt.setVisibility(View.GONE);
		}
		tv_question_result.setTextColor(score >= 90 ? 0xFF228B22 : 0xFFFF0000);
		tv_question_result.setText("答对" + right + "题，共" + questions.size() + "题\n得分：" + score
				+ "分，" + (score >= 90 ? "合格" : "不合格"));
	}
}
