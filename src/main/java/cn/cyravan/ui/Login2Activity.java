/*
 * Phone-number login screen: one button asks the server to send a check number and runs a
 * 60-second countdown on that button, and another posts the phone number and check number to the
 * login servlet. Network work runs on plain threads that report back only through integer codes
 * posted to the handler, which updates the UI on the main thread. A successful login stores the
 * user's identifiers in the shared preferences file, sends the "complete_login" broadcast and
 * finishes the screen, stopping the countdown through the shared exit flag.
 */
package cn.cyravan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Login2Activity extends Activity {

    Button btn_login, btn_get_check_number;
    EditText et_user_call, et_check_number;
    SharedPreferences sp;
    /**
     * Static, so the flag used by exitBy2Click is shared by all instances of this screen; a timer
     * resets it 2000 ms after the first press.
     */
    private static Boolean isExit = false;
    /**
     * Volatile because the countdown thread reads it while the main thread (login success or
     * onDestroy) writes it. It is never set back to false.
     */
    public volatile boolean exit = false;
    /**
     * Holds the most recent countdown thread so that login success can interrupt its sleep.
     */
    Thread thread;

    @SuppressLint("NewApi")
    private Handler handler = new Handler() {
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    btn_get_check_number.setBackground(getResources()
                            .getDrawable(R.drawable.login_yyzx_button_selector));
                    Toast.makeText(Login2Activity.this, "网络连接不给力", Toast.LENGTH_SHORT).show();
                    break;
                case -2:
                    btn_get_check_number.setBackground(getResources()
                            .getDrawable(R.drawable.login_yyzx_button_selector));
                    Toast.makeText(Login2Activity.this, "对不起，验证没有通过", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // Setting exit and waking the countdown from its sleep makes the loop stop at
                    // once, after which it posts 3 and ends.
                    exit = true;
                    if(thread != null) {
                        thread.interrupt();
                    }
                    Toast.makeText(Login2Activity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    btn_get_check_number.setBackground(getResources()
                            .getDrawable(R.drawable.login_yyzx_button_selector));
                    // The trimmed phone number is stored under both "userid" and "user_phone". It
                    // is read again from the field here, so it is the field's value at the moment
                    // the reply is handled.
                    sp.edit().putString("userid", et_user_call.getText().toString().trim()).commit();
                    sp.edit().putString("user_phone", et_user_call.getText().toString().trim()).commit();
                    //设置回传
                    Intent intent = getIntent();
                    intent.putExtra("user_call", et_user_call.getText().toString().trim());
                    setResult(RESULT_CANCELED, intent);

                    Intent intentAction = new Intent();
                    intentAction.setAction("complete_login");
                    sendBroadcast(intentAction);

                    Login2Activity.this.finish();
                    break;
                case 2:
                    String seconds = msg.getData().getString("seconds");
                    btn_get_check_number.setText("获取验证码（" + seconds + "s)");
                    break;
                case 3:
                    btn_get_check_number.setBackground(getResources()
                            .getDrawable(R.drawable.login_yyzx_button_selector));
                    btn_get_check_number.setEnabled(true);
                    btn_get_check_number.setText("获取验证码");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.login);

        findViewById();
        initView();
    }

    /**
     * Shadows nothing in Activity but takes its name: it binds the views and keeps login disabled
     * until the check-number field first gains focus.
     */
    protected void findViewById() {
        et_user_call = (EditText) findViewById(R.id.et_user_call);
        et_check_number = (EditText) findViewById(R.id.et_check_number);
        btn_get_check_number = (Button) findViewById(R.id.btn_get_check_number);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setEnabled(false);
        btn_login.setBackground(getResources().getDrawable(R.drawable.botton_login_enable));

        // Login is only enabled by focus. No check is made on what the fields contain.
        et_check_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    btn_login.setEnabled(true);
                    btn_login.setBackground(getResources()
                            .getDrawable(R.drawable.login_yyzx_button_selector));
                }
            }
        });
    }

    protected void initView() {
        sp = getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN,
                Context.MODE_PRIVATE);
    }

    public void back(View v) {
        setResult(1);
        finish();
    }

    @SuppressLint("NewApi")
    public void getCheckNumbers(View v) {
        // Blank or whitespace-only numbers are ignored: no request is made and no countdown
        // starts.
        if (!et_user_call.getText().toString().trim().equals("")) {
            // The server request and the countdown start together, so the button stays disabled
            // for the countdown even if the request fails. Code -1 restores only the button
            // background, not its enabled state.
            new Thread(getCheckNumbersRunnable).start();
            btn_get_check_number.setEnabled(false);
            btn_get_check_number
                    .setBackground(getResources()
                            .getDrawable(R.drawable.botton_login_enable));
            // 60-second countdown on the button, stopped early once login succeeds
            thread = new Thread(new Runnable() {
                public void run() {
                    // Ticks post 60, 59 … 1, each after a one-second sleep, so the label reads 60s
                    // one second after the press and 1s after 60 seconds. Code 3 then re-enables
                    // the button.
                    int i = 0;
                    while (!exit && i < 60) {
                        try {
                            Thread.sleep(1000);
                            Message msg = new Message();
                            msg.what = 2;
                            Bundle bundle = new Bundle();
                            bundle.putString("seconds", (60 - i) + "");
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                            i++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Sent whether the loop ran out or exit stopped it, so the button is always
                    // restored once this thread ends.
                    Message msg = new Message();
                    msg.what = 3;
                    handler.sendMessage(msg);
                }
            });
            thread.start();
        }
    }


    /**
     * Maps the boolean from getCheckNumbers to 0 or -1, so a server answer of false shows the same
     * toast as a network error.
     */
    Runnable getCheckNumbersRunnable = new Runnable() {

        @Override
        public void run() {
            Message msg = new Message();
            boolean result = getCheckNumbers();

            if (result) {
                msg.what = 0;

            } else {
                msg.what = -1;
            }
            handler.sendMessage(msg);
        }
    };

    Runnable loginRunnable = new Runnable() {

        @Override
        public void run() {
            Message msg = new Message();
            int result = toLogoin();
            msg.what = result;
            handler.sendMessage(msg);

        }
    };
    public void login(View v) {

        new Thread(loginRunnable).start();
    }

    /**
     * Sends userid as a GET parameter, "gbk"-encoded, and reads the boolean "result". It returns
     * false on a null reply, bad JSON or any exception.
     */
    private boolean getCheckNumbers() {
        boolean result =false;

        String urlPath = Constant.URL_SERVLET_LOGINSERVLET;
        String method = "getCheckNumbers";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userid", et_user_call.getText().toString().trim());

        try {
            String message = HttpUtils.getContentBySendHttpGet(urlPath,
                    method, params, "gbk");
            if (message != null) {

                try {
                    JSONObject obj = new JSONObject(message);
                    result = obj.getBoolean("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns 1 when "result" is true, -2 when it is false or the reply is null, and -1 on any
     * exception, including a reply that is not JSON or lacks "result" or "id".
     */
    private int toLogoin() {
        int result = -2;
        String urlPath = Constant.URL_SERVLET_LOGINSERVLET;
        String method = "login";
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("userid", et_user_call.getText().toString().trim());
        params.put("password", et_check_number.getText().toString().trim());
        try {
            String message = HttpUtils.submitSendHttpPost(urlPath, method,
                    params, "gbk");
            if (message != null) {
                JSONObject obj = new JSONObject(message);
                boolean isOK = obj.getBoolean("result");
                if (isOK) {
                    // The server's numeric "id" is what MyCourseHourAcitivity later reads to load
                    // course info, and "telphone" keeps the number. Both are written before the
                    // handler sees code 1.
                    sp.edit().putInt("id", obj.getInt("id")).commit();
                    sp.edit().putString("telphone",et_user_call.getText().toString().trim()).commit();
                }
                result = isOK ? 1 : -2;
            }
        } catch (Exception e) {
            result = -1;
            e.printStackTrace();

        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back broadcasts "exit_app" before finishing and is consumed; other keys keep their
        // usual handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intentAction = new Intent();
            intentAction.setAction("exit_app");
            sendBroadcast(intentAction);
            Login2Activity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * A first press shows a toast and arms isExit for 2 seconds. A second press inside that window
     * finishes the screen and kills the process.
     */
    private void exitBy2Click() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(Login2Activity.this, "再按一次退出驾培云", Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            this.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            ActivityManager manager = (ActivityManager) this
                    .getSystemService(Context.ACTIVITY_SERVICE);
            manager.restartPackage(getPackageName());
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown loop after its current sleep, so it doesn't keep posting ticks to a
        // finished screen.
        exit = true;
    }
}
