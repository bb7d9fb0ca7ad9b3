/*
 * Shows the details of one remote system and lets the user start a remote session with it.
 * onCreate reads the "session", "systemName" and "systemId" extras, binds the views, sets the
 * on/off look of the remote-start button, and then asks AsDoctorApi to fetch the details. The
 * answer comes back through resultHandler. It either swaps the progress area for a table of
 * label/value rows, or leaves the progress area in place with an error text. All views must be
 * bound before the fetch starts, because the handler writes to them.
 */
package com.lanravex.android.asdoctor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.apache.log4j.Logger;

public class SystemDetailActivity extends Activity {
  private static final Logger logger = Logger.getLogger(SystemDetailActivity.class);
  private static final String tag = SystemDetailActivity.class.getSimpleName();

  GApplication app;
  TextView systemNameText;
  TextView topText;
  TextView topInfoText;
  ProgressBar progressBar;
  TextView progressText;
  ImageView systemImage;
  LinearLayout mainLayout;
  LinearLayout progressLayout;
  TableLayout contentLayout;
  Button remoteStartButton;

  /**
   * Created with no Looper argument, so it uses the Looper of the thread that builds the activity,
   * and its UI updates run there. It ignores messages once the activity is finishing, and any
   * message whose what is not 4673. For an unknown result string nothing changes and the spinner
   * keeps turning.
   */
  private final Handler resultHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if(SystemDetailActivity.this.isFinishing()) return;

      // 4673: system detail fetch result
      if(msg.what != 4673) return;

      // The cast assumes msg.obj is a SystemDetail. Its result field must be non-null, since
      // equals is called on it.
      AsDoctorApi.SystemDetail systemDetail = (AsDoctorApi.SystemDetail) msg.obj;

      if(systemDetail.result.equals("success")) {
        progressLayout.setVisibility(View.GONE);
        showSystemInfo(systemDetail);
      } else if(systemDetail.result.equals("empty")) {
        progressLayout.setVisibility(View.GONE);
        showEmptyInfo();
      } else if(systemDetail.result.equals("expiresession")) {
        // For session expiry and failure, only the spinner is hidden. The progress layout stays on
        // screen to show the message, and the method returns before mainLayout is revealed.
        progressBar.setVisibility(View.GONE);
        progressText.setText(R.string.web_session_expire);
        return;
      } else if(systemDetail.result.equals("failed")) {
        progressBar.setVisibility(View.GONE);
        progressText.setText(R.string.get_failed_system_defail_info);
        return;
      } else {
        return;
      }

      // Reached only from the "success" and "empty" branches, after the content table has been
      // filled.
      mainLayout.setVisibility(View.VISIBLE);
    }
  };

  /**
   * The value is parsed as HTML rather than set as plain text, so markup such as <br> shows as a
   * line break. It is right-aligned opposite the bold, left-aligned label.
   */
  private void addHtmlValue(ViewGroup parent, String text) {
    TextView p = new TextView(this);
    p.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    p.setText(Html.fromHtml(text));
    parent.addView(p);
  }

  private void addLabelFromResource(ViewGroup parent, int resId) {
    String text = getString(resId);
    addLabel(parent, text);
  }

  private void addLabel(ViewGroup parent, String text) {
    TextView p = new TextView(this);
    p.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    p.setTypeface(Typeface.DEFAULT_BOLD);
    p.setText(text);
    p.setTextColor(getResources().getColor(R.color.list_item_press));
    parent.addView(p);
  }

  /**
   * A full-width line one pixel high. It is added to the table itself, between rows, not inside a
   * row.
   */
  private void addDivider(ViewGroup parent) {
    View v = new View(this);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
    v.setLayoutParams(lp);
    v.setBackgroundColor(Color.parseColor("#E9E9E9"));
    parent.addView(v);
  }

  /**
   * A single row holding only the label; no value cell is added.
   */
  private void showEmptyInfo() {
    TableRow tr;
    tr = createRow();
    addLabel(tr, getString(R.string.empty_system_defail_info));
    contentLayout.addView(tr);
  }

  /**
   * Builds eleven rows, each with a label and a value, and puts a divider after each row except
   * the last. Rows are appended to contentLayout without clearing it first, so a second call would
   * repeat them.
   */
  private void showSystemInfo(AsDoctorApi.SystemDetail systemDetail) {
    logger.debug("result:" + systemDetail.result);
    logger.debug("ip:" + systemDetail.ip);

    TableRow tr;
    tr = createRow();
    addLabelFromResource(tr, R.string.system_defail_info_computer_name);
    addHtmlValue(tr, systemDetail.computerName);
    contentLayout.addView(tr);
    addDivider(contentLayout);

    tr = createRow();
    addLabelFromResource(tr, R.string.system_defail_info_ip);
    // Puts the two addresses on two lines. For example, ip "a" and localIp "b" become "a<br>(b)",
    // which shows "a" above "(b)".
    addHtmlValue(tr, systemDetail.ip + "<br>(" + systemDetail.localIp + ")");
    contentLayout.addView(tr);
    addDivider(contentLayout);

    tr = createRow();
    addLabelFromResource(tr, R.string.system_defail_info_os);
    addHtmlValue(tr, systemDetail.os);
    contentLayout.addView(tr);
    addDivider(contentLayout);

    tr = createRow();
    addLabelFromResource(tr, R.string.system_defail_info_cpu);
    addHtmlValue(tr, systemDetail.cpu);
    contentLayout.addView(tr);
    addDivider(contentLayout);

    tr = createRow();
    addLabelFromResource(tr, R.string.system_defail_info_memory);
    addHtmlValue(tr, systemDetail.ram);
    contentLayout.addView(tr);
    addDivider(contentLayout);

    tr = createRow();
    addLabelFromResource(tr, R.string.system_defail_info_resolution);
    addHtmlValue(tr, systemDetail.display);
    contentLayout.addView(tr);
    addDivider(contentLayout);

    tr = createRow();
    addLabelFromResource(tr, R.string.system_defail_info_graphic_card);
    addHtmlValue(tr, systemDetail.vga);
    contentLayout.addView(tr);
    addDivider(contentLayout);

    tr = createRow();
    addLabelFromResource(tr, R.string.system_defail_info_lan_card);
    addHtmlValue(tr, systemDetail.lanCard);
    contentLayout.addView(tr);
    addDivider(contentLayout);

    tr = createRow();
    addLabelFromResource(tr, R.string.system_defail_info_sound_card);
    addHtmlValue(tr, systemDetail.soundCard);
    contentLayout.addView(tr);
    addDivider(contentLayout);

    tr = createRow();
    addLabelFromResource(tr, R.string.system_defail_info_web_browser);
    addHtmlValue(tr, systemDetail.browserVersion);
    contentLayout.addView(tr);
    addDivider(contentLayout);

    tr = createRow();
    addLabelFromResource(tr, R.string.system_defail_info_media_player);
    addHtmlValue(tr, systemDetail.mediaPlayerVersion);
    contentLayout.addView(tr);
  }

  /**
   * Uses TableLayout.LayoutParams because the row's parent is the TableLayout. It adds 10 pixels
   * of padding above and below the row's content.
   */
  private TableRow createRow() {
    TableRow tr = new TableRow(SystemDetailActivity.this);
    tr.setLayoutParams(new TableLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    tr.setPadding(0, 10, 0, 10);
    return tr;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    logger.debug("onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);

    // For request code 1, data must be non-null. The id read from the "controlSystemId" extra is
    // removed from the application's connection list.
    if(requestCode == 1) {
      String removeConnectionId = data.getStringExtra("controlSystemId");
      logger.debug("finish >> " + removeConnectionId);
      app.getConnections().remove(removeConnectionId);
    }
  }

  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.system_detail);

    app = (GApplication) getApplicationContext();

    // If the "session" extra is absent it defaults to false, so the system is shown as off and the
    // remote-start button is disabled.
    boolean isOn = getIntent().getBooleanExtra("session", false);
    String systemName = getIntent().getStringExtra("systemName");
    final String systemId = getIntent().getStringExtra("systemId");

    topText = (TextView) findViewById(R.id.topText);
    topInfoText = (TextView) findViewById(R.id.topInfoText);
    topText.setText(R.string.system_defail_info_title);
    topInfoText.setText(R.string.app_name);

    mainLayout = (LinearLayout) findViewById(R.id.mainViewLayout);
    contentLayout = (TableLayout) findViewById(R.id.contentLayout);
    progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
    progressBar = (ProgressBar) findViewById(R.id.progress);
    progressText = (TextView) findViewById(R.id.progressText);
    progressText.setText(R.string.system_defail_info_get_info_plz_wait);

    systemNameText = (TextView) findViewById(R.id.systemNameText);
    systemNameText.setText(systemName);

    systemImage = (ImageView) findViewById(R.id.systemImage);

    remoteStartButton = (Button) findViewById(R.id.remoteStartBtn);
    // systemId is declared final so this listener can capture it. It passes that id to
    // SystemListActivity.startRemote together with the shared application object.
    remoteStartButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SystemListActivity.startRemote(SystemDetailActivity.this, app, systemId);
      }
    });

    if(isOn) {
      systemImage.setImageResource(R.drawable.img_system_on);
      remoteStartButton.setEnabled(true);
    } else {
      systemImage.setImageResource(R.drawable.img_system_off);
      remoteStartButton.setTextColor(Color.GRAY);
      remoteStartButton.setBackgroundResource(R.drawable.solid_border_background);
      remoteStartButton.setEnabled(false);
    }

    // Runs last, once every view the handler touches has been bound. It passes the web session id
    // held by the application along with this system's id.
    AsDoctorApi.fetchSystemDetail(resultHandler, app.getWebSessionId(), systemId);
  }
}
