/*
 * Runs a chat with the service robot. send adds the user's text to messages and asks the robot on
 * a background thread; handler then adds the reply on the UI thread. ChatAdapter draws messages in
 * order, user entries on the right and robot entries on the left, and addMessage refreshes the
 * list and scrolls to the newest.
 */
package cn.cyravan.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import cn.cyravan.R;
import cn.cyravan.utils.HttpUtils;

/**
 * The online service chat: the user's messages and the robot's replies (HttpUtils.doGet) in a
 * list.
 */
public class RobotActivity extends Activity implements View.OnClickListener {
	private TextView tv_robot_back;
	private ListView lv_robot_chat;
	private EditText et_robot_message;
	private Button bt_robot_send;
	// Each entry is {"1" for the user or "0" for the robot, the text}.
	private List<String[]> messages;
	private ChatAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_robot);
		initView();
	}

	private void initView() {
		tv_robot_back = (TextView) findViewById(R.id.tv_robot_back);
		lv_robot_chat = (ListView) findViewById(R.id.lv_robot_chat);
		et_robot_message = (EditText) findViewById(R.id.et_robot_message);
		bt_robot_send = (Button) findViewById(R.id.bt_robot_send);
		messages = new ArrayList<String[]>();
		adapter = new ChatAdapter();
		lv_robot_chat.setAdapter(adapter);
		tv_robot_back.setOnClickListener(this);
		bt_robot_send.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_robot_back:
			finish();
			break;
		case R.id.bt_robot_send:
			send();
			break;
		}
	}

	private void send() {
		// Trimmed, so that a message of only spaces is refused with a toast and nothing is sent.
		final String message = et_robot_message.getText().toString().trim();
		if (message.equals("")) {
			Toast.makeText(this, "发送的消息不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// The box is cleared and the user's entry shown before the reply arrives, so the user's
		// own line does not wait on the network.
		et_robot_message.setText("");
		addMessage("1", message);
		// The request runs off the UI thread, since Android refuses network calls on the main
		// thread; the result reaches the list only through handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					msg.obj = HttpUtils.doGet(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// doGet answers with its own busy text when the request fails, so what is -1
				// mainly for an empty reply.
				msg.what = (msg.obj == null || msg.obj.equals("")) ? -1 : 1;
				handler.sendMessage(msg);
			}
		}).start();
	}

	private void addMessage(String from, String text) {
		messages.add(new String[] { from, text });
		adapter.notifyDataSetChanged();
		// Scrolls to the newest entry, the last index of messages.
		lv_robot_chat.setSelection(messages.size() - 1);
	}

	/**
	 * 1: the robot's reply in msg.obj; -1: no reply.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, where the handler was created, so messages and the adapter
			// are only changed there.
			switch (msg.what) {
			case 1:
				addMessage("0", (String) msg.obj);
				break;
			case -1:
				Toast.makeText(RobotActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private class ChatAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, and a recycled view gets its text, colour and side reset each time,
			// so nothing from a previous message carries over.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.ac_robot_item, parent, false);
			}
			String[] item = messages.get(position);
			boolean fromUser = item[0].equals("1");
			TextView tv = (TextView) convertView.findViewById(R.id.tv_robot_item_text);
			tv.setText(item[1]);
			tv.setBackgroundColor(fromUser ? 0xFF9EEA6A : 0xFFEEEEEE);
			((LinearLayout) convertView).setGravity(fromUser ? Gravity.RIGHT : Gravity.LEFT);
			return convertView;
		}
	}
}
