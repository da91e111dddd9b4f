package kz.ralrirel.mobitrade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The in-app scanner that SaleDocsActivity, StoreDocsActivity and StoreDocActivity start for a
 * result (request 6). The camera is a device: in its plainest form this screen takes the scanned
 * text, typed by a scanner that types (ending with Enter) or by hand, and returns it as the String
 * extra "scancode". Back returns no data.
 */
public class QRReader extends Activity {
    private EditText etScanCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrreader);
        etScanCode = (EditText) findViewById(R.id.etScanCode);
        etScanCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                butScanOk_click(v);
                return true;
            }
        });
    }

    public void butScanOk_click(View v) {
        Intent data = new Intent();
        data.putExtra("scancode", etScanCode.getText().toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
