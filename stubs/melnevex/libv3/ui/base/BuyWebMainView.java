// Stand-in for the payment web page (billing): no payment page is opened; the payment ends as not completed.
package melnevex.libv3.ui.base;

import android.app.Activity;
import android.os.Bundle;

public class BuyWebMainView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
