/*
 * Shows a dialog for renaming a system listed in SystemListActivity. It reads the current name,
 * system id and list positions from a Bundle and shows the name in an edit box. On save it checks
 * the trimmed text, passes it back through activity.editSystem and then closes. readArguments must
 * run before the dialog is first shown, because onCreate copies orgName into the box and the
 * constructor only stores the Bundle.
 */
package relay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanravex.android.asdoctor.R;
import com.lanravex.android.asdoctor.SystemListActivity;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class SystemEditDialog extends Dialog {
    private static final Logger logger = Logger.getLogger(SystemEditDialog.class);
    private static final String className = SystemEditDialog.class.getSimpleName();
    
    Context context;
    SystemListActivity activity;
    EditText editText;
    
    String orgName;
    String systemId;
    
    int groupPosition;
    int childPosition;
    
    Bundle arguments;

    public SystemEditDialog(Context context, Bundle arguments) {
        super(context, R.style.customDialog);

        // The cast throws ClassCastException unless the context is a SystemListActivity.
        this.activity = (SystemListActivity) context;
        this.context = context;
        this.arguments = arguments;

        this.setOwnerActivity(this.activity);
    }

    public void readArguments(Bundle arguments) {
        this.arguments = arguments;
        
        orgName = arguments.getString("orgName");
        systemId = arguments.getString("systemId");

        // Missing positions read as -1. If readArguments never runs, both stay at the int default
        // of 0 instead.
        groupPosition = arguments.getInt("groupPosition", -1);
        childPosition = arguments.getInt("childPosition", -1);

        logger.debug("edit g:" + groupPosition + " c:" + childPosition);
    }
    
    /**
     * editText exists only after onCreate, so calling this before the dialog is shown throws
     * NullPointerException.
     */
    public void setInputText(String memo) {
    	editText.setText(memo);
    	editText.setSelection(editText.getText().length());
    	editText.requestFocus();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.system_edit);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 타이틀 바에 다이얼로그의 타이틀 문자열 설정하기
        setTitle(R.string.system_edit_title);

        Button saveButton = (Button) findViewById(R.id.system_edit_save);
        Button closeButton = (Button) findViewById(R.id.system_edit_cancel);

        editText = (EditText) findViewById(R.id.system_edit_value);
        editText.setText(orgName);
        editText.setSelection(editText.getText().length());
        editText.requestFocus();

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	String name = editText.getText().toString().trim();
				try {
					// The length is counted in MS949 bytes, where each Hangul syllable takes two:
					// 50 syllables give 100 bytes and pass, while 51 give 102 and are rejected. If
					// the charset is unavailable, the exception is printed and the limit check is
					// skipped.
					int length = name.getBytes("ms949").length;
					if ( length > 100 ) {
						Toast.makeText(context,
							String.format(context.getString(R.string.required_input_text_limit),  100, length), Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

            	// This check runs on the trimmed text, so a name of only spaces is rejected.
            	if (name.length() == 0) {
            		Toast.makeText(context, R.string.required_input_text_one, Toast.LENGTH_SHORT).show();
            		return;
            	}
            	
				activity.editSystem(name, systemId, groupPosition, childPosition);
                dismiss();
            }
        });
        
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
