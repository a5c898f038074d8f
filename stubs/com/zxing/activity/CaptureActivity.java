// Stand-in for the zxing barcode scanner screen (CaptureActivity): no camera; the code is typed into a
// field and OK returns it as the "result" extra with RESULT_OK.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

	/** Id of the field the code is typed into. */
	public static final int INPUT_ID = 1;
	/** Id of the OK button. */
	public static final int OK_ID = 2;
	/** Name of the String extra that carries the code back. */
	public static final String EXTRA_RESULT = "result";

	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("扫描条码");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		input = new EditText(this);
		input.setId(INPUT_ID);
		input.setHint("输入条码");
		input.setSingleLine(true);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		root.addView(input, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		Button ok = new Button(this);
		ok.setId(OK_ID);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra(EXTRA_RESULT, input.getText().toString().trim());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		root.addView(ok, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}
}
